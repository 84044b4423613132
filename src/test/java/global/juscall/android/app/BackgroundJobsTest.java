/*
 * Puts a signed-up person through the app's background jobs in one test, as a row of private
 * steps, each leaving the app in the state the next one starts from. states collects every state
 * the SDK's delegate reports through the listener recordStates adds, and each step that checks
 * states clears the list first. created lists the activities the host has made, so the push step
 * can reach a screen that has already finished. SDK events go in through notifySdk by reflection,
 * and relogin alarms are read and fired through the shadow AlarmManager.
 */
package global.juscall.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.facebook.PresentNotificationActivity;
import com.cyvabex.login.LoginActivity;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.sdk.MtcNotify;
import com.cyvabex.sdk.MtcUpdateReceiver;

import global.juscall.android.main.MainActivity;
import global.juscall.android.host.AppHost;
import global.juscall.android.settings.SettingsActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The jobs that run beside the screens, for one signed-up person: the sticky service and its
 * resident notification, the push screen, the update receiver, the client stopping in the
 * background and logging in again in the foreground, and the login states the SDK reports.
 * The app starts once per process, so one test takes the person through them in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The extra that carries a push payload; the checks below expect the push screen to strip it
     * and never pass it on to the home.
     */
    private static final String PAYLOAD = "notification_push_payload_intent";

    private final AppHost host = new AppHost();
    private final Application app = host.application();
    private final List<Integer> states = new ArrayList<>();
    /**
     * It is read after later starts, so it also lists activities created after this field is set.
     */
    private final List<Activity> created = host.created();

    @Test
    public void backgroundJobsOfASignedUpPerson() throws Exception {
        // The resident notification is switched on before sign-up, so the sticky service shows it
        // as a foreground notification, checked in the first step.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("settings_resident_notification", true).apply();
        // A receiver registered for connectivity gets the current state at once (a sticky
        // broadcast); the SDK's receiver skips that first one.
        host.settle();
        // This sticky broadcast becomes the first one a later connectivity receiver gets, the one
        // that is skipped; the broadcast sent in the network step is then acted upon.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.startSignedUp("2025550123", "secret1") instanceof MainActivity);
        // The listener is added after sign-up, so states reported during sign-up are not recorded.
        recordStates();

        stickyServiceShowsTheConnectionAndOpensHome();
        pushScreenOpensHomeOrHandsTheNotificationOn();
        updateReceiverOpensTheUpdateUrl();
        // The order holds: the last step ends in a logout for good, so it must run last.
        clientStopsFiveSecondsInTheBackgroundAndLogsInAgainInTheForeground();
        networkChangeWhileLoggedOutOfTheServerLogsInAgain();
        failedLoginIsRetriedAndLoginState19LogsOut();
    }

    private void stickyServiceShowsTheConnectionAndOpensHome() throws Exception {
        JusCallService service = host.service(JusCallService.class);
        assertNotNull(service);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification is ongoing, not one the person can clear.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        Activity home = host.top();
        host.start(new Intent(app, SettingsActivity.class));
        notification.contentIntent.send();
        host.settle();
        // With Settings on top, the notification's intent brings back the same home instance
        // rather than a new one.
        assertSame(home, host.top());
    }

    private void pushScreenOpensHomeOrHandsTheNotificationOn() {
        Intent push = new Intent(app, PresentNotificationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(PAYLOAD, new Bundle());
        // The app's task holds the home below the push screen: the app presents the notification.
        Activity home = host.start(push);
        Activity pushScreen = created.get(created.size() - 1);
        assertTrue(pushScreen instanceof PresentNotificationActivity);
        // With the home beneath it, the push screen finishes at once and removes the payload from
        // its own intent; the home is not restarted as a new instance.
        assertTrue(pushScreen.isDestroyed());
        assertFalse(pushScreen.getIntent().hasExtra(PAYLOAD));
        assertFalse(home.getIntent().hasExtra("extra_new_instance"));

        // The push screen alone in its task: it opens the home with the notification.
        home.finish();
        host.settle();
        host.start(push);
        // With no home left, the push screen starts a new home within 300 ms, marked
        // extra_new_instance and without the payload.
        home = host.run(Duration.ofMillis(300));
        assertTrue(home instanceof MainActivity);
        assertTrue(home.getIntent().getBooleanExtra("extra_new_instance", false));
        assertFalse(home.getIntent().hasExtra(PAYLOAD));

        // A push screen started with no extras at all opens the home the same way.
        home.finish();
        host.settle();
        host.start(new Intent(app, PresentNotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        home = host.run(Duration.ofMillis(300));
        assertTrue(home instanceof MainActivity);
        assertTrue(home.getIntent().getBooleanExtra("extra_new_instance", false));
    }

    private void updateReceiverOpensTheUpdateUrl() {
        app.sendBroadcast(new Intent(app, MtcUpdateReceiver.class)
                .putExtra("extra_url", "https://example.com/juscall.apk"));
        // One second of main-looper time lets the receiver start its view intent, which is then
        // read from the application's started activities.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/juscall.apk"), view.getData());
        host.settle();
    }

    private void clientStopsFiveSecondsInTheBackgroundAndLogsInAgainInTheForeground() {
        // A two-slot array holds the results, because the lambdas can only assign through a final
        // reference.
        final String[] uid = new String[2];
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(() -> uid[0] = MtcUe.Mtc_UeGetUid(), 4900);
        main.postDelayed(() -> uid[1] = MtcUe.Mtc_UeGetUid(), 5100);
        states.clear();
        // The probes at 4.9 s and 5.1 s fall on either side of the five seconds in the background
        // after which the client stops.
        host.leave(Duration.ofSeconds(6));
        assertFalse("still logged in to the server 4.9 s after", uid[0].isEmpty());
        assertEquals("client stopped 5.1 s after", "", uid[1]);
        // Leaving and coming back record exactly states 14 then 16, and the client has a uid
        // again.
        assertEquals(Arrays.asList(14, 16), states);
        assertFalse(MtcUe.Mtc_UeGetUid().isEmpty());
    }

    private void networkChangeWhileLoggedOutOfTheServerLogsInAgain() throws Exception {
        states.clear();
        // A server logout with status 408 reports state 18 only and does not log in again by
        // itself.
        notifySdk("MtcCliServerLogoutedNotification", "{\"MtcCliStatusCodeKey\":408}");
        host.settle();
        assertEquals(Collections.singletonList(18), states);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        // A connected Wi-Fi broadcast after that logout brings 14 and 16, and leaves no relogin
        // alarm behind.
        assertEquals(Arrays.asList(18, 14, 16), states);
        assertNull("relogin alarm cancelled", nextAlarm());
    }

    private void failedLoginIsRetriedAndLoginState19LogsOut() throws Exception {
        states.clear();
        notifySdk("MtcCliServerLoginDidFailNotification", "{\"MtcCliStatusCodeKey\":408}");
        host.settle();
        // A failed login with status 408 schedules a relogin alarm, which is fired after two
        // seconds, the first delay of the backoff.
        ShadowAlarmManager.ScheduledAlarm relogin = nextAlarm();
        host.run(Duration.ofSeconds(2));
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(relogin);
        host.settle();
        assertEquals(Arrays.asList(15, 14, 16), states);

        // The password changed elsewhere: the server logs the client out for good.
        notifySdk("MtcCliServerLogoutedNotification", "{\"MtcCliStatusCodeKey\":57603}");
        // Within one second of this logout, the login screen is on top, no user is logged in and
        // the uid is empty.
        assertTrue(host.run(Duration.ofSeconds(1)) instanceof LoginActivity);
        assertNull(MtcDelegate.getLoginedUser());
        assertEquals("", MtcUe.Mtc_UeGetUid());
    }

    /** The SDK reports to the app as its native code does: MtcNotify.notified on the main thread. */
    private static void notifySdk(String name, String info) throws Exception {
        // notified is looked up by its parameter types and invoked statically with cookie 0.
        Method notified = MtcNotify.class.getDeclaredMethod("notified", String.class, int.class, String.class);
        notified.setAccessible(true);
        notified.invoke(null, name, 0, info);
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        // Returns null when no alarm is scheduled, which the network step's assertNull relies on.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private void recordStates() {
        MtcDelegate.addListener(new MtcDelegate.StateListener() {
            @Override
            public void onStateChanged(int state, int stateCode) {
                // Only the state is kept; stateCode and network changes are ignored.
                states.add(state);
            }

            @Override
            public void onNetworkChanged(int network, int previousNetwork) {
            }
        });
        host.settle();
    }
}
