/*
 * Loads a Facebook NativeAd for the "banner" placement for BannerAdController to render. load
 * either reuses an ad that is already loaded, calls startLoading again while a request is in
 * flight, or creates a new NativeAd whose listener reports to the base class and to AdEvents.
 * getNativeAd exposes the current ad, and destroy detaches and destroys it and clears the field.
 */
package com.cyvabex.ads.natve;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.cyvabex.ads.AdLoader;
import com.cyvabex.analytics.AdEvents;
import com.cyvabex.sdk.DebugLog;

import global.juscall.android.util.RemoteConfig;

public class FacebookNativeAdLoader extends AdLoader {

    private final Context context;
    private final String placementId;
    private NativeAd nativeAd;

    public FacebookNativeAdLoader(Context context, String placementId) {
        // Keeps the application context, so the loader does not hold on to the caller's context.
        this.context = context.getApplicationContext();
        this.placementId = placementId;
    }

    public void destroy(){
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    public void load(Listener listener) {
        log("load");
        setListener(listener);

        if (RemoteConfig.getInstance().isFacebookAdShown()) {
            // There are three cases. Already loaded: markLoaded again with no request. Loading:
            // startLoading again with no second request. Otherwise: start a new request.
            if (isLoaded()) {
                markLoaded();
            } else if (isLoading()) {
                startLoading();
            } else {
                startLoading();

                nativeAd = new NativeAd(context, placementId);
                nativeAd.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        markFailed();
                        AdEvents.logAdLoadFail("facebook", "banner", placementId, adError.getErrorCode());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        markLoaded();
                        AdEvents.logAdLoadOk("facebook", "banner", placementId);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        AdEvents.logAdClick("facebook", "banner", placementId);
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        AdEvents.logAdImpression("facebook", "banner", placementId);
                    }
                });

                nativeAd.loadAd();
                AdEvents.logAdLoad("facebook", "banner", placementId);
            }
        } else {
            markFailed();
        }
    }

    @Override
    public void load() {
        // Detaches callbacks but keeps the ad, so getNativeAd still returns it.
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
        }
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public boolean isLoaded() {
        // The ad must exist, report itself loaded to the SDK, and match the base class's loaded
        // state.
        return nativeAd != null && nativeAd.isAdLoaded() && super.isLoaded();
    }

    private static void log(String message) {
        DebugLog.logInfo("FacebookNativeAdLoader", message);
    }

}
