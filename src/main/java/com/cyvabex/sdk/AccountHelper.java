package com.cyvabex.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.cyvabex.call.CallAttemptLimiter;
import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.res.R;

import global.juscall.android.call.CallActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account and call facade. It hands the SDK's call notifications, which MtcNotify passes in, to
 * the call screen as CallListener callbacks and to the call log as SDKListener callbacks, and it
 * opens the call screen, which places the call itself.
 */
public class AccountHelper {

    /**
     * Call log events, under the call log's names: onCallStarted is an incoming call, onCallEnded
     * an outgoing call being placed, onCallIdAssigned the call starting to talk, and
     * onCallStateChanged its end with the SDK status code.
     */
    public interface SDKListener {
        void onCallStarted(int sessionId, String peerUri);
        void onCallEnded(int sessionId);
        void onCallIdAssigned(int sessionId);
        void onCallStateChanged(int sessionId, int reason);
    }

    /**
     * The call screen's callbacks: one for each call notification, and the requests this class
     * makes of the screen.
     */
    public interface CallListener {
        void onCallIncoming(int sessionId);
        void onCallOutgoing(int sessionId);
        void onCallAlerted(int sessionId, int alertType);
        void onCallConnecting(int sessionId);
        void onCallTalking(int sessionId);
        void onCallTermed(int sessionId, int statusCode, String reason);
        void onCallReleased(int sessionId);
        void onNetworkQuality(int sessionId, boolean isInQ, boolean isStopped, int level);
        void onCallInfo(int sessionId, String info);
        void onCallData(int sessionId, String type, String data);
        void onCallFile(int sessionId, String fileName, String filePath);
        void onCallMediaChanged(int sessionId, boolean enabled);
        void onCallUpdated(int sessionId);
        void onCallRttChanged(int sessionId, int rtt);
        boolean hasActiveCall();
        void onCallEndRequested();
    }

    private static Context appContext;
    private static boolean accountEnabled;
    private static CallListener callListener;
    private static ArrayList<SDKListener> sdkListeners = new ArrayList<SDKListener>();

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Ends the call in progress, for an account the server no longer lets in.
     */
    public static void endActiveCall() {
        if (callListener != null && callListener.hasActiveCall()) {
            callListener.onCallEndRequested();
        }
    }

    /**
     * Disabled until the application enables the account.
     */
    public static boolean isDisabled() {
        return !accountEnabled;
    }

    public static void setAccountEnabled(boolean enabled) {
        accountEnabled = enabled;
    }

    public static void setListener(CallListener listener) {
        callListener = listener;
    }

    public static CallListener getListener() {
        return callListener;
    }

    public static void addListener(SDKListener listener) {
        if (!sdkListeners.contains(listener)) {
            sdkListeners.add(listener);
        }
    }

    public static void removeListener(SDKListener listener) {
        sdkListeners.remove(listener);
    }

