/*
 * Checks RemoteConfig's force-update and force-logout decisions against values published one key
 * at a time, and the backoff MtcDelegate uses for relogin alarms. fetch clears what was published,
 * publishes one key, fetches and idles the main looper, so the fetched value is applied before the
 * next check. withdraw clears the published values after every test so none carries over. Versions
 * are compared with the installed version code, one above it or equal to it.
 */
package global.juscall.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.sdk.MtcDelegate;
import com.google.firebase.remoteconfig.PublishedConfig;

import global.juscall.android.util.RemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the background jobs rest on: when the remote config forces an update or a logout,
 * and how the relogin after a lost login backs off.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RemoteConfig config = RemoteConfig.getInstance();
    /**
     * The running app's version code; the tests publish version + 1 to force and version not to.
     */
    private final int version = AppUtils.getVersionCode(app);

    @After
    public void withdraw() {
        PublishedConfig.clear();
    }

    @Test
    public void anUpdateIsForcedOnlyUpToANewerVersion() {
        assertFalse("defaults", config.needsForceUpdate(app));
        fetch("force_update_to_version", String.valueOf(version + 1));
        // Only a target above the installed version forces an update; an equal or empty value does
        // not.
        assertTrue(config.needsForceUpdate(app));
        fetch("force_update_to_version", String.valueOf(version));
        assertFalse(config.needsForceUpdate(app));
        fetch("force_update_to_version", "");
        assertFalse(config.needsForceUpdate(app));
    }

    @Test
    public void aLogoutIsForcedUpToANewerVersionOrForABlacklistedNumber() {
        // A stored phone gives the blacklist, a semicolon-separated list, something to match.
        MtcUeDb.Mtc_UeDbSetPhone("+12025550123");
        assertFalse("defaults", config.needsForceLogout(app));
        fetch("force_logout_up_version", String.valueOf(version + 1));
        assertTrue(config.needsForceLogout(app));
        fetch("force_logout_up_version", String.valueOf(version));
        assertFalse(config.needsForceLogout(app));

        fetch("blacklist", "+8613800138000;+12025550123");
        assertTrue("blacklisted whatever the version", config.needsForceLogout(app));
        fetch("blacklist", "+8613800138000");
        assertFalse(config.needsForceLogout(app));
        MtcUeDb.Mtc_UeDbSetPhone("");
        fetch("blacklist", "+8613800138000;+12025550123");
        // With an empty stored phone, a list that holds the number still forces nothing.
        assertFalse("no number, nothing to match", config.needsForceLogout(app));
    }

    @Test
    public void reloginBacksOffFromTwoSecondsToAboutFourMinutesUntilCancelled() {
        // The app's start has set up the SDK in this process.
        assertTrue(MtcDelegate.getState() > 0);
        List<Long> delays = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            MtcDelegate.scheduleRelogin();
            // Each delay is the alarm's trigger time minus elapsedRealtime; repeated calls double
            // it from 2000 ms and hold at 256000 ms, about 4.3 minutes, from the eighth call on.
            delays.add(nextAlarmAt() - SystemClock.elapsedRealtime());
        }
        assertEquals(Arrays.asList(2000L, 4000L, 8000L, 16000L, 32000L, 64000L, 128000L, 256000L, 256000L),
                delays);

        // Cancelling resets the backoff, so the next schedule waits 2000 ms again; the final
        // cancel leaves no alarm behind.
        MtcDelegate.cancelRelogin();
        MtcDelegate.scheduleRelogin();
        assertEquals(2000L, nextAlarmAt() - SystemClock.elapsedRealtime());
        MtcDelegate.cancelRelogin();
    }

    /** The owners publish one value and the app fetches it, as it does at start. */
    private void fetch(String key, String value) {
        // Clearing first leaves the one key as the only published value.
        PublishedConfig.clear();
        PublishedConfig.publish(key, value);
        config.fetchRemoteConfig();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long nextAlarmAt() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs();
    }
}
