/*
 * Drives whole calls through AppHost, which resolves activity starts onto a back stack and runs
 * the main looper. Each test signs up a fresh account with startCall, which opens CallActivity
 * through the SDK's openCallUi. It then answers the microphone request and polls with runUntil
 * until the screen reaches the expected state. How the far end behaves is set per number through
 * FarEnd before the call. Results are read from views, AudioManager and notification shadows, and
 * the newest Realm CallLog row. soundsPlay must run before any call, and tearDown logs out and
 * closes every screen so the next test in the same process starts clean.
 */
package global.juscall.android.call;

import static global.juscall.android.host.Views.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.RatingBar;

import com.cyvabex.call.StatisticView;
import com.cyvabex.calllog.CallLogFormatter;
import com.cyvabex.cloud.lemon.FarEnd;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.database.CallLog;
import com.cyvabex.database.RealmProvider;
import com.cyvabex.sdk.AccountHelper;

import global.juscall.android.R;
import global.juscall.android.host.AppHost;
import global.juscall.android.main.MainActivity;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;

import io.realm.Sort;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Calling as a person does it, from a signed-up user's home: the call screen, its controls, the
 * call-ended summary and the call log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * The channel id the ongoing-call notification must be posted on; the first test checks both
     * that the channel exists and that the notification names it.
     */
    private static final String CHANNEL = "global.juscall.android.channel.id";

    /**
     * JUnit builds a new instance for each test, so each test gets its own back stack, while SDK
     * login and Realm state stay shared across the process.
     */
    private final AppHost host = new AppHost();

    /**
     * Static so it survives across test instances: startCall appends 23 + people to "41555501",
     * giving 4155550123, then 4155550124 and so on, so no sign-up reuses a number.
     */
    private static int people;

    @Before
    public void setUp() {
        soundsPlay();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The platform's part: every sound the app plays lasts a second. */
    static void soundsPlay() {
        // Names each sound opened from a file descriptor by its offset, so ShadowMediaPlayer can
        // look up media info for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "sound@" + offset);
        // Every source reports a 1000 ms duration and no preparation delay, so sounds play and
        // complete under the looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void anOutgoingCallRingsThenTalksWithATimerAndItsNotificationReopensTheScreen() throws Exception {
        Activity call = startCall("+14155550100", "Bob");
        // The call screen asks only for RECORD_AUDIO before anything else.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(call).getLastRequestedPermission().requestedPermissions);
        host.answerPermissions(true);
        assertEquals("Bob", text(call, R.id.call_name));
        // The avatar shows the first letter of the name: "Bob" gives "B".
        assertEquals("B", text(call.findViewById(R.id.call_avatar), R.id.tv_avatar));
        assertEquals("Calling...", text(call, R.id.call_state));

        // States arrive from SDK events, so the test polls instead of asserting at once.
        runUntil(() -> "Ringing...".equals(text(call, R.id.call_state)));
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // A mm:ss text means call_state now runs as a Chronometer, whose started base is checked
        // next.
        runUntil(() -> text(call, R.id.call_state).matches("\\d\\d:\\d\\d"));
        assertTrue(((Chronometer) call.findViewById(R.id.call_state)).getBase() > 0);

        // Pausing and stopping the call screen is what must bring up the ongoing notification.
        host.background();
        NotificationManager manager = (NotificationManager) call.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(CHANNEL));
        Notification ongoing = shadowOf(manager).getNotification(call.getResources().getInteger(R.integer.notify_call));
        assertEquals(CHANNEL, ongoing.getChannelId());
        assertEquals("Bob", shadowOf(ongoing).getContentTitle());
        assertEquals("Talking", shadowOf(ongoing).getContentText());

        // Opening the notification must bring back the same activity instance, and returning
        // cancels the notification.
        ongoing.contentIntent.send();
        host.settle();
        assertSame(call, host.top());
        assertNull(shadowOf(manager).getNotification(call.getResources().getInteger(R.integer.notify_call)));
    }

    @Test
    public void theControlsMuteRouteAudioSendDigitsShowStatisticsAndEndTheCall() throws Exception {
        String number = "+14155550101";
        AudioManager audio = (AudioManager) host.application().getSystemService(Context.AUDIO_SERVICE);
        // SCO is available but the headset proxy has no connected device, so the audio button
        // starts as a plain speaker toggle.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        Activity call = startCall(number, "Carol");
        host.answerPermissions(true);
        runUntil(() -> text(call, R.id.call_state).matches("\\d\\d:\\d\\d"));

        call.findViewById(R.id.call_button_mute).performClick();
        // Three taps on the statistic view open the statistics overlay.
        for (int i = 0; i < 3; i++) {
            call.findViewById(R.id.call_statistic).performClick();
        }
        host.run(Duration.ofMillis(200));
        StatisticView statistics = statisticView(call);
        assertTrue(statistics.isDisplayed());
        // The overlay text goes into the failure message so a mismatch shows what was displayed.
        assertTrue(statistics.getText().toString(), statistics.getText().toString().contains("audio talking muted"));
        // Back closes the overlay first instead of leaving the call screen.
        host.back();
        assertFalse(statistics.isDisplayed());

        call.findViewById(R.id.call_button_audio).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        host.run(Duration.ofMillis(1200));
        call.findViewById(R.id.call_button_audio).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        call.findViewById(R.id.call_button_dialpad).performClick();
        call.findViewById(R.id.dialpad_1).performClick();
        call.findViewById(R.id.dialpad_pound).performClick();
        assertEquals("1#", text(call, R.id.dialpad_txt));
        // Dialpad digits also reach the far end, which records them per number.
        assertEquals("1#", FarEnd.digits(number));

        // A Bluetooth headset connects: the audio button now offers the routes.
        shadowOf(host.application()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice kit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(kit).setName("Car kit");
        // The headset's connection broadcast carries the device, whose name becomes the third
        // route.
        host.application().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, kit));
        host.settle();
        call.findViewById(R.id.call_button_audio).performClick();
        AlertDialog routes = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = routes.getListView();
        // Routes are listed as Receiver, Speaker, then the device name; position 1 picks Speaker.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Receiver", routeName(list, 0));
        assertEquals("Speaker", routeName(list, 1));
        assertEquals("Car kit", routeName(list, 2));
        list.performItemClick(null, 1, 1);
        assertTrue(audio.isSpeakerphoneOn());

        // Back during a live call moves the task behind instead of ending the call.
        host.back();
        assertTrue(shadowOf(call).isTaskMovedToBack());

        call.findViewById(R.id.call_button_end).performClick();
        // "Call ending" stays shown until the summary replaces the call screen, which is then
        // destroyed.
        assertEquals("Call ending", text(call, R.id.call_state));
        runUntil(() -> host.top() instanceof CallEndedActivity);
        assertTrue(call.isDestroyed());
    }

    @Test
    public void aCallTheFarEndDoesNotAnswerIsRedialledAndItsSummaryShowsDurationCostCreditsAndRating() {
        String number = "+14155550102";
        // The far end refuses this number with status 1100, which the screen shows as "No answer".
        FarEnd.refuse(number, 1100);
        // A Bluetooth headset is connected when the call starts.
        AudioManager audio = (AudioManager) host.application().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        shadowOf(host.application()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice kit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:56");
        // Here the headset is already connected when the call starts, unlike the previous test.
        shadowOf(headset).addConnectedDevice(kit);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        Activity call = startCall(number, "Dave");
        host.answerPermissions(true);
        runUntil(() -> "No answer".equals(text(call, R.id.call_state)));
        assertTrue(call.findViewById(R.id.call_button_redial).isShown());

        // The headset is switched off before the redial, so the audio button then toggles the speaker.
        shadowOf(headset).removeDevice(kit);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);

        // From now on the far end answers this number.
        FarEnd.take(number);
        PaymentRecorder.recordAwardPayment(0.05F, "checkin", null, null);
        host.settle();
        // The balance the summary is checked against; the award leaves it at 500 credits.
        int balance = CreditManager.getCreditCount();
        assertEquals(500, balance);
        call.findViewById(R.id.call_button_redial).performClick();
        host.settle();
        // Redial reuses the same call screen instead of starting a new one.
        assertSame(call, host.top());
        runUntil(() -> text(call, R.id.call_state).matches("\\d\\d:\\d\\d"));
        call.findViewById(R.id.call_button_audio).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        host.run(Duration.ofSeconds(1));
        call.findViewById(R.id.call_button_end).performClick();
        runUntil(() -> host.top() instanceof CallEndedActivity);

        Activity ended = host.top();
        CallLog log = newestLog(number);
        assertEquals(1, log.getState());
        assertEquals("Dave", text(ended, R.id.call_ended_name));
        assertTrue(text(ended, R.id.call_ended_duration).matches("\\d+ secs?"));
        // The summary's duration line uses the same formatter as the call log.
        assertEquals(CallLogFormatter.getStatusText(log), text(ended, R.id.call_ended_duration));
        // Under a minute bills one minute at the number's rate, which the balance loses.
        int rate = CreditManager.getScaledRate(ended, number);
        assertTrue(rate > 0);
        assertEquals(String.valueOf(rate), text(ended, R.id.call_ended_call_cost_credits));
        assertEquals(String.valueOf(balance - rate), text(ended, R.id.call_ended_remaining_credits));
        RatingBar rating = ended.findViewById(R.id.rating_bar);
        assertTrue(rating.isShown());
        // The summary places exactly one view in its ad container.
        assertEquals(1, ((ViewGroup) ended.findViewById(R.id.ad_content_container)).getChildCount());
        // The call ended once: no second summary follows.
        host.run(Duration.ofSeconds(4));
        assertSame(ended, host.top());
        assertTrue(host.back() instanceof MainActivity);
    }

    @Test
    public void callsAreLoggedFromTheSdkEventsAndTheCallsTabAndDetailsShowThem() {
        String taken = "+14155550104";
        Activity call = startCall(taken, "Frank");
        host.answerPermissions(true);
        runUntil(() -> text(call, R.id.call_state).matches("\\d\\d:\\d\\d"));
        // The log row exists while the call is still talking, not only after it ends.
        CallLog talking = newestLog(taken);
        assertEquals(4, talking.getState());
        call.findViewById(R.id.call_button_end).performClick();
        runUntil(() -> host.top() instanceof CallEndedActivity);
        Activity home = host.back();
        assertTrue(home instanceof MainActivity);
        // Gives the calls tab time to load its rows.
        host.run(Duration.ofMillis(500));

        RecyclerView list = home.findViewById(R.id.recycler_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children holding a name view count as call rows.
            if (list.getChildAt(i).findViewById(R.id.call_log_item_name) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        assertEquals(1, rows.size());
        assertEquals("Frank", text(rows.get(0), R.id.call_log_item_name));
        String duration = text(rows.get(0), R.id.call_log_item_time);
        assertTrue(duration.matches("\\d+ secs?"));

        rows.get(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        host.settle();
        Activity details = host.top();
        assertTrue(details instanceof CallDetailsActivity);
        // Details must show the same duration text as the list row.
        assertEquals(duration, text(details, R.id.log_duration));
    }

    @Test
    public void aDeniedMicrophoneShowsTheEndCallDialogAndPlacesNoCall() {
        String number = "+14155550105";
        Activity call = startCall(number, "Gina");
        // Denying the microphone leaves a dialog with the microphone error text.
        host.answerPermissions(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(call.getString(R.string.Microphone_error_description), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // After three seconds there is still no log row and no digits record for the number, so no
        // call was placed.
        host.run(Duration.ofSeconds(3));
        assertNull(newestLog(number));
        assertNull(FarEnd.digits(number));

        // The positive button closes the call screen and returns home.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(call.isDestroyed());
        assertTrue(host.top() instanceof MainActivity);
    }

    /** Signs up, then opens the call screen for the number as the home screens do. */
    private Activity startCall(String number, String name) {
        // Each call comes from a newly signed-up account whose number people makes unique.
        Activity home = host.startSignedUp("41555501" + (23 + people++), "secret12");
        // Opens the call screen the same way the home screens do, naming "Dialpad" as the source.
        AccountHelper.openCallUi(home, MtcUser.Mtc_UserFormUri(1, number), name, false, "Dialpad");
        host.settle();
        Activity call = host.top();
        assertTrue(call instanceof CallActivity);
        return call;
    }

    private void runUntil(BooleanSupplier condition) {
        runUntil(host, condition);
    }

    /**
     * Runs the app in steps of 100 ms until the condition holds, for at most 30 s. Audio starts and
     * the call log is written on threads of their own, so each step also gives them real time.
     */
    static void runUntil(AppHost host, BooleanSupplier condition) {
        // At most 300 steps of 100 ms of app time, 30 s in all; the 10 ms sleep gives real time to
        // threads outside the looper.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            host.run(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption turns into a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        // Checked once more so a timeout fails here with an assertion.
        assertTrue(condition.getAsBoolean());
    }

    static CallLog newestLog(String number) {
        // The row with the highest timestamp for this accountId, or null when the number has none,
        // which the denied-microphone test relies on.
        return RealmProvider.getRealm().where(CallLog.class).equalTo("accountId", number)
                .sort("timestamp", Sort.DESCENDING).findFirst();
    }

    private static StatisticView statisticView(Activity call) {
        // The overlay is added as a child of call_main and found by its type; absence is a
        // failure.
        ViewGroup main = call.findViewById(R.id.call_main);
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof StatisticView) {
                return (StatisticView) main.getChildAt(i);
            }
        }
        throw new AssertionError("no statistics overlay");
    }

    private static String routeName(ListView list, int position) {
        // Builds the route row for the position and reads its text1 label.
        return text(list.getAdapter().getView(position, null, list), android.R.id.text1);
    }
}
