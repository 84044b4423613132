/*
 * Runs the screen for one outgoing voice or video call. handleIntent and placeCall turn an
 * intent's uri into a delayed MSG_CALL message. CallHandler delivers that message to dialCall,
 * which opens the Mtc session, and the Mtc delegate callbacks then move callState through calling,
 * alerting, ringing, connecting and connected. Nearly every method reads callState, sessionId and
 * audioRoute, and setCallState and setSessionId keep the operation layer in step with the first
 * two. Audio is brought up by startAudio and restartAudio and torn down by releaseAudio.
 * onCallTermed maps the end status to a message, a tone and a delayed MSG_CALL_DISCONNECTED that
 * finishes the activity.
 */
package global.juscall.android.call;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.app.JApplication;
import com.cyvabex.app.JMainActivity;
import com.cyvabex.app.JStickyService;
import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.appstate.DialogUtils;
import com.cyvabex.bluetooth.BluetoothAudioRouter;
import com.cyvabex.call.LayerInfo;
import com.cyvabex.call.StatisticView;
import com.cyvabex.call.layer.CallLayerManager;
import com.cyvabex.call.layer.OperationLayer;
import com.cyvabex.call.layer.SyncKeys;
import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.cloud.lemon.MtcCallExt;
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.cloud.lemon.MtcMedia;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.cloud.lemon.MtcUtil;
import com.cyvabex.cloud.zmf.Zmf;
import com.cyvabex.cloud.zmf.ZmfAudio;
import com.cyvabex.cloud.zmf.ZmfObserver;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.AccountHelper;
import com.cyvabex.sdk.AudioPlayer;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.sdk.LogUploader;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.sdk.MtcHeadsetPlugReceiver;
import com.cyvabex.sdk.ProximityLock;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.widget.CancelableTextView;
import com.tencent.bugly.crashreport.CrashReport;

