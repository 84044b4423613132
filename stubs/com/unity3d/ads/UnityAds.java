/*
 * Stand-in for Unity Ads 2.x (com.unity3d.ads.UnityAds); not the real library. Initialising makes
 * the SDK's default placements ready (reported on the main looper); showing one reports start, then
 * completed, and the placement is ready again for the next show.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    /** The placements a new Unity Ads game comes with. */
    private static final String[] DEFAULT_PLACEMENTS = {"video", "rewardedVideo"};
    static final long VIDEO_MILLIS = 2000;

    private static final Set<String> ready = new HashSet<>();
    private static IUnityAdsListener listener;
    private static boolean initialized;
    private static boolean debugMode;

    private UnityAds() {
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.listener = listener;
        initialized = true;
        for (String placementId : DEFAULT_PLACEMENTS) {
            mainHandler().post(() -> markReady(placementId));
        }
    }

    public static void setDebugMode(boolean debugMode) {
        UnityAds.debugMode = debugMode;
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (!ready.remove(placementId)) {
            if (listener != null) listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
            return;
        }
        if (debugMode) Log.d("UnityAds", "show " + placementId);
        if (listener != null) listener.onUnityAdsStart(placementId);
        mainHandler().postDelayed(() -> {
            if (listener != null) listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            markReady(placementId);
        }, VIDEO_MILLIS);
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private static void markReady(String placementId) {
        ready.add(placementId);
        if (listener != null) listener.onUnityAdsReady(placementId);
    }
}