    /**
     * Opens the call screen, which places the call to uri, and records the attempt for
     * CallAttemptLimiter. A call screen already open gets the call through onNewIntent.
     */
    public static void openCallUi(Context context, String uri, String name, boolean video, String from) {
        CallAttemptLimiter.recordAttempt(context);
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("uri", uri);
        intent.putExtra("name", name);
        intent.putExtra("video", video);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    /**
     * Opens the phone's dialer on the number that the verification call goes to.
     */
    public static void callNumber(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * Passes the call screen's reading of how a call ended to the call log. The screen hears of a
     * termination before the call log does, so this code is the one the log keeps.
     */
    public static void reportCallEnd(int sessionId, int statusCode) {
        for (SDKListener listener : sdkListeners) {
            listener.onCallStateChanged(sessionId, statusCode);
        }
    }

    /**
     * callState is the call screen's state: 5 ringing, 6 connecting, 7 and above connected, and
     * calling before that.
     */
    public static String getNotificationText(Context context, int callState, boolean video, boolean incoming) {
        int textId = callState >= 7 ? R.string.Talking
                : callState == 6 ? R.string.Connecting
                : callState == 5 ? R.string.Ringing
                : R.string.Calling;
        return context.getString(textId);
    }

    /**
     * True while the phone itself has a call ringing or under way.
     */
    public static boolean isRegularCallActive() {
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static void onCallIncoming(String name, int cookie, String info) {
        int sessionId = parse(info).optInt("MtcCallIdKey");
        for (SDKListener listener : sdkListeners) {
            listener.onCallStarted(sessionId, MtcCall.Mtc_CallGetPeerUri(sessionId));
        }
        if (callListener != null) {
            callListener.onCallIncoming(sessionId);
        }
    }

    public static void onCallOutgoing(String name, int cookie, String info) {
        int sessionId = parse(info).optInt("MtcCallIdKey");
        for (SDKListener listener : sdkListeners) {
            listener.onCallEnded(sessionId);
        }
        if (callListener != null) {
            callListener.onCallOutgoing(sessionId);
        }
    }

    public static void onCallAlerted(String name, int cookie, String info) {
        JSONObject json = parse(info);
        if (callListener != null) {
            callListener.onCallAlerted(json.optInt("MtcCallIdKey"), json.optInt("MtcCallAlertTypeKey"));
        }
    }

    public static void onCallConnecting(String name, int cookie, String info) {
        if (callListener != null) {
            callListener.onCallConnecting(parse(info).optInt("MtcCallIdKey"));
        }
    }

    public static void onCallTalking(String name, int cookie, String info) {
        int sessionId = parse(info).optInt("MtcCallIdKey");
        for (SDKListener listener : sdkListeners) {
            listener.onCallIdAssigned(sessionId);
        }
        if (callListener != null) {
            callListener.onCallTalking(sessionId);
        }
    }

    public static void onCallTermed(String name, int cookie, String info) {
        JSONObject json = parse(info);
        int sessionId = json.optInt("MtcCallIdKey");
        int statusCode = json.optInt("MtcCallStatusCodeKey");
        if (callListener != null) {
            callListener.onCallTermed(sessionId, statusCode, json.optString("MtcCallReasonKey"));
        }
        reportCallEnd(sessionId, statusCode);
    }

    /**
     * The call log ends the call here too; it ignores a second end of the same call.
     */
    public static void onCallDidTerm(String name, int cookie, String info) {
        JSONObject json = parse(info);
        int sessionId = json.optInt("MtcCallIdKey");
        reportCallEnd(sessionId, json.optInt("MtcCallStatusCodeKey"));
        if (callListener != null) {
            callListener.onCallReleased(sessionId);
        }
    }

    public static void onCallNetworkStatusChanged(String name, int cookie, String info) {
        JSONObject json = parse(info);
        if (callListener != null) {
            callListener.onNetworkQuality(json.optInt("MtcCallIdKey"), json.optBoolean("MtcCallIsInKey"),
                    json.optBoolean("MtcCallIsStoppedKey"), json.optInt("MtcCallNetStaKey"));
        }
    }

    public static void onCallInfoReceived(String name, int cookie, String info) {
        JSONObject json = parse(info);
        if (callListener != null) {
            callListener.onCallInfo(json.optInt("MtcCallIdKey"), json.optString("MtcCallInfoKey"));
        }
    }

    public static void onCallVideoReceiveStatusChanged(String name, int cookie, String info) {
        onCallMediaChanged(info);
    }

    public static void onCallVideoSendAdviceChanged(String name, int cookie, String info) {
        onCallMediaChanged(info);
    }

    public static void onCallStreamDataReceived(String name, int cookie, String info) {
        JSONObject json = parse(info);
        if (callListener != null) {
            callListener.onCallData(json.optInt("MtcCallIdKey"), json.optString("MtcCallStreamTypeKey"),
                    json.optString("MtcCallStreamDataKey"));
        }
    }

    public static void onCallStreamFileReceived(String name, int cookie, String info) {
        JSONObject json = parse(info);
        if (callListener != null) {
            callListener.onCallFile(json.optInt("MtcCallIdKey"), json.optString("MtcCallFileNameKey"),
                    json.optString("MtcCallFilePathKey"));
        }
    }

    public static void onCallAddVideoRequest(String name, int cookie, String info) {
        onCallUpdated(info);
    }

    public static void onCallAddVideoOk(String name, int cookie, String info) {
        onCallUpdated(info);
    }

    public static void onCallVideoStopped(String name, int cookie, String info) {
        onCallUpdated(info);
    }

    private static void onCallMediaChanged(String info) {
        int sessionId = parse(info).optInt("MtcCallIdKey");
        if (callListener != null) {
            callListener.onCallMediaChanged(sessionId, MtcCall.Mtc_CallHasVideo(sessionId));
        }
    }

    private static void onCallUpdated(String info) {
        if (callListener != null) {
            callListener.onCallUpdated(parse(info).optInt("MtcCallIdKey"));
        }
    }

    /**
     * Info that is not JSON reads as empty, so every key takes its default.
     */
    private static JSONObject parse(String info) {
        try {
            return new JSONObject(info);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