import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.util.RemoteConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends BaseTapJoySessionActivity
        implements ViewPager.OnPageChangeListener, BluetoothAudioRouter.Listener,
        ZmfObserver, MtcHeadsetPlugReceiver.OnHeadsetPlugListener,
        AccountHelper.CallListener, MtcDelegate.CallListener, RemoteConfig.ConfigListener {
    private static final String TAG = "CallActivity";

    /**
     * Indexed by the ROUTE_ codes (receiver 0, headset 1, speaker 2). ROUTE_BLUETOOTH (3) has no
     * entry, so RouteAdapter shows the first device name for it instead.
     */
    private static final int[] routeLabels = {
            R.string.Receiver,
            R.string.Headset,
            R.string.Speaker
    };

    /**
     * Extra put on the notification's content intent. onCreate cancels the notification and closes
     * a fresh instance started with it, and handleIntent ignores intents that carry it.
     */
    private static final String INTENT_EXTRA_FLAG = "global.android.juscall.call.CallActivity.notify_call";
    /**
     * handleIntent returns early for intents carrying this extra, so they never place a call.
     */
    private static final String PERMISSION_DIALOG_FLAG = "global.android.juscall.call.CallActivity.show_permission_dialog";

    /**
     * Request codes whose child activities are closed by finishActivity in both finish and
     * onDestroy.
     */
    private static final int REQUEST_CALL_CHOICE_DIALOG = 1;
    private static final int REQUEST_CALL_CONFIRM_DIALOG = 3;

    /**
     * Value MtcDelegate.getNetworkType reports when there is no network. It selects the
     * check-the-network texts and error code -8 in onCallTermed.
     */
    private static final int NETWORK_TYPE_UNAVAILABLE = -2;

    /**
     * Holds one of the STATE_ constants. isCallActive, isCallConnected, updateProximityLock and
     * several callbacks compare it by numeric order, so that order of the constants matters.
     */
    private int callState = 0;
    private String currentUri;
    private String defaultName;
    /**
     * Uri of the call being set up, set by setCallerInfo. onStateChanged and onAudioStarted dial
     * this field rather than a message payload.
     */
    private String pendingUri;
    /**
     * Handle returned by Mtc_CallJ, or INVALIDID when there is no call. Mtc callbacks for any
     * other session id are ignored, and finish and onDestroy terminate the session if it is still
     * valid.
     */
    private int sessionId = (int) MtcConstants.INVALIDID;
    /**
     * isVideoCall treats any value below MODE_JUSCALL_AUDIO as video, so MODE_VIDEO (2) is video
     * and the default 3 is voice.
     */
    private int callMode = 3;

    private OperationLayer callView = new OperationLayer(this);
    private ViewGroup mainLayout;
    private ImageView backgroundView;
    private CancelableTextView errorView;
    private FrameLayout errorContainer;

    /**
     * CallHandler holds the activity only weakly, so delayed messages that arrive after the
     * activity is collected are dropped.
     */
    private Handler handler = new CallHandler(this);

    /**
     * Tracks whether the call notification is up, so that later state changes re-post it with new
     * text and cancelNotification runs only when needed.
     */
    private boolean notificationShown = false;
    /**
     * Wall-clock time at which talking began. The ongoing notification uses it as its chronometer
     * base.
     */
    private long connectedTime;
    private StatisticView statisticView;

    private String displayName;
    private boolean isTablet;
    private boolean paused;
    private boolean interrupted;
    /**
     * Last value from onNetworkQuality reports with isInQ false. At -2 or below, refreshStatus
     * shows the poor connection text; at -3 or below, it schedules MSG_CHECK_NETWORK_QUALITY. It
     * is reset to 0 on a new call, on talking and on resume.
     */
    private int networkLevel = 0;
    /**
     * Set to 2 when the call goes out and cleared to 0 once it connects.
     */
    private int ringRetry = 0;
    /**
     * Latches on the first poor connection message and is never cleared in this class, so that
     * text is shown at most once per activity instance.
     */
    private boolean poorConnectionShown = false;

    private CallLayerManager layerManager;

    private ToneGenerator toneGenerator;
    /**
     * elapsedRealtime at the connecting callback. Used for the connecting duration in the talking
     * log and for the early termination check in onCallTermed.
     */
    private long connectingTime;

    private BluetoothAudioRouter bluetoothManager;
    private AudioPlayer ringTimer;
    private AudioManager audioManager;

    /**
     * One third of the music stream maximum, using integer division; a maximum of 15 gives 5.
     * restoreVolume lifts music volume back to this level when it sits at or below it.
     */
    private int volumeStep;

    private AlertDialog callingDialog;
    private AlertDialog pendingDialog;
    private AlertDialog routeDialog;
    private AlertDialog audioErrorDialog;
    private AlertDialog interruptDialog;
    private MtcHeadsetPlugReceiver headsetReceiver;

    /**
     * Current route as a ROUTE_ code. updateSpeakerRoute and setAudioRoute write it, and
     * updateProximityLock and the route dialog read it.
     */
    private int audioRoute = ROUTE_RECEIVER;

    /**
     * Route codes double as indexes into routeLabels and RouteAdapter.routeIcons.
     */
    private static final int ROUTE_RECEIVER = 0;
    private static final int ROUTE_HEADSET = 1;
    private static final int ROUTE_SPEAKER = 2;
    private static final int ROUTE_BLUETOOTH = 3;

    private static final int MODE_VIDEO = 2;
    private static final int MODE_JUSCALL_AUDIO = 3;

    /**
     * isCallActive spans STATE_NULL to STATE_IO_ERROR (1 to 9) and isCallConnected spans 6 to 9.
     * The ending (12) and ended (13) states fall outside both.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_NULL = 1;
    private static final int STATE_ANSWERING = 2;
    private static final int STATE_CALLING = 3;
    private static final int STATE_ALERTING = 4;
    private static final int STATE_RINGING = 5;
    private static final int STATE_CONNECTING = 6;
    private static final int STATE_CONNECTED = 7;
    private static final int STATE_IO_ERROR = 9;
    private static final int STATE_RINGING_ERROR = 10;
    private static final int STATE_ENDING_CALL = 12;
    private static final int STATE_ENDED_CALL = 13;

    /**
     * Message codes handled by CallHandler. MSG_RING_TIMES and MSG_RING_TIMER are only removed, in
     * releaseCallUi.
     */
    private static final int MSG_CALL_DISCONNECTED = 1;
    private static final int MSG_CALL = 0;
    private static final int MSG_SPEAKER = 4;
    private static final int MSG_STATISTIC_TIMEOUT = 5;
    private static final int MSG_CHECK_NETWORK_QUALITY = 7;
    private static final int MSG_REQUEST_AUDIO_FOCUS = 8;
    private static final int MSG_END = 10;
    private static final int MSG_BRING_FRONT = 13;

    private static final int MSG_RING_TIMES = 14;
    private static final int MSG_RING_TIMER = 15;

    private static final int MSG_REFRESH_CONFIG = 17;

    private String fromId;

    /**
     * Counts statistic taps that arrive less than 500 ms apart. Each tap reschedules
     * MSG_STATISTIC_TIMEOUT, which clears the count.
     */
    private int statisticTries;
    private final static int CHECK_STATISTIC_CYCLES = 3;

    /**
     * Payload of MSG_CALL, carrying the three arguments that CallHandler passes to dialCall.
     */
    private static class PendingCall {
        public String uri;
        public String defaultName;
        public boolean isVideo;

        PendingCall(String uri, String defaultName, boolean isVideo) {
            this.uri = uri;
            this.defaultName = defaultName;
            this.isVideo = isVideo;
        }
    }

    /**
     * Count failed output and input stream starts for the life of the activity. Any failure
     * switches the matching sample rate from 16000 to 44100 for later attempts.
     */
    private int outputFailures = 0;
    private int inputFailures = 0;
    /**
     * Number of audio errors that triggered a restart. It stops rising at 3; from then on
     * handleAudioError logs and offers the microphone dialog instead of restarting.
     */
    private int audioErrorCount = 0;
    /**
     * True from startAudio until releaseAudio. startAudio returns early while it is set, and
     * placeCall dials directly only when it is set.
     */
    private boolean audioStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // show over the lock screen and keep the screen on
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        win.setAttributes(winParams);
        // Applies the layout-fullscreen system UI flags before the content view exists.
        setLayoutFullscreen();

        super.onCreate(savedInstanceState);
        // Remembered so that configuration changes re-run the operation layer's updateLayout on
        // tablets only.
        isTablet = AppUtils.isTablet(this);

        setContentView(R.layout.activity_call);
        initViews();
        initControls();

        // a restored activity is not kept
        if (savedInstanceState != null) {
            // A restored instance has no call state, so the user is sent to the main activity
            // instead.
            log("re-initialized");
            JMainActivity.startNewTask(getApplicationContext());
            finish();
            return;
        }

        Intent intent = getIntent();
        // A launch from the recent tasks list carries the old intent, so its call extras are not
        // acted on again and the main activity takes over.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            log("LAUNCHED_FROM_HISTORY");
            JMainActivity.startNewTask(getApplicationContext());
            finish();
            return;
        }

        if (intent.getBooleanExtra("new_logs_intent", false)) {
            log("LAUNCHED_FROM_NEW_LOGS");
            JMainActivity.startNewTask(getApplicationContext());
            finish();
            return;
        }

        // The call already ended before this instance came up, so there is nothing to show.
        if (intent.getBooleanExtra("termed", false)) {
            log("onCreate TERMED");
            finish();
            return;
        }

        // A notification tap that creates a new instance only clears the notification and closes.
        if (intent.getBooleanExtra(INTENT_EXTRA_FLAG, false)) {
            log("onCreate INTENT_FROM_NOTIFICATION");
            cancelNotification();
            finish();
            return;
        }

        int callId = intent.getIntExtra("call_id",
                (int) MtcConstants.INVALIDID);
        // A call_id that Mtc no longer reports in state 2 is treated as expired, and the activity
        // closes without touching audio.
        if (callId != (int) MtcConstants.INVALIDID
                && MtcCall.Mtc_CallGetState(callId) != 2) {
            log("onCreate INTENT_FROM_EXPIRED_CALL_ID callId:" + callId);
            finish();
            return;
        }

        if (callId != (int) MtcConstants.INVALIDID) {
            LayerInfo info = LayerInfo.find(callId);
            // A call whose layer is already visible is unregistered and this duplicate instance
            // closes.
            if (info != null && info.isVisible()) {
                LayerInfo.unregister(callId);
                finish();
                return;
            }
        }

        audioManager = (AudioManager) getApplication().getSystemService(
                Context.AUDIO_SERVICE);
        final int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: a music stream maximum of 15 gives volumeStep 5, and a maximum of 7 gives 2.
        volumeStep = maxVolume / 3;

        headsetReceiver = new MtcHeadsetPlugReceiver();
        headsetReceiver.setListener(this);

        bluetoothManager = new BluetoothAudioRouter(getApplicationContext());
        bluetoothManager.setListener(this);

        RemoteConfig.getInstance().addListener(this);

        log("onCreate");
        // Listeners are registered before handleIntent so that callbacks for the call it places
        // reach this instance.
        AccountHelper.setListener(this);
        MtcDelegate.addListener(this);
        Zmf.addObserver(this);
        handleIntent(intent);

        if (JStickyService.instance != null) {
            // The sticky service drops its foreground notification while this screen is up.
            // showOngoingNotification may later reuse the service for the call notification.
            JStickyService.instance.stopForeground(true);
        }

        // Removing first keeps a single pending refresh. onConfigChanged then re-arms it every
        // thirty minutes.
        handler.removeMessages(MSG_REFRESH_CONFIG);
        handler.sendEmptyMessage(MSG_REFRESH_CONFIG);
    }

    @Override
    protected void onDestroy() {
        log("onDestroy:" + callState + " mSessId:" + sessionId);

        // A session still live at destruction is terminated with status 1000, so the call does not
        // outlive the screen.
        if (sessionId != (int) MtcConstants.INVALIDID) {
            MtcCall.Mtc_CallTerm(sessionId, 1000, "");
            sessionId = (int) MtcConstants.INVALIDID;
        }

        if (notificationShown)
            cancelNotification();

        finishActivity(REQUEST_CALL_CHOICE_DIALOG);
        finishActivity(REQUEST_CALL_CONFIRM_DIALOG);

        if (ringTimer != null) {
            ringTimer.release();
            ringTimer = null;
        }

        stopTone();

        releaseAudio();

        Zmf.removeObserver(this);

        RemoteConfig.getInstance().removeListener(this);

        if (headsetReceiver != null) {
            headsetReceiver.setListener(null);
        }

        if (bluetoothManager != null) {
            bluetoothManager.setListener(null);
        }

        MtcDelegate.removeListener(this);

        ProximityLock.releaseProximityLock();

        super.onDestroy();

        // The account listener is cleared only if it still points here, since another instance may
        // have registered after this one.
        if (AccountHelper.getListener() == this) {
            AccountHelper.setListener(null);
        }

        if (JStickyService.instance != null) {
            // Lets the sticky service restore its own notification now that the call screen is
            // gone.
            JStickyService.instance.refreshIfEnabled();
        }
    }

    @Override
    public void finish() {
        log("finish:" + callState + " mSessId:" + sessionId);

        // A live session is terminated here. The call-ended screen opens only when sessionId is
        // already INVALIDID, which is the case after releaseCallUi has run.
        if (sessionId != (int) MtcConstants.INVALIDID) {
            MtcCall.Mtc_CallTerm(sessionId, 1000, "");
            sessionId = (int) MtcConstants.INVALIDID;
        } else {
            openCallEnded();
        }

        AppUtils.logStackTrace("CallActivity.finish");

        finishActivity(REQUEST_CALL_CHOICE_DIALOG);
        finishActivity(REQUEST_CALL_CONFIRM_DIALOG);

        if (ringTimer != null) {
            ringTimer.release();
            ringTimer = null;
        }

        stopTone();

        releaseAudio();

        Zmf.removeObserver(this);

        if (headsetReceiver != null) {
            headsetReceiver.setListener(null);
        }

        if (bluetoothManager != null) {
            bluetoothManager.setListener(null);
        }

        MtcDelegate.removeListener(this);

        super.finish();
    }

    @Override
    protected void onStart() {
        log("onStart");

        super.onStart();
    }

    @Override
    protected void onStop() {
        log("onStop");

        super.onStop();
    }

    @Override
    protected void onResume() {
        log("onResume");

        super.onResume();

        if (notificationShown) {
            cancelNotification();
        }

        // Silently lifts music volume back to volumeStep if it was lowered while the screen was
        // away.
        restoreVolume(false);

        callView.onResume();

        // Audio focus is re-requested half a second after resuming, and only when connected.
        // onPause removes the message, so a quick pause cancels it.
        handler.sendEmptyMessageDelayed(MSG_REQUEST_AUDIO_FOCUS, 500);
    }

    @Override
    protected void onPause() {
        log("onPause");

        super.onPause();

        handler.removeMessages(MSG_REQUEST_AUDIO_FOCUS);

        // Leaving the screen during a call posts the ongoing notification; otherwise any leftover
        // notification is removed.
        if (isCallActive()) {
            showOngoingNotification();
        } else {
            if (notificationShown) {
                cancelNotification();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        log("onNewIntent");

        // A termination delivered as an intent is routed to onCallTermed with its status and
        // reason. Other intents are handled only while the activity is not finishing.
        if (intent.getBooleanExtra("termed", false)) {
            int callId = intent.getIntExtra("call_id",
                    (int) MtcConstants.INVALIDID);
            int statusCode = intent.getIntExtra("stat_code", 0);
            String reason = intent.getStringExtra("term_reason");
            onCallTermed(callId, statusCode, reason);
        } else if (!isFinishing()) {
            handleIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never ends the call. It closes the statistics panel if it is shown, and otherwise
        // sends the task behind.
        if (statisticView != null && statisticView.isDisplayed()) {
            statisticView.hide();

        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            boolean result;
            final int mode = audioManager.getMode();
            final int streamType = getAudioStreamType();
            // The system handles the key only when the mode is in-communication and the stream is
            // voice-call. Otherwise the stream is adjusted by hand with the volume UI shown.
            if (mode == getAudioMode() && streamType == AudioManager.STREAM_VOICE_CALL) {
                result = super.onKeyDown(keyCode, event);

            } else {
                int direction = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? AudioManager.ADJUST_LOWER
                        : AudioManager.ADJUST_RAISE);
                // Lowering music volume at or below volumeStep snaps it back to volumeStep. With
                // step 5 and volume 5, volume down leaves it at 5 and shows the UI.
                if (streamType == AudioManager.STREAM_MUSIC
                        && direction == AudioManager.ADJUST_LOWER
                        && volumeStep >= audioManager
                                .getStreamVolume(AudioManager.STREAM_MUSIC)) {
                    restoreVolume(true);
                } else {
                    audioManager.adjustStreamVolume(streamType, direction,
                            AudioManager.FLAG_SHOW_UI);
                }

                // The key is consumed so the default handling does not also change a stream.
                result = true;
            }

            return result;

        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    private void restoreVolume(boolean isShow) {
        // Has effect only when the call plays on the music stream.
        final int streamType = getAudioStreamType();
        if (streamType != AudioManager.STREAM_MUSIC) {
            return;
        }

        final int volume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // Raises only, never lowers: with step 5, volume 3 becomes 5 and volume 8 stays 8.
        if (volumeStep >= volume) {
            audioManager.setStreamVolume(streamType, volumeStep,
                    isShow ? AudioManager.FLAG_SHOW_UI : 0);
        }
    }

    private void setMaxVolume() {
        // Like restoreVolume, applies only to the music stream, and then sets it to its maximum
        // without showing UI.
        int streamType = getAudioStreamType();
        if (streamType != AudioManager.STREAM_MUSIC) {
            return;
        }

        audioManager.setStreamVolume(streamType, audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The network and pause banner is refreshed without the warning tone, because only the
        // layout changed.
        refreshStatus(false);

        // State texts are re-applied for the setup states and the ringing error. Other states show
        // a text only when there is no network.
        switch (callState) {
        case STATE_ANSWERING:
            callView.setStateText(getString(R.string.Answering),
                    true, false);
            break;

        case STATE_CALLING:
            callView.setStateText(getString(R.string.Calling),
                    true, false);
            break;

        case STATE_RINGING:
            callView.setStateText(getString(R.string.Ringing),
                    true, false);
            break;

        case STATE_CONNECTING:
            callView.setStateText(getString(R.string.Connecting),
                    true, false);
            break;

        case STATE_RINGING_ERROR:
            callView.setStateText(
                    getString(R.string.Call_disconnected), false,
                    false);
            break;

        default:
            int networkType = MtcDelegate.getNetworkType();

            switch (networkType) {
            case NETWORK_TYPE_UNAVAILABLE:
                callView.setStateText(getString(R.string.Please_check_the_network_connection), false, false);
                break;
            default:
                break;
            }
            break;
        }

        if (isTablet) {
            if (callView != null) {
                callView.updateLayout();
            }
        }
    }

    public boolean isCallActive() {
        // True for states 1 through 9. It is false for idle and for the ending and ended states.
        return callState > STATE_IDLE && callState <= STATE_IO_ERROR;
    }

    public boolean isCallConnected() {
        // Covers connecting, connected and I/O error (6 to 9), which is the range that gets a
        // chronometer in the notification.
        return callState >= STATE_CONNECTING && callState <= STATE_IO_ERROR;
    }

    public void hangUp() {
        // ENDED is set before terminating so that onCallTermed's 1002 branch sees it and finishes
        // at once instead of showing the busy text.
        setCallState(STATE_ENDED_CALL);
        MtcCall.Mtc_CallTerm(sessionId, 1002, "");
        onCallTermed(sessionId, 1002, "");
    }

    private void placeCall(String uri, String defaultName, boolean isVideo) {
        log("mtcCallDelegateCall: uri: " + uri + ", defaultName"
                + defaultName);
        // The uri is checked again in setCallerInfo.
        AppUtils.checkCallUri(uri);

        // Stops any end-of-call sound and cancels a pending auto-close left from a previous call,
        // since this instance is being reused for a new one.
        cancelRingTimer();
        if (handler.hasMessages(MSG_CALL_DISCONNECTED)) {
            handler.removeMessages(MSG_CALL_DISCONNECTED);
        }

        // A repeat request for the uri already in progress is ignored. The idle check still lets
        // an ended call to the same uri be dialled again.
        if (callState != STATE_IDLE && TextUtils.equals(currentUri, uri)) {
            return;
        }

        setCurrentUri(uri);

        setCallState(STATE_CALLING);
        setCallMode(isVideo ? MODE_VIDEO : MODE_JUSCALL_AUDIO);

        setCallerInfo(currentUri, defaultName);
        callView.setStateText(getString(R.string.Calling), true, false);

        // Refreshes the notification text when the activity is in the background.
        if (notificationShown) {
            showOngoingNotification();
        }

        callView.enableButtons(true);

        // Pause, interrupt and quality state from a previous call must not leak into the banner of
        // the new one.
        paused = false;
        interrupted = false;
        networkLevel = 0;

        if (callingDialog != null) {
            callingDialog.dismiss();
            callingDialog = null;
        }

        // With audio already running, the call is posted after 200 ms. Otherwise
        // CallPermissionHelper is asked for permissions and no MSG_CALL is posted here;
        // onAudioStarted posts it once streams start.
        if (audioStarted) {
            scheduleCall(isVideo, uri, defaultName);
        } else {
            CallPermissionHelper.requestPermissions(this, false, false);
        }

        // The initial route prefers bluetooth, then a wired headset, then the receiver.
        setAudioRoute(getDefaultRoute());
    }

    private void scheduleCall(final boolean isVideo, final String uri, final String defaultName) {
        // Short fixed delay used when the call is posted from placeCall.
        final int delay = 200;
        postCallMessage(isVideo, uri, defaultName, delay);
    }

    /**
     * If the user is not logged in, the wait grows to 5 s. onStateChanged re-posts the call
     * at once when what is 16.
     */
    private void postCallMessage(boolean isVideo, String uri,
            String defaultName, int delay) {
        // The call's arguments ride in the message object, so CallHandler can hand them to
        // dialCall unchanged.
        Message msg = handler.obtainMessage(MSG_CALL, new PendingCall(uri,
                defaultName, isVideo));
        // Example: when logged in, scheduleCall waits 200 ms and onAudioStarted or onStateChanged
        // wait 0 ms.
        handler.sendMessageDelayed(msg, MtcDelegate.isLoggedIn() ? delay
                : 5000L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // CallPermissionHelper decides what follows the user's permission answer.
        CallPermissionHelper.handlePermissionsResult(this, requestCode, grantResults);
    }

    void confirmEndCall() {
        DialogUtils.showEndCallDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Terminate runs before releaseCallUi clears sessionId. finish then sees INVALIDID
                // and opens the call-ended screen.
                MtcCall.Mtc_CallTerm(sessionId, 1000, "");
                releaseCallUi();
                finish();
            }
        });
    }

    @Override
    public void onConfigChanged() {
        // A forced logout stops the refresh cycle. Otherwise the next fetch is scheduled thirty
        // minutes out, replacing any pending one.
        if (RemoteConfig.getInstance().needsForceLogout(this)) {
            MtcDelegate.logout();

        } else {
            handler.removeMessages(MSG_REFRESH_CONFIG);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_CONFIG,
                    THIRTY_MINUTES_MS);
        }
    }

    @Override
    public void onCallOutgoing(int dwSessId) {
        log("mtcCallDelegateOutgoing: dwSessId: " + dwSessId + ", mSessId:"
                + sessionId);
        // Every Mtc call callback opens with this guard, so events for other sessions never change
        // this screen.
        if (dwSessId != sessionId) {
            return;
        }

        // The local ring tone plays until onCallConnecting or a later stopTone call.
        playDialingTone();
        EventLogger.logEvent("callOutgoing", new String[] { "from", fromId });
        setCallState(STATE_ALERTING);

        this.ringRetry = 2;
    }

    @Override
    public void onCallAlerted(int dwSessId, int dwAlertType) {
        log("mtcCallDelegateAlerted: dwSessId: " + dwSessId + ", mSessId:"
                + sessionId);

        if (dwSessId != sessionId) {
            return;
        }

        // Only alert types 2001 or 2002 received in STATE_ALERTING move the call to ringing. Type
        // 2001 in STATE_CALLING, for example, is only logged as callAlerted.
        if (dwAlertType != 2001
                && dwAlertType != 2002
                || callState != STATE_ALERTING) {
            EventLogger.logEvent("callAlerted", "from", fromId,
                    "call_alert_type", String.valueOf(dwAlertType));
            return;
        }

        EventLogger.logEvent("callAlertedRing", "from", fromId,
                "call_alert_type", String.valueOf(dwAlertType));

        setCallState(STATE_RINGING);
        callView.setStateText(getString(R.string.Ringing), true, false);

        if (notificationShown) {
            showOngoingNotification();
        }
    }

    @Override
    public void onCallConnecting(int dwSessId) {
        log("mtcCallDelegateConnecting: dwSessId: " + dwSessId + ", mSessId: "
                + sessionId);
        if (dwSessId != sessionId) {
            return;
        }

        // Start of the connecting period, measured in the talking log and in the early termination
        // check.
        connectingTime = SystemClock.elapsedRealtime();

        EventLogger.logEvent("callConnecting", new String[] { "from", fromId });
        // Stops the dialing tone started by onCallOutgoing.
        stopTone();

        // Vibrates only when callState is above STATE_ANSWERING, that is, in calling, alerting or
        // ringing.
        if (callState > STATE_ANSWERING) {
            vibrate();
        }

        setCallState(STATE_CONNECTING);
        callView.setStateText(getString(R.string.Connecting), true, false);

        if (notificationShown) {
            showOngoingNotification();
        }
    }

    @Override
    public void onCallTalking(int dwSessId) {
        log("mtcCallDelegateTalking: dwSessId: " + dwSessId + ", mSessId: "
                + sessionId);
        if (dwSessId != sessionId) {
            return;
        }

        EventLogger.logCallConnected();

        // Media is flowing again, so a pending disconnect for bad network is cancelled.
        if (handler.hasMessages(MSG_CHECK_NETWORK_QUALITY)) {
            handler.removeMessages(MSG_CHECK_NETWORK_QUALITY);
        }

        // A talking event that skips connecting runs onCallConnecting first, so connectingTime and
        // the CONNECTING state are set for the block below.
        if (callState < STATE_CONNECTING) {
            onCallConnecting(dwSessId);
        }

        paused = false;
        interrupted = false;
        networkLevel = 0;

        callView.resetTimer();

        // Only the first talking event switches to CONNECTED and starts the timer; later ones only
        // refresh the banner. Connecting at 10.0 s and talking at 14.5 s logs duration 4, because
        // the division by 1000 truncates.
        if (callState == STATE_CONNECTING) {
            long pastTime = SystemClock.elapsedRealtime() - connectingTime;
            EventLogger.logEvent("callTalking", "from", fromId,
                    "call_connecting_duration",
                    String.valueOf(pastTime / 1000L));

            setCallState(STATE_CONNECTED);
            ringRetry = 0;

            long now = SystemClock.elapsedRealtime();
            callView.setBaseTime(now);
            callView.startTimer();
            connectedTime = System.currentTimeMillis();

            if (notificationShown) {
                showOngoingNotification();
            }
        }

        refreshCallState();

        callView.onPause();
    }

    @Override
    public void onCallTermed(int session, int stateCode, String reason) {
        log("mtcCallDelegateTermed: dwSessId: " + session);

        // errorCode picks the logging only. No network yields -8 and logged-out yields -9, both
        // overriding the server code.
        int errorCode;
        if (MtcDelegate.getNetworkType() == NETWORK_TYPE_UNAVAILABLE) {
            errorCode = -8;
        } else if (!MtcDelegate.isLoggedIn()) {
            errorCode = -9;
        } else {
            errorCode = stateCode;
            // Status 1205 while ringing or idle is shown as 1100 (no answer) by the switch below,
            // while errorCode keeps 1205 for logging.
            if (stateCode == 1205
                    && (callState == STATE_RINGING || callState == STATE_IDLE)) {
                stateCode = 1100;
            }
        }

        // These codes upload a log line with the state, the last Mtc error, the uri and the server
        // call id.
        switch (errorCode) {
        case -2:
        case -1:
        case 1102:
        case 1200:
        case 1204:
        case 1207:
        case 1400:
            LogUploader.commitLog(
                    0,
                    String.format(Locale.US,
                            "call_error:%d %d %s %s<%s>", errorCode,
                            callState, MtcUtil.Mtc_GetLastError(),
                            currentUri,
                            MtcCallExt.Mtc_CallGetServerCallId(sessionId)));
            break;

        // 1211 logs a shortened server error, falling back to the call type when there is no error
        // text.
        case 1211:
            String errorMessage = MtcUtil.Mtc_GetLastError();
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = getCallType();

            } else {
                // Removes every copy of the text between the last colon and the last dash. For
                // example, agent-error:connection:host-42 becomes agent-error:connection:-42;
                // other messages are cut at their first colon.
                if (errorMessage.startsWith("agent-error:connection")) {
                    int lastColon = errorMessage.lastIndexOf(':');
                    int lastDash = errorMessage.lastIndexOf('-');
                    if (lastColon > -1 && lastDash > lastColon) {
                        errorMessage = errorMessage.replace(errorMessage
                                .substring(lastColon + 1, lastDash), "");
                    }

                } else {
                    int firstColon = errorMessage.indexOf(':');
                    if (firstColon > -1) {
                        errorMessage = errorMessage.substring(0, firstColon);
                    }
                }
            }

            EventLogger.logEvent("call_server_error",
                    "error_message", errorMessage, "country",
                    MtcProfDb.Mtc_ProfDbGetCountryCode());
            break;

        default:
            break;
        }

        if (callState == STATE_CONNECTING) {
            // Logged when termination comes less than 20 ms after connecting began, with the
            // country code and media state.
            if (SystemClock.elapsedRealtime() - connectingTime < 20L) {
                EventLogger.logEvent(
                        "call_always_connecting",
                        new String[] { "status",
                        MtcProfDb.Mtc_ProfDbGetCountryCode()
                                + " "
                                + MtcCallExt.Mtc_CallMediaState(sessionId) });
            }
        }

        EventLogger.logEvent("callTermed", "from", fromId,
                "state_code", String.valueOf(stateCode));

        // Captured before releaseCallUi resets callState to IDLE. All the decisions below use this
        // copy.
        final int state = this.callState;

        releaseCallUi();

        // Runs a task that JApplication queued until the call ended.
        if (JApplication.hasPendingTask()) {
            JApplication.runPendingTask();
        }

        // With no network, and unless the user ended the call, the check-network text stays up and
        // the screen closes after 5 s.
        if (MtcDelegate.getNetworkType() == NETWORK_TYPE_UNAVAILABLE
                && state != STATE_ENDED_CALL) {
            callView.updateCallState(4);
            callView.setStateText(getString(R.string.Please_check_the_network_connection), false, false);
            playErrorTone();
            handler.sendEmptyMessageDelayed(MSG_CALL_DISCONNECTED, 5000L);
            return;
        }

        // Reached after showDisconnected. The disconnected text stays up, and no
        // MSG_CALL_DISCONNECTED is posted on this path.
        if (state == STATE_RINGING_ERROR) {
            callView.updateCallState(8);
            callView.setStateText(getString(R.string.Call_disconnected), false, false);
            playErrorTone();
            return;
        }

        // A delay of 0 finishes now. A positive delay shows reasonText, disables the buttons and
        // finishes after that many ms. -1 leaves reasonText shown with the buttons enabled.
        int delay = -1;
        String reasonText = null;
        switch (stateCode) {
        // -5 comes from the microphone dialog's End call button and closes at once, as does -10.
        case -10:
        case -5:
            delay = 0;
            break;

        case 1000:
        case 1107:
            // A user end (ENDING state) shows Call ending for 1 s. Any other end shows Call ended
            // for 3 s with the error tone.
            if (state == STATE_ENDING_CALL) {
                delay = 1000;
                reasonText = getString(R.string.Call_ending);

            } else {
                delay = 3000;
                reasonText = getString(R.string.Call_ended);
                playErrorTone();
            }
            break;

        case 1002:
            // 1002 after hangUp closes immediately. Otherwise it is treated like 1001 as busy,
            // using the peer's reason text when one is given.
            if (state == STATE_ENDED_CALL) {
                delay = 0;
                break;
            }
            // falls through
        case 1001:
            reasonText = TextUtils.isEmpty(reason) ? getString(R.string.Busy)
                    : reason;
            playSound(R.raw.term_error, 1, false);
            callView.updateCallState(7);
            break;

        case 1210:
            // Distinguishes an end while still in calling, alerting or ringing (3 to 5) from a
            // later one.
            if (state >= STATE_CALLING
                    && state < STATE_CONNECTING) {
                reasonText = getString(R.string.No_internet_connection);
            } else {
                reasonText = getString(R.string.Temporarily_unavailable);
            }
            playErrorTone();
            callView.updateCallState(4);
            delay = 5000;
            break;

        case 1100:
            reasonText = getString(R.string.No_answer);
            playSound(R.raw.term_error, 1, false);
            callView.updateCallState(3);
            // Only this status is reported to AccountHelper. The screen stays up with redial
            // possible, since delay stays -1.
            AccountHelper.reportCallEnd(session, 1100);
            break;

        case 1101:
            reasonText = getString(R.string.Offline);
            playSound(R.raw.term_error, 1, false);
            callView.updateCallState(5);
            break;

        case 1102:
            reasonText = getString(R.string.app_label_hasnot_been_installed, MtcDelegate.getAppLabel());
            playErrorTone();
            callView.updateCallState(9);
            break;

        default:
            // During setup, the error sound is played once with finishAfter set, and playSound's
            // callback closes the screen because the call is released by then. After setup, the
            // error tone plays and the screen closes after 5 s.
            if (state >= STATE_CALLING && state < STATE_CONNECTING) {
                playSound(R.raw.term_error, 1, true);
            } else {
                playErrorTone();
                delay = 5000;
            }
            reasonText = getString(R.string.Temporarily_unavailable);
            callView.updateCallState(6);
            break;
        }

        if (delay == 0) {
            finish();

        } else {
            callView.setStateText(reasonText, false, false);

            if (delay > 0) {
                callView.setButtonsEnabled(false);
                handler.sendEmptyMessageDelayed(MSG_CALL_DISCONNECTED, delay);
            }
        }
    }

    @Override
    public void onCallEndRequested() {
        // With no call there is nothing to terminate, and finish still opens the call-ended screen
        // if a uri was dialled.
        if (callState == STATE_IDLE) {
            finish();
            return;
        }

        // ENDING marks the end as requested before the session is terminated and released.
        setCallState(STATE_ENDING_CALL);
        stopTone();
        MtcCall.Mtc_CallTerm(sessionId, 1000, "");
        releaseCallUi();
        finish();
    }

    @Override
    public void onCallInfo(int dwSessId, String signaling) {
        if (sessionId != dwSessId) {
            return;
        }

        // The peer's pause and interrupt signals only set flags, and refreshCallState turns them
        // into banner text.
        if (signaling.equals("Call Pause")) {
            paused = true;
            refreshCallState();

        } else if (signaling.equals("Call Interrupt")) {
            interrupted = true;
            refreshCallState();

        } else if (signaling.equals("Call Resume")) {
            // Resume clears both flags and the quality level only when one was set, so a stray
            // resume does not reset the banner.
            if (this.paused || interrupted) {
                paused = false;
                interrupted = false;
                networkLevel = 0;
                refreshCallState();
            }
        }
    }

    @Override
    public void onNetworkQuality(int dwSessId, boolean isInQ, boolean isStopped, int value) {
        if (isStopped) {
            return;
        }

        if (sessionId != dwSessId) {
            return;
        }

        // Only reports with isInQ false update networkLevel, and only such a report above -3
        // cancels a pending disconnect check. For example, value -1 cancels it and value -3 leaves
        // it armed.
        if (!isInQ) {
            networkLevel = value;
        }

        refreshCallState();

        if (!isInQ && value > -3) {
            handler.removeMessages(MSG_CHECK_NETWORK_QUALITY);
        }
    }

    @Override
    public void onPhoneCallBegan() {
        log("mtcCallDelegatePhoneCallBegan");

        // A regular phone call before this call connects ends it with status 1000. Once connected,
        // the call stays up while audio is released.
        if (callState < STATE_CONNECTED) {
            hangUpCall(false);

        } else {
            // inactive the audio session
            releaseAudio();
            // Tells the peer, whose onCallInfo will show the interrupted banner.
            MtcCall.Mtc_CallInfo(sessionId, "Call Interrupt");

            if (callState == STATE_CONNECTED) {
                refreshCallState();
            }
        }
    }

    @Override
    public void onPhoneCallEnded() {
        log("mtcCallDelegatePhoneCallEnded");

        // Audio is brought back one second later, while the resume signal is sent to the peer
        // immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallPermissionHelper.requestPermissions(CallActivity.this, false, false);

                // resume the audio session
                setAudioRoute(audioRoute);
            }
        }, 1000L);
        MtcCall.Mtc_CallInfo(sessionId, "Call Resume");
        networkLevel = 0;
        refreshCallState();
    }

    @Override
    public void onCallData(int dwSessId, String type, String data) {
        // Layer sync start and stop keys are logged. Every event is forwarded to the operation
        // layer regardless of session.
        if (SyncKeys.isSyncStopKey(type) || SyncKeys.isSyncStartKey(type)) {
            log("LayerSyncManager, remote data: " + type + ", " + data);
        }

        callView.onCallEvent(dwSessId, type, data);
    }

    @Override
    public void onCallFile(int dwSessId, String fileName, String filePath) {
        // Only logs the received file, with its size in KiB.
        log("fileName:" + fileName + " filePath:" + filePath
                + " filesize:" + new File(filePath).length() / 1024L);
    }

    @Override
    public boolean hasActiveCall() {
        return isCallActive();
    }

    @Override
    public void onStateChanged(int what, int arg1) {
        // a pending call is placed at once
        if (what == 16
                && handler.hasMessages(MSG_CALL)) {
            handler.removeMessages(MSG_CALL);
            postCallMessage(isVideoCall(), pendingUri, defaultName, 0);
        }
    }

    @Override
    public void onNetworkChanged(int type, int value) {
        // Network changes matter only once connected. On Wi-Fi, any interrupt dialog is dismissed.
        if (callState < STATE_CONNECTED) {
            return;
        }

        refreshCallState();

        if (interruptDialog != null && MtcDelegate.isWifiNetwork()) {
            interruptDialog.dismiss();
            interruptDialog = null;
            return;
        }
    }

    @Override
    public void onPlugStateChanged(final boolean plugged) {
        int route;

        // Plugging in always moves to the headset. Unplugging changes the route only when the
        // headset was the route, falling back to getDefaultRoute.
        if (plugged) {
            route = ROUTE_HEADSET;

        } else {
            if (this.audioRoute == ROUTE_HEADSET) {
                route = getDefaultRoute();
            } else {
                return;
            }
        }

        setAudioRoute(route);
    }

    @Override
    public void onHeadsetChanged() {
        int route;

        // With any bluetooth device present, the route goes to bluetooth. When none remain and
        // bluetooth was the route, audioRoute is reset to the default, but setAudioRoute still
        // receives ROUTE_BLUETOOTH; with zero devices it takes its non-bluetooth branch and
        // derives the route from the speaker flag and plug state.
        if (bluetoothManager.getDeviceCount() == 0) {
            route = this.audioRoute;
            if (route == ROUTE_BLUETOOTH) {
                this.audioRoute = getDefaultRoute();
                route = ROUTE_BLUETOOTH;
            }
        } else {
            route = ROUTE_BLUETOOTH;
        }

        setAudioRoute(route);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu on this screen.
        return false;
    }

    public void onClickDialpad(View v) {
        callView.onClickDialpad(v);
    }

    private void hangUpCall(boolean userAction) {
        // Status 1000 makes onCallTermed show Call ending for 1 s, because terminateCall sets
        // ENDING first.
        int statusCode = 1000;

        terminateCall(userAction, statusCode);
    }

    private void terminateCall(boolean userAction, int statusCode) {
        log("onEnd");

        // From idle there is no session, so the screen just closes.
        if (callState == STATE_IDLE) {
            finish();
            return;
        }

        setCallState(STATE_ENDING_CALL);
        // The session is terminated only if valid, but onCallTermed runs either way so the UI
        // always reaches its end state.
        if (sessionId != (int) MtcConstants.INVALIDID) {
            MtcCall.Mtc_CallTerm(sessionId, statusCode, "");
        }
        onCallTermed(sessionId, statusCode, "");
    }

    private void toggleMute() {
        // Logs the layer's current mute flag and pushes it to the session through applyMicMute.
        EventLogger.logEvent("call_mute", new String[] { "status", callView.isMuted() ? "on"
                : "off" });
        applyMicMute();
    }

    private void toggleSpeaker() {

        EventLogger.logEvent("call_voice", new String[0]);

        // With a bluetooth device, the choice goes through the route dialog.
        if (bluetoothManager.getDeviceCount() > 0) {
            showRouteDialog();
        } else {
            // The speaker flag flips at once, but the audio switch is debounced. The first tap
            // applies it and a MSG_SPEAKER one second later re-applies it, and further taps within
            // that second only push that message back.
            callView.setSpeakerSelected(!callView.isSpeakerOn());
            if (handler.hasMessages(MSG_SPEAKER)) {
                handler.removeMessages(MSG_SPEAKER);
                handler.sendEmptyMessageDelayed(MSG_SPEAKER, 1000L);

            } else {
                updateSpeakerRoute();
                handler.sendEmptyMessageDelayed(MSG_SPEAKER, 1000L);
            }
        }

        // Has effect only when the call uses the music stream.
        setMaxVolume();
    }

    private void redial() {
        // Starts the call UI again for the same uri, name and mode through AccountHelper.
        AccountHelper.openCallUi(this, currentUri, defaultName,
                isVideoCall(), "redial");
    }

    private void showStatistic() {
        handler.removeMessages(MSG_STATISTIC_TIMEOUT);
        // The panel toggles on the third tap within 500 ms gaps. Tap 1 and tap 2 only count and
        // arm the reset; tap 3 clears the count and toggles.
        statisticTries++;
        if (statisticTries < CHECK_STATISTIC_CYCLES) {
            handler.sendEmptyMessageDelayed(MSG_STATISTIC_TIMEOUT, 500L);
            return;

        } else {
            statisticTries = 0;
        }

        // The view is created once and added full-size over the layout. Later opens only point its
        // static callId at the current session.
        if (statisticView == null) {
            statisticView = new StatisticView(getApplicationContext(),
                    sessionId);
            mainLayout.addView(statisticView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            StatisticView.callId = sessionId;
        }

        if (statisticView.isDisplayed()) {
            statisticView.hide();
        } else {
            statisticView.show(isVideoCall());
        }
    }

    private void showMicrophoneError() {
        // At most one microphone dialog is shown at a time.
        if (audioErrorDialog != null && audioErrorDialog.isShowing()) {
            return;
        }

        int positiveResId;
        int messageResId;
        final String actionName;
        // While the call is still in CALLING, the positive button retries audio; later it only
        // dismisses.
        if (callState == STATE_CALLING) {
            positiveResId = R.string.Try_again;
            messageResId = R.string.Microphone_occupied_description;
            actionName = "try_again";
        } else {
            positiveResId = R.string.Continue;
            messageResId = R.string.Microphone_error_description;
            actionName = "continue";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Microphone_error);
        builder.setMessage(messageResId);
        builder.setNegativeButton(R.string.End_call,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventLogger.logEvent("audio_error_dialog", new String[] { "info", "end_call" });
                        // Status -5 makes onCallTermed close the screen at once.
                        terminateCall(false, -5);
                        audioErrorDialog = null;

                    }
                });
        builder.setPositiveButton(positiveResId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventLogger.logEvent("audio_error_dialog", new String[] { "info", actionName });
                        if (callState == STATE_CALLING) {
                            // releaseAudio clears audioStarted, so the permission path can start
                            // audio again.
                            releaseAudio();
                            CallPermissionHelper.requestPermissions(CallActivity.this, false, false);
                        }
                        audioErrorDialog = null;
                    }
                });
        builder.setCancelable(true);

        audioErrorDialog = builder.create();
        audioErrorDialog.setCanceledOnTouchOutside(true);
        audioErrorDialog.show();
    }

    private void resetStatisticTries() {
        statisticTries = 0;
    }

    private void showDisconnected() {
        // Runs from MSG_CHECK_NETWORK_QUALITY after 30 s of bad or missing network. RINGING_ERROR
        // makes onCallTermed keep the disconnected text, unless there is no network, which takes
        // its earlier branch.
        EventLogger.logEvent("call_disconnected", new String[] { "call_video_type", getCallType() });
        MtcCall.Mtc_CallTerm(sessionId, -3,
                "");
        setCallState(STATE_RINGING_ERROR);
        onCallTermed(sessionId,
                -3, "");
    }


    @SuppressLint("InflateParams")
    private void initViews() {
        mainLayout = (ViewGroup) findViewById(R.id.call_main);
        mainLayout.setBackgroundDrawable(ThemeHelper.createThemeGradient());

        backgroundView = (ImageView) findViewById(R.id.call_bg);
        errorView = (CancelableTextView) findViewById(R.id.call_error);
        // Tapping the error banner hides it until showErrorMessage sets a different text.
        errorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                errorContainer.setVisibility(View.GONE);
                updateStatusBar();
            }
        });
        errorContainer = (FrameLayout) findViewById(R.id.call_error_container);

        // modify status bar color
        AppUtils.setStatusBarColor(this, Color.TRANSPARENT);
    }

    private void initControls() {
        callView.attach(mainLayout);
        // Maps the operation layer's named actions to this activity's handlers. shown and hidden
        // switch between layout-fullscreen and immersive system UI.
        callView.setListener(new OperationLayer.OperationListener() {
            @Override
            public void onOperation(String operation, String... args) {
                if ("shown".equals(operation)) {
                    setLayoutFullscreen();
                    updateStatusBar();
                } else if ("hidden".equals(operation)) {
                    setImmersiveUi();
                    updateStatusBar();
                } else if ("end".equals(operation)) {
                    hangUpCall(true);

                } else if ("mute".equals(operation)) {
                    toggleMute();

                } else if ("audio".equals(operation)) {
                    toggleSpeaker();

                } else if ("redial".equals(operation)) {
                    redial();

                } else if ("statistic".equals(operation)) {
                    showStatistic();

                }
            }
        });
        layerManager = new CallLayerManager(callView);
        // The operation layer is both the layer manager's base and its first visible layer.
        layerManager.showLayer(callView);
    }

    private void handleIntent(Intent intent) {
        // Notification, permission, log and bring-to-front intents only bring the screen up and
        // never start a call.
        if (intent.getBooleanExtra(INTENT_EXTRA_FLAG, false) ||
                intent.getBooleanExtra(PERMISSION_DIALOG_FLAG, false) ||
                intent.getBooleanExtra("new_logs_intent", false) ||
                intent.getBooleanExtra("extra_bring_to_front", false)) {
            return;
        }

        int callId = intent.getIntExtra("call_id",
                (int) MtcConstants.INVALIDID);
        LayerInfo info = LayerInfo.find(callId);
        // A call is placed only when LayerInfo has a hidden entry for the call_id and neither the
        // intent nor this activity has a session yet. With no entry or a visible one, the entry is
        // unregistered.
        if (info != null && !info.isVisible()) {
            if (callId == (int) MtcConstants.INVALIDID && sessionId == (int) MtcConstants.INVALIDID) {
                boolean videoCall = intent.getBooleanExtra("video", false);
                String address = intent.getStringExtra("uri");
                String name = intent.getStringExtra("name");
                fromId = intent.getStringExtra("from");
                placeCall(address, name, videoCall);
            }

        } else {
            LayerInfo.unregister(callId);
            return;
        }
    }

    private void setCallerInfo(String address, String name) {
        AppUtils.checkCallUri(address);
        // pendingUri and defaultName are what a later re-posted MSG_CALL dials.
        this.pendingUri = address;
        this.defaultName = name;
        this.displayName = name;
        callView.setUserName(displayName);
    }

    private void updateStatusBar() {
        // Fullscreen while the controls are hidden or the error banner is showing.
        boolean fullscreen = !callView.isShowing()
                || errorContainer.getVisibility() == View.VISIBLE;
        AppUtils.setFullscreen(this, fullscreen);
    }

    private void showOngoingNotification() {
        Context context = getApplicationContext();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,
                "global.juscall.android.channel.id");

        mBuilder.setContentTitle(displayName);
        mBuilder.setLargeIcon(AppUtils.getLauncherIcon(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_notify_call);
            mBuilder.setColor(ThemeHelper.getThemeColor());
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_notify_default);
        }

        mBuilder.setOngoing(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        // Text comes from AccountHelper for the current state, so every state change re-posts it.
        String text = AccountHelper.getNotificationText(this, callState, isVideoCall(), false);
        mBuilder.setTicker(text);
        mBuilder.setContentText(text);

        // A connected call shows a running chronometer from connectedTime.
        if (isCallConnected()) {
            mBuilder.setWhen(connectedTime);
            mBuilder.setUsesChronometer(true);
        }

        // A tap reopens this activity with INTENT_EXTRA_FLAG, which handleIntent ignores and a
        // fresh instance treats as close.
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra(INTENT_EXTRA_FLAG, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);

        // Posted directly when there is no sticky service, otherwise as that service's foreground
        // notification under the same id. cancelNotification uses the matching path.
        if (JStickyService.instance == null) {
            NotificationManager mNotificationManager = (NotificationManager) getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(getResources().getInteger(
                    R.integer.notify_call), mBuilder.build());
        } else {
            JStickyService.instance.startForeground(getResources().getInteger(
                    R.integer.notify_call), mBuilder.build());
        }

        notificationShown = true;
    }

    private void cancelNotification() {
        if (JStickyService.instance == null) {
            NotificationManager nm = (NotificationManager) getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(getResources().getInteger(R.integer.notify_call));
        } else {
            JStickyService.instance.stopForeground(true);
        }

        notificationShown = false;
    }

    /**
     * 30 × 60 × 1000 = 1,800,000 ms between remote config fetches.
     */
    private static final long THIRTY_MINUTES_MS = 30 * 60 * 1000L;

    /**
     * Static so it holds no strong reference to the activity. Each case calls back into the
     * activity if it still exists.
     */
    private static class CallHandler extends Handler {
        private final WeakReference<CallActivity> activityRef;

        CallHandler(CallActivity activity) {
            activityRef = new WeakReference<CallActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            log("handleMessage" + msg.what);

            CallActivity me = activityRef.get();
            if (me == null)
                return;

            switch (msg.what) {
            case MSG_CALL:
                PendingCall pendingCall = (PendingCall) msg.obj;
                me.dialCall(pendingCall.uri, pendingCall.defaultName,
                        pendingCall.isVideo);
                break;

            case MSG_CALL_DISCONNECTED:
                me.finish();
                break;

            case MSG_SPEAKER:
                me.updateSpeakerRoute();
                break;

            case MSG_STATISTIC_TIMEOUT:
                me.resetStatisticTries();
                break;

            case MSG_CHECK_NETWORK_QUALITY:
                me.showDisconnected();
                break;

            case MSG_REQUEST_AUDIO_FOCUS:
                me.requestAudioFocus();
                break;

            case MSG_END:
                me.hangUp();
                break;

            case MSG_BRING_FRONT:
                me.bringToFront();
                break;

            case MSG_REFRESH_CONFIG:
                me.refreshRemoteConfig();
                break;

            default:
                break;
            }
        }
    }

    class RouteAdapter extends BaseAdapter {
        /**
         * Three rows: receiver or headset depending on plug state, then speaker, then bluetooth. A
         * new adapter is built per dialog, so the first row matches the plug state at that moment.
         */
        int[] routes = { headsetReceiver.plugged ? ROUTE_HEADSET
                : ROUTE_RECEIVER, ROUTE_SPEAKER, ROUTE_BLUETOOTH };

        /**
         * Indexed by route code, so row values select icons directly.
         */
        private final Drawable[] routeIcons = {
                loadIcon(R.drawable.ic_call_audio_receiver), loadIcon(R.drawable.ic_call_audio_headset),
                loadIcon(R.drawable.ic_call_speaker),
                loadIcon(R.drawable.ic_call_audio_bluetooth) };

        @Override
        public int getCount() {
            return routes.length;
        }

        @Override
        public Object getItem(int position) {
            return routes[position];
        }

        @Override
        public long getItemId(int position) {
            return routes[position];
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CallActivity.this).inflate(
                        android.R.layout.select_dialog_singlechoice, null);
            }

            final CheckedTextView text = (CheckedTextView) convertView
                    .findViewById(android.R.id.text1);
            text.setTextColor(getResources().getColor(
                    R.color.call_audio_item_color));

            final int route = routes[position];
            if (route == ROUTE_BLUETOOTH) {
                // The bluetooth row shows the first device's name, matching setAudioRoute, which
                // connects the first address.
                text.setText(bluetoothManager.deviceNames.get(0));
            } else {
                text.setText(routeLabels[route]);
            }
            text.setCompoundDrawablesWithIntrinsicBounds(routeIcons[route],
                    null, null, null);
            // 10 dp of padding. At density 2.0 that is 20 px.
            text.setCompoundDrawablePadding((int) (getResources()
                    .getDisplayMetrics().density * 10.0F));
            // The current route is shown as the checked row.
            text.setChecked(route == audioRoute);

            return convertView;
        }

        private Drawable loadIcon(int resId) {
            return ThemeHelper.createRectDrawable(resId,
                    R.color.call_audio_item_color);
        }
    }

    private void vibrate() {
        final Vibrator vibrator = (Vibrator) getApplication()
                .getSystemService(Context.VIBRATOR_SERVICE);
        // A single 123 ms buzz.
        vibrator.vibrate(123L);
    }

    public void playDialingTone() {
        // Only one ToneGenerator is kept, so each tone stops and releases the previous one. A
        // failed creation is only printed and leaves toneGenerator null.
        stopTone();
        try {
            toneGenerator = new ToneGenerator(getAudioStreamType(),
                    ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (Exception te) {
            te.printStackTrace();
        }
    }

    public void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    public void playWarningTone() {
        stopTone();
        try {
            toneGenerator = new ToneGenerator(getAudioStreamType(),
                    ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_CONFIRM);
        } catch (Exception te) {
            te.printStackTrace();
        }
    }

    public void playErrorTone() {
        stopTone();
        try {
            toneGenerator = new ToneGenerator(getAudioStreamType(),
                    ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_RADIO_NOTAVAIL);
        } catch (Exception te) {
            te.printStackTrace();
        }
    }

    private void playSound(int resId, final int interval,
            final boolean finishAfter) {
        // One AudioPlayer is reused, and a sound already playing is stopped first.
        if (ringTimer == null) {
            ringTimer = new AudioPlayer();

        } else {
            ringTimer.stop();
        }

        ringTimer.play(getApplicationContext(), resId, interval, 0, new Runnable() {
            @Override
            public void run() {
                // Closes the screen only when finishAfter was requested and the call is fully
                // released: no session and state IDLE.
                if (sessionId == (int) MtcConstants.INVALIDID
                        && callState == STATE_IDLE && finishAfter) {
                    log("ringTerm run");
                    finish();
                    return;
                }
            }
        });
    }

    private void cancelRingTimer() {
        if (ringTimer != null) {
            ringTimer.stop();
        }
    }

    private int getAudioStreamType() {
        // Resolves the voice-call stream name through ZmfAudio, so tones and volume follow the
        // stream the call audio uses.
        return ZmfAudio.outputGetStreamType(getStreamName());
    }

    @Override
    public void handleNotification(int what, JSONObject params) {
        switch (what) {
        // audio route changed
        case 3:
            // On notification 3 the in-communication mode is re-applied if the system changed it.
            // setMode failures go to the crash reporter.
            int audioMode = getAudioMode();
            try {
                if (audioMode != audioManager.getMode()) {
                    audioManager.setMode(audioMode);
                }
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
            }
            break;

        // audio error
        case 7:
            String audioError = params.optString("AudioError");
            handleAudioError(audioError);
            break;

        default:
            break;
        }
    }

    public void handleAudioError(String error) {
        // Ignored during a regular phone call or when no call is active.
        if (AccountHelper.isRegularCallActive()
                || !isCallActive()) {
            return;
        }

        // The running count is appended to the message, so the third error logs the text followed
        // by 2.
        error += audioErrorCount;

        EventLogger.logEvent("call_audio_error", new String[] {
                "error_message", error });

        final int maxErrors = 3;
        // Counts 0, 1 and 2 restart audio. Once the count is 3 it no longer rises, so each later
        // error uploads a log and offers the microphone dialog, which stays single while it is
        // showing.
        if (audioErrorCount >= maxErrors) {
            if (audioErrorCount == maxErrors) {
                LogUploader.commitLog(
                        0,
                        "call_audio_error: " + error
                                + getDeviceInfo());
                showMicrophoneError();
            }

            return;
        }
        audioErrorCount++;

        releaseAudio();
        // Restarts synchronously. Since audioErrorCount is now above 0, input opens at 44100 Hz.
        startAudio(false, true);
        setAudioRoute(audioRoute);
    }

    private void setCurrentUri(String currentUri) {
        this.currentUri = currentUri;
    }

    private void setCallState(int callState) {
        // Keeps the operation layer's status in step with every change.
        this.callState = callState;
        callView.setCallStatus(callState);
    }

    private void setSessionId(int sessionId) {
        this.sessionId = sessionId;
        callView.setCallId(this.sessionId);
    }

    private void setCallMode(int callMode) {
        this.callMode = callMode;
        callView.setCallMode(callMode);
        // Both branches set the same background. Only the layer's call state value differs.
        if (isVideoCall()) {
            backgroundView.setImageDrawable(ThemeHelper.getCallBackground());
            callView.updateCallState(1);
        } else {
            backgroundView.setImageDrawable(ThemeHelper.getCallBackground());
            callView.updateCallState(2);
        }
    }

    private boolean isVideoCall() {
        return callMode < MODE_JUSCALL_AUDIO;
    }

    private void dialCall(String uri, String defaultName, boolean isVideo) {
        log("call uri:" + uri + " defaultName:" + defaultName);
        EventLogger.logEvent("call_show", new String[] { "call_video_type", getCallType() });

        JSONObject jsonObject = new JSONObject();
        try {
            // Call info for Mtc: a video flag, the peer name and user data as nested JSON text.
            jsonObject.put("MtcCallInfoHasVideoKey", isVideoCall());
            jsonObject.put("MtcCallInfoPeerDisplayNameKey", defaultName);
            JSONObject userDataJsonObject = new JSONObject();
            // The call time is sent only when JApplication reports automatic time.
            if (JApplication.hasAutoTime()) {
                userDataJsonObject.put("call_time_key", System
                        .currentTimeMillis());
            }
            jsonObject.put("MtcCallInfoUserDataKey",
                    userDataJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stores the new session, or INVALIDID on failure, and registers a layer entry for it.
        setSessionId(MtcCall.Mtc_CallJ(uri, 0L, jsonObject.toString()));
        LayerInfo.register(sessionId, isVideoCall() ? 3 : 1);

        setCurrentUri(uri);

        log("call:" + uri + ", " + defaultName + ", "
                + isVideo);

        // INVALIDID means the call could not start. It is logged and ends through onCallTermed as
        // status -1.
        if (sessionId == (int) MtcConstants.INVALIDID) {
            String error = MtcUtil.Mtc_GetLastError();
            if (TextUtils.isEmpty(error)) {
                error = getCallType();

            } else {
                if ("Mtc.NoEnv".equals(error)) {
                } else if ("Mtc.InvParm".equals(error)) {
                }
            }

            EventLogger.logEvent("call_failed", "error_message",
                    error, "uri", uri, "status", MtcDelegate.getState() + " "
                            + MtcProfDb.Mtc_ProfDbGetCountryCode());

            onCallTermed(sessionId,
                    -1, "");

        } else {
            // Applies a mute chosen before the call started.
            applyMicMute();
        }
    }

    void startAudio(final boolean answering, boolean sync) {
        // Idempotent until releaseAudio. The flag is set before the streams start, so a second
        // call during an async start also returns.
        if (audioStarted) {
            return;
        }

        audioStarted = true;

        if (audioManager == null) {
            audioManager = (AudioManager) getApplication().getSystemService(
                    Context.AUDIO_SERVICE);
        }

        int audioMode = getAudioMode();
        try {
            if (audioMode != audioManager.getMode()) {
                audioManager.setMode(audioMode);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }

        log("mdm: " + StatisticView.getMdmStat());

        // Voice-call focus is taken before the streams start.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);

        restartAudio(answering, sync);

        // Has effect only when the call plays on the music stream.
        setMaxVolume();

        // Headset and bluetooth watching runs only while audio is started, and releaseAudio stops
        // it.
        headsetReceiver.register(getApplicationContext());
        bluetoothManager.startBluetooth();
    }

    private void releaseAudio() {
        // Cleared first so an async restart finishing later sees audio as inactive and drops its
        // result.
        audioStarted = false;
        if (audioManager == null) {
            return;
        }

        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }

        headsetReceiver.unregister(getApplicationContext());
        bluetoothManager.stop();

        // Uses the same lock as restartAudio's background loop, so streams are not stopped in the
        // middle of a start.
        synchronized (this) {
            ZmfAudio.inputStopAll();
            ZmfAudio.outputStopAll();
        }

        audioManager.abandonAudioFocus(null);

        try {
            // Returns the system to normal mode, which the call moved to in-communication.
            if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }

    private boolean isAudioActive() {
        return audioManager != null && audioStarted;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("StaticFieldLeak")
    private void restartAudio(final boolean answering, boolean sync) {
        // The sync path makes one attempt at the preferred rates and stops the streams on failure,
        // without a dialog or onAudioStarted.
        if (sync) {
            final int ret = startAudioStreams(getOutputSampleRate(),
                    getInputSampleRate());
            if (ret != 0) {
                ZmfAudio.inputStopAll();
                ZmfAudio.outputStopAll();
            }
            return;
        }

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int ret = 0;

                final int maxTries = 3;
                // Up to three attempts one second apart. If the call is not active, ret stays 0
                // and the loop ends as a success.
                for (int i = 0; i < maxTries; i++) {
                    synchronized (CallActivity.this) {
                        if (isCallActive()) {
                            ret = startAudioStreams(getOutputSampleRate(),
                                    getInputSampleRate());
                        }
                    }

                    if (ret == 0) {
                        break;
                    }

                    ZmfAudio.inputStopAll();
                    ZmfAudio.outputStopAll();
                    try {
                        final long restartInterval = 1000L;
                        Thread.sleep(restartInterval);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Integer ret) {
                if (ret != 0) {
                    // Audio released meanwhile: the result is dropped.
                    if (!isAudioActive()) {
                        return;
                    }

                    if (audioManager != null) {
                        try {
                            if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                            }
                        } catch (Exception e) {
                            CrashReport.postCatchedException(e);
                        }
                    }

                    // Fallback tries rates 0 and 0 in normal mode, then the preferred rates. A
                    // final failure shows the microphone dialog and uploads the failure counts.
                    ret = startAudioStreams(0, 0);
                    if (ret != 0) {
                        ZmfAudio.inputStopAll();
                        ZmfAudio.outputStopAll();
                        ret = startAudioStreams(getOutputSampleRate(),
                                getInputSampleRate());
                    }

                    if (ret != 0) {
                        ZmfAudio.inputStopAll();
                        ZmfAudio.outputStopAll();
                        showAudioError(answering);

                        LogUploader.commitLog(
                                0,
                                "call_audio_restart_failed:"
                                        + ret
                                        + getDeviceInfo()
                                        + " outputFailed:" + outputFailures
                                        + " inputFailed:" + inputFailures);
                        return;
                    }
                }

                // Reached on success or after a successful fallback.
                onAudioStarted(answering);
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private int startAudioStreams(int outputSampleRate, int inputSampleRate) {
        int ret;
        try {
            // Output starts first, and input is tried only if output succeeded. Exceptions become
            // -1001 for output and -1002 for input.
            ret = ZmfAudio.outputStart(getStreamName(), outputSampleRate, 0);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1001;
        }
        if (ret != 0) {
            outputFailures++;

        } else {
            try {
                ret = ZmfAudio.inputStart(getVoiceSource(),
                        inputSampleRate, 0, 1, 1);
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1002;
            }

            if (ret != 0) {
                inputFailures++;
            }
        }
        return ret;
    }

    private int getOutputSampleRate() {
        // After one output failure, output opens at 44100 Hz for the rest of the activity.
        return outputFailures > 0 ? 44100 : 16000;
    }

    private int getInputSampleRate() {
        // Input moves to 44100 Hz after any input failure or any handled audio error.
        return audioErrorCount > 0 || inputFailures > 0 ? 44100 : 16000;
    }

    private void showAudioError(boolean answering) {
        showMicrophoneError();
    }

    private void onAudioStarted(boolean answering) {
        log("onAudioStartOk answering: " + answering + " isTalking: "
                + isCallConnected());

        // An outgoing call that is not yet connected is posted now. MSG_CALL then waits 0 ms, or
        // 5000 ms while logged out.
        if (!answering && !isCallConnected()) {
            log("postCall");
            postCallMessage(isVideoCall(), pendingUri, defaultName, 0);
        }
    }

    private void applyMicMute() {
        final boolean micMute = callView.isMuted();
        if (sessionId != (int) MtcConstants.INVALIDID) {
            // Clears the global media mute and applies the layer's mute to this session only.
            MtcMedia.Mtc_MediaSetMicMute(false);
            MtcCall.Mtc_CallSetMicMute(sessionId, micMute);
        }
    }

    private void updateSpeakerRoute() {
        // The speakerphone is switched only while audio is active, but the route is recorded
        // either way. Off means headset if plugged, else receiver.
        if (callView.isSpeakerOn()) {
            if (isAudioActive()
                    && !audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }

            audioRoute = ROUTE_SPEAKER;

        } else {
            if (isAudioActive()) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                }
            }

            audioRoute = headsetReceiver.plugged ? ROUTE_HEADSET
                    : ROUTE_RECEIVER;
        }

        updateProximityLock();
    }

    private int getDefaultRoute() {
        // Priority is bluetooth, then wired headset, then receiver.
        if (bluetoothManager.getDeviceCount() > 0) {
            return ROUTE_BLUETOOTH;

        } else if (headsetReceiver.plugged) {
            return ROUTE_HEADSET;

        } else {
            return ROUTE_RECEIVER;
        }
    }

    private void setAudioRoute(int route) {
        // With bluetooth devices and active audio, every route is applied through the bluetooth
        // router. The speaker button stays selected and shows the chosen route's icon, and
        // audioRoute is stored even when audio is inactive.
        if (bluetoothManager.getDeviceCount() > 0) {
            if (isAudioActive()) {
                switch (route) {
                case ROUTE_RECEIVER:
                    callView.setAudioIcon(getRouteIcon(R.drawable.ic_call_audio_receiver));
                    this.bluetoothManager
                            .setSpeakerOn(false);
                    break;

                case ROUTE_HEADSET:
                    callView.setAudioIcon(getRouteIcon(R.drawable.ic_call_audio_headset));
                    this.bluetoothManager
                            .setSpeakerOn(false);
                    break;

                case ROUTE_SPEAKER:
                    callView.setAudioIcon(getRouteIcon(R.drawable.ic_call_speaker));
                    this.bluetoothManager
                            .setSpeakerOn(true);
                    break;

                case ROUTE_BLUETOOTH:
                    callView.setAudioIcon(getRouteIcon(R.drawable.ic_call_audio_bluetooth));
                    this.bluetoothManager.connectDevice(this.bluetoothManager.deviceAddresses.get(0));
                    break;

                default:
                    break;
                }
            }

            callView.setSpeakerSelected(true);

            this.audioRoute = route;

            updateProximityLock();

        } else {
            // Without bluetooth, only the speaker flag comes from the route and updateSpeakerRoute
            // recomputes audioRoute. ROUTE_HEADSET with nothing plugged therefore ends as
            // receiver.
            callView.resetSpeakerIcon();
            callView.setSpeakerSelected(route == ROUTE_SPEAKER);
            updateSpeakerRoute();
        }
    }

    private Drawable getRouteIcon(int resId) {
        return ThemeHelper.tintDrawable(this, resId);
    }

    private void updateProximityLock() {
        // Video calls never take the proximity lock.
        if (isVideoCall()) {
            return;
        }

        // From answering through ending (2 to 12), the lock is held only on the receiver, so the
        // screen turns off against the ear.
        if (callState >= STATE_ANSWERING
                && callState <= STATE_ENDING_CALL) {
            if (audioRoute == ROUTE_RECEIVER) {
                ProximityLock.acquireProximityLock(getApplicationContext());
            } else {
                ProximityLock.releaseProximityLock();
            }
        }
    }

    private void showRouteDialog() {
        final RouteAdapter adapter = new RouteAdapter();

        final DialogInterface.OnClickListener onRouteSelectedListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                routeDialog = null;
                // Negative values come from the Cancel button. Only a list pick changes the route.
                if (which < 0)
                    return;

                int route = adapter.routes[which];
                setAudioRoute(route);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
        builder
                .setNegativeButton(R.string.Cancel,
                        onRouteSelectedListener);
        builder.setAdapter(adapter, onRouteSelectedListener);
        routeDialog = builder.create();
        routeDialog.show();
    }

    private boolean showErrorMessage(String error) {
        // Returns false when the text is unchanged. Callers use this to play the warning tone only
        // on a change.
        if (TextUtils.equals(error, errorView.getText())) {
            return false;
        }

        if (!TextUtils.isEmpty(error)) {
            errorContainer.setVisibility(View.VISIBLE);
            errorView.setText(error);
            updateStatusBar();
        } else {
            errorContainer.setVisibility(View.GONE);
            errorView.setText(null);
            updateStatusBar();
        }

        return true;
    }

    private void refreshCallState() {
        refreshStatus(true);
    }

    private void refreshStatus(boolean playSoundEnabled) {
        // Before connection the banner is always cleared.
        if (callState < STATE_CONNECTED) {
            showErrorMessage(null);

            return;
        }

        int networkType = MtcDelegate.getNetworkType();
        // Priority is no network, then peer interrupt, then peer pause, then a local regular call,
        // then link quality. With no network and networkLevel at -3 or below, a disconnect check
        // is armed for 30 s.
        if (networkType == NETWORK_TYPE_UNAVAILABLE) {
            if (showErrorMessage(getString(R.string.Please_check_the_network_connection))
                    && playSoundEnabled) {
                playWarningTone();
            }
            if (networkLevel <= -3 && !handler.hasMessages(MSG_CHECK_NETWORK_QUALITY)) {
                handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK_QUALITY, 30000L);
            }

        } else if (interrupted) {
            if (showErrorMessage(getString(R.string.Interrupted_by_regular_call_description))
                    && playSoundEnabled) {
                playWarningTone();
            }
        } else if (this.paused) {
            if (showErrorMessage(getString(R.string.Call_paused))
                    && playSoundEnabled) {
                playWarningTone();
            }
        } else {
            if (AccountHelper.isRegularCallActive()) {
                showErrorMessage(getString(R.string.Interrupted_by_regular_call));

            } else {
                // networkLevel -3 arms the 30 s disconnect check and shows the poor connection
                // text once. At -1 or above, the banner is cleared.
                if (networkLevel <= -3) {
                    if (!handler.hasMessages(MSG_CHECK_NETWORK_QUALITY)) {
                        handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK_QUALITY, 30000L);
                    }
                }

                if (networkLevel <= -2) {
                    if (!this.poorConnectionShown) {
                        this.poorConnectionShown = true;

                        String text = getString(R.string.Poor_connection);
                        showErrorMessage(text);
                    }
                } else {
                    showErrorMessage(null);
                }
            }
        }
    }

    private void releaseCallUi() {
        // Called on every end path before finish. It dismisses dialogs, locks, tones and the
        // notification, then resets state and session.
        MtcMedia.Mtc_MediaSetMicMute(false);

        if (routeDialog != null) {
            if (routeDialog.isShowing())
                routeDialog.dismiss();
            routeDialog = null;
        }

        if (pendingDialog != null) {
            if (pendingDialog.isShowing())
                pendingDialog.dismiss();
            pendingDialog = null;
        }

        if (audioErrorDialog != null) {
            if (audioErrorDialog.isShowing())
                audioErrorDialog.dismiss();
            audioErrorDialog = null;
        }

        if (interruptDialog != null) {
            interruptDialog.dismiss();
            interruptDialog = null;
        }

        if (statisticView != null) {
            if (statisticView.isDisplayed()) {
                statisticView.hide();
            }
        }

        ProximityLock.releaseProximityLock();
        stopTone();
        cancelNotification();

        // The base layer is shown again except from STATE_NULL or STATE_ENDED_CALL.
        if (callState != STATE_NULL
                && callState != STATE_ENDED_CALL) {
            layerManager.showLayer(callView);
        }

        // IDLE is set before releaseAudio so an async restart stops trying. onCallReleased
        // receives the old session before it is invalidated.
        setCallState(STATE_IDLE);
        onCallReleased(sessionId);
        setSessionId((int) MtcConstants.INVALIDID);

        releaseAudio();

        if (handler.hasMessages(MSG_CHECK_NETWORK_QUALITY)) {
            handler.removeMessages(MSG_CHECK_NETWORK_QUALITY);
        }

        handler.removeMessages(MSG_RING_TIMES);
        handler.removeMessages(MSG_RING_TIMER);

        callView.onDestroy();
        callView.onBackground();

        // Asks PaymentRecorder for the credit with no callback once the call is over.
        PaymentRecorder.getCredit(null);
    }

    private void requestAudioFocus() {
        // Only a connected call takes voice-call focus here. startAudio takes it during setup.
        if (isCallConnected())
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN);
    }

    private String getCallType() {
        return isVideoCall() ? "video" : "voice";
    }

    protected void setImmersiveUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Hides the status and navigation bars while the controls are hidden. Immersive mode
            // is added where available.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Immersive Mode
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }

            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    private void setLayoutFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // lay the content out behind the transparent system bars
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    private void bringToFront() {
        Intent intent = new Intent(getApplicationContext(), CallActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra makes handleIntent ignore this intent, so bringing the screen forward never
        // places a call.
        intent.putExtra("extra_bring_to_front", true);
        getApplicationContext().startActivity(intent);
    }

    private void openCallEnded() {
        // Opens the call-ended screen only if a uri was ever dialled.
        if (!TextUtils.isEmpty(currentUri)) {
            CallEndedActivity.start(this, currentUri);
        }
    }

    private void refreshRemoteConfig() {
        RemoteConfig.getInstance().fetchRemoteConfig();
    }

    private static String getDeviceInfo() {
        // Brand, model and release are joined with no separators, for log uploads.
        return Build.BRAND + Build.MODEL + Build.VERSION.RELEASE;
    }

    private static void log(String msg) {
        DebugLog.logInfo(TAG, msg);
    }

    private static int getAudioMode() {
        // Mode requested by startAudio and re-applied on route change notifications.
        return AudioManager.MODE_IN_COMMUNICATION;
    }

    private static String getStreamName() {
        return "STREAM_VOICE_CALL";
    }

    private static String getVoiceSource() {
        return "VOICE_COMMUNICATION";
    }

    /**
     * Page and several call callbacks need no handling on this screen.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onCallMediaChanged(int dwSessId, boolean enabled) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCallRttChanged(int dwSessId, int dwRtt) {
    }

    @Override
    public void onCallIncoming(int dwSessId) {
    }

    /**
     * releaseCallUi calls this with the session being released, and it does nothing here.
     */
    @Override
    public void onCallReleased(int dwSessId) {
    }

    @Override
    public void onCallUpdated(int dwSessId) {
    }

}
