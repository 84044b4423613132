/*
 * Wraps the Unity Ads SDK behind one shared instance: it initializes the SDK once, shows the
 * "rewardedVideo" placement when the SDK reports it ready, and forwards each SDK callback to a
 * single optional UnityAdsListener. Every step and callback is also logged as an analytics event
 * under "unityAds" with an {"info", step} pair. showRewardedVideo depends on initialize having
 * run, since until then no placement becomes ready and the call only logs.
 */
package com.cyvabex.widget;

import android.app.Activity;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.res.R;
import com.cyvabex.sdk.DebugLog;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import global.juscall.android.util.CreditsStore;

import java.lang.ref.WeakReference;

public class UnityAdsManager {

    private static UnityAdsManager instance;
    private UnityAdsListener listener;

    public interface UnityAdsListener {
        void onReady(String placementId);
        void onStart(String placementId);
        void onFinish(String placementId, UnityAds.FinishState result);
        void onError(UnityAds.UnityAdsError error, String message);
    }

    /**
     * Lazily creates the instance; the second check inside the lock keeps racing threads from
     * making two.
     */
    static public UnityAdsManager getInstance() {
        if (instance == null) {
            synchronized (UnityAdsManager.class) {
                if (instance == null) {
                    instance = new UnityAdsManager();
                }
            }
        }
        return instance;
    }

    public void setListener(UnityAdsListener listener) {
        this.listener = listener;
    }

    public void initialize(Activity activity) {
        log("initialize");
        // Returns before logging the init event or touching the SDK when the device cannot run it.
        if (!UnityAds.isSupported()) {
            log("Unity Ads not supported because api < 16");
            return;
        }
        // Logged on every call, even when the SDK is already initialized.
        EventLogger.logEvent("unityAds", new String[]{"info", "init"});
        if (!UnityAds.isInitialized()) {
            // The string resource is passed as the SDK's game ID, and the callback holds this
            // manager weakly. The watch-video status 1 below is set only on this first
            // initialization.
            UnityAds.initialize(activity, activity.getString(R.string.unity_ad_rewarded_video), new UnityAdsCallback(this));
            UnityAds.setDebugMode(DebugLog.debugEnabled);
            CreditsStore.setWatchVideoStatus(activity, 1);
        }
    }

    public void showRewardedVideo(Activity activity) {
        // When the placement is not ready, nothing is shown and the caller gets no callback;
        // onReady tells the listener when a retry can succeed.
        if (UnityAds.isReady("rewardedVideo")) {
            EventLogger.logEvent("unityAds", new String[]{"info", "show"});
            log("showAds ok");
            UnityAds.show(activity, "rewardedVideo");
        } else {
            log("showAds not ready");
        }
    }

    private void notifyReady(String placementId) {
        // Without a listener, the event is dropped.
        if (listener != null) {
            listener.onReady(placementId);
        }
    }

    private void notifyStart(String placementId) {
        if (listener != null) {
            listener.onStart(placementId);
        }
    }

    private void notifyFinish(String placementId, UnityAds.FinishState result) {
        if (listener != null) {
            listener.onFinish(placementId, result);
        }
    }

    private void notifyError(UnityAds.UnityAdsError error, String message) {
        if (listener != null) {
            listener.onError(error, message);
        }
    }

    private static void log(String msg) {
        DebugLog.logInfo("UnityAdsManager", msg);
    }

    public class UnityAdsCallback implements IUnityAdsListener {
        /**
         * Callbacks skip forwarding once the manager has been garbage collected, but still log
         * their analytics event.
         */
        private WeakReference<UnityAdsManager> manager;
        public UnityAdsCallback(UnityAdsManager aManager) {
            manager = new WeakReference<>(aManager);
        }

        @Override
        public void onUnityAdsReady(String s) {
            EventLogger.logEvent("unityAds", new String[]{"info", "ready"});
            log("sdk onUnityAdsReady placementId: " + s);
            UnityAdsManager theManager = manager.get();
            if (theManager != null) {
                theManager.notifyReady(s);
            }
        }

        @Override
        public void onUnityAdsStart(String s) {
            EventLogger.logEvent("unityAds", new String[]{"info", "start"});
            log("sdk onUnityAdsStart placementId: " + s);
            UnityAdsManager theManager = manager.get();
            if (theManager != null) {
                theManager.notifyStart(s);
            }
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            EventLogger.logEvent("unityAds", new String[]{"info", "finish"});
            log("sdk onUnityAdsFinish placementId: " +s + "finishState:" + finishState);
            UnityAdsManager theManager = manager.get();
            if (theManager != null) {
                theManager.notifyFinish(s, finishState);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            // Unlike the other callbacks, errors are not written to the debug log.
            EventLogger.logEvent("unityAds", new String[]{"info", "error"});
            UnityAdsManager theManager = manager.get();
            if (theManager != null) {
                theManager.notifyError(unityAdsError, s);
            }
        }
    }
}
