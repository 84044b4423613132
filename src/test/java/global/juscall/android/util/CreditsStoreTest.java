/*
 * Checks that an award is cut to what remains of the daily free-credit cap, and that a tally
 * stored today stops counting once the device clock moves a day on.
 */
package global.juscall.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import global.juscall.android.host.AppHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The daily cap on free credits (free_credits_max_one_dayV2, 1.0 in the remote config defaults)
 * that the wheel, task, check-in and video awards are held to, on the host's device clock.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditsStoreTest {

    private final AppHost host = new AppHost();

    @Test
    public void anAwardIsCutToWhatIsLeftOfTodaysCapAndYesterdaysTallyDoesNotCount() {
        // With the cap at 1.0, 0.5 earned leaves room for all 0.3, 0.9 earned leaves 0.1, and 1.0
        // or more leaves nothing.
        assertEquals(0.3f, CreditsStore.getAllowedCredits(0.5f, 0.3f), 1e-6f);
        assertEquals(0.1f, CreditsStore.getAllowedCredits(0.9f, 0.3f), 1e-6f);
        assertEquals(0f, CreditsStore.getAllowedCredits(1.0f, 0.05f), 0f);
        assertEquals(0f, CreditsStore.getAllowedCredits(1.2f, 0.05f), 0f);

        Context context = host.application();
        CreditsStore.setTodayCredits(context, 1.03f);
        assertTrue(CreditsStore.isCreditLimitReached(CreditsStore.getTodayCredits(context)));
        // A day later the stored 1.03 is yesterday's tally, so the cap is not reached and the
        // whole 0.05 is allowed.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertFalse(CreditsStore.isCreditLimitReached(CreditsStore.getTodayCredits(context)));
        assertEquals(0.05f, CreditsStore.getAllowedCredits(CreditsStore.getTodayCredits(context), 0.05f), 0f);
    }
}
