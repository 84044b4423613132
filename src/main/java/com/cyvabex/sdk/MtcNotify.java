/*
 * Routes notifications that carry a name, a cookie and an info string. Call and video events go to
 * AccountHelper, and diagnostic requests go to LogUploader. Any other notification goes to the
 * callback registered under its cookie. When the cookie is not positive, it goes out instead as a
 * local broadcast whose action is the notification name. Callbacks are kept in a static sparse
 * array keyed by the integer cookies that addCallback hands out, so registration and delivery
 * share this process-wide state.
 */
package com.cyvabex.sdk;

import android.content.Intent;
import android.util.SparseArray;

public class MtcNotify {
    public static final String INFO = "info";


    static android.support.v4.content.LocalBroadcastManager sBroadcastManager;
    /**
     * Last cookie handed out. It starts at 0, so the first cookie is 1.
     */
    static int sCookieKey;
    static SparseArray<NotifyCallback> sCallbacks = new SparseArray<NotifyCallback>();

    public interface NotifyCallback {
        void mtcNotified(String nfyName, int nfyCookie, String info);
    }

    public static int addCallback(NotifyCallback callback) {
        int key = getAvailableCookie();
        sCallbacks.append(key , callback);
        return key;
    }

    /**
     * The entry is removed only when the given callback is the one stored under the key. If the
     * key was the last one issued, the counter steps back: with cookies 1 and 2 issued, removing 2
     * makes the next addCallback return 2 again, while removing 1 leaves the counter at 2, so the
     * next cookie is 3.
     */
    public static void removeCallback(long id, NotifyCallback nc) {
        int key = (int) id;
        if (nc.equals(getCallback(key))){
            sCallbacks.remove(key);
        }
        if(sCookieKey == key) {
            sCookieKey--;
        }

    }

    /**
     * Steps past every key whose slot still holds a callback, so a live registration is not
     * overwritten.
     */
    static int getAvailableCookie() {
        do {
            sCookieKey++;
        } while (sCallbacks.get(sCookieKey) != null);
        return sCookieKey;
    }

    static NotifyCallback getCallback(int key) {
        return sCallbacks.get(key);
    }

    /**
     * Returns 0 in every case except a diagnostic request, whose result comes from LogUploader.
     */
    @SuppressWarnings("unused")
    private static int notified(String nfyName, int nfyCookie, String info) {
        DebugLog.logInfo("MtcNotify", nfyName + nfyCookie + info);

        if ("MtcCallIncomingNotification".equals(nfyName)) {
            // A partial wake lock is taken before the incoming call is passed on.
            PartialWakeLock.acquire(180000L);
            AccountHelper.onCallIncoming(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallOutgoingNotification".equals(nfyName)) {
            AccountHelper.onCallOutgoing(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallAlertedNotification".equals(nfyName)) {
            AccountHelper.onCallAlerted(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallConnectingNotification".equals(nfyName)) {
            AccountHelper.onCallConnecting(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallTalkingNotification".equals(nfyName)) {
            AccountHelper.onCallTalking(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallTermedNotification".equals(nfyName)) {
            AccountHelper.onCallTermed(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallDidTermNotification".equals(nfyName)) {
            AccountHelper.onCallDidTerm(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallNetworkStatusChangedNotification".equals(nfyName)) {
            AccountHelper.onCallNetworkStatusChanged(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallInfoReceivedNotification".equals(nfyName)) {
            AccountHelper.onCallInfoReceived(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallVideoReceiveStatusChangedNotification".equals(nfyName)) {
            AccountHelper.onCallVideoReceiveStatusChanged(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallVideoSendAdviceChangedNotification".equals(nfyName)) {
            AccountHelper.onCallVideoSendAdviceChanged(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallStreamDataReceivedNotification".equals(nfyName)) {
            AccountHelper.onCallStreamDataReceived(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallStreamFileReceivedNotification".equals(nfyName)) {
            AccountHelper.onCallStreamFileReceived(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallAddVideoRequestNotification".equals(nfyName)) {
            AccountHelper.onCallAddVideoRequest(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallAddVideoOkNotification".equals(nfyName)) {
            AccountHelper.onCallAddVideoOk(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallAddVideoFaieldNotification".equals(nfyName)) {
            AccountHelper.onCallVideoStopped(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcCallRmvVideoOkNotification".equals(nfyName)) {
            AccountHelper.onCallVideoStopped(nfyName, nfyCookie, info);
            return 0;
        }
        else if ("MtcDiagRequestReceivedNotification".equals(nfyName)) {
            return LogUploader.onDiagRequestReceived(nfyName, nfyCookie, info);
        }

        // deliver to a registered callback, or broadcast locally
        if (nfyCookie > 0) {
            final NotifyCallback callback = getCallback(nfyCookie);
            if (callback != null) {
                callback.mtcNotified(nfyName, nfyCookie, info);
            }
        } else {
            Intent intent = new Intent(nfyName);
            intent.putExtra(INFO, info);
            // Created lazily on first use from MtcDelegate's application context.
            if (sBroadcastManager == null){
                sBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(MtcDelegate.appContext);
            }
            sBroadcastManager.sendBroadcast(intent);
        }
        return 0;
    }
}
