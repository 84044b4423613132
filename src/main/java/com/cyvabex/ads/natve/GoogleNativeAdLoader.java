/*
 * Loads a Google native content ad for the "banner" placement through the SDK's own AdLoader
 * builder. It follows the Facebook native loader's three cases: already loaded, already loading,
 * or start a new request. The received NativeContentAd is stored only by the content-ad callback.
 * The attached AdListener records failure, opens, loads and impressions in analytics.
 */
package com.cyvabex.ads.natve;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.cyvabex.ads.AdLoader;
import com.cyvabex.analytics.AdEvents;
import com.cyvabex.sdk.DebugLog;

import global.juscall.android.util.RemoteConfig;

public class GoogleNativeAdLoader extends AdLoader {

    private final Context context;
    private final String placementId;
    private NativeContentAd nativeAd;

    public GoogleNativeAdLoader(Context context, String placementId) {
        this.context = context.getApplicationContext();
        this.placementId = placementId;
    }

    @Override
    public void load() {
    }

    public void load(Listener listener) {
        log("load");
        setListener(listener);

        if (RemoteConfig.getInstance().isActive()) {
            if (isLoaded()) {
                markLoaded();
            } else if (isLoading()) {
                startLoading();
            } else {
                startLoading();

                // The Google builder class is fully qualified because its simple name clashes with
                // the base class com.cyvabex.ads.AdLoader.
                com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(context, placementId);
                com.google.android.gms.ads.AdLoader adLoader = builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        // The ad is stored before markLoaded is called, so getNativeAd already
                        // returns it at that point.
                        nativeAd = ad;
                        markLoaded();
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        markFailed();
                        AdEvents.logAdLoadFail("google", "banner", placementId, errorCode);
                    }

                    @Override
                    public void onAdOpened() {
                        AdEvents.logAdClick("google", "banner", placementId);
                    }

                    // This callback only logs analytics. The loaded state comes from
                    // onContentAdLoaded.
                    @Override
                    public void onAdLoaded() {
                        AdEvents.logAdLoadOk("google", "banner", placementId);
                    }

                    @Override
                    public void onAdImpression() {
                        AdEvents.logAdImpression("google", "banner", placementId);
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

                adLoader.loadAd(new AdRequest.Builder().build());
                AdEvents.logAdLoad("google", "banner", placementId);
            }
        } else {
            markFailed();
        }
    }

    @Override
    public boolean isLoaded() {
        // No SDK-side check is made here: a stored ad plus the base class state counts as loaded.
        return nativeAd != null && super.isLoaded();
    }

    public void destroy(){

    }

    public NativeContentAd getNativeAd() {
        return this.nativeAd;
    }

    private static void log(String message) {
        DebugLog.logInfo("GoogleNativeAdLoader", message);
    }

}
