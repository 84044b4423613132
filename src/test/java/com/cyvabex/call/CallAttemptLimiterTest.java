package com.cyvabex.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyvabex.sdk.AccountHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ten calls opened within five minutes block the next one (isLimitReached answers true) until the
 * oldest of them is five minutes old.
 */
@RunWith(RobolectricTestRunner.class)
public class CallAttemptLimiterTest {

    @Test
    public void tenCallsInFiveMinutesBlockTheNextUntilTheOldestExpires() {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 9; i++) {
            AccountHelper.openCallUi(context, "+14155550123", "Ann", false, "dialpad");
        }
        assertFalse(CallAttemptLimiter.isLimitReached(context));

        AccountHelper.openCallUi(context, "+14155550123", "Ann", false, "dialpad");
        assertTrue(CallAttemptLimiter.isLimitReached(context));

        // One of the ten is now older than five minutes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long fiveMinutesAgo = System.currentTimeMillis() - 5 * 60 * 1000;
        prefs.edit().putLong("callAttempt3", fiveMinutesAgo - 1000).commit();
        assertFalse(CallAttemptLimiter.isLimitReached(context));

        // The next attempt takes that oldest slot, so ten lie within the window again.
        CallAttemptLimiter.recordAttempt(context);
        assertTrue(CallAttemptLimiter.isLimitReached(context));
    }
}
