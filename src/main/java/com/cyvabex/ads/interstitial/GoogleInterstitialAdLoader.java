/*
 * Google Mobile Ads counterpart of the Facebook interstitial loader, with the same load, show and
 * close flow. The constructor initializes MobileAds with the app id before any request. Loading is
 * gated by RemoteConfig.isActive rather than the Facebook switch. On close the ad object is
 * cleared without being destroyed, and an open is logged to analytics as a click.
 */
package com.cyvabex.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.cyvabex.ads.AdLoader;
import com.cyvabex.analytics.AdEvents;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.DebugLog;

import org.greenrobot.eventbus.EventBus;

import global.juscall.android.main.Models;
import global.juscall.android.util.RemoteConfig;

public class GoogleInterstitialAdLoader extends AdLoader {

    private final Context context;
    private String placementId;
    private InterstitialAd interstitialAd;
    private AdListener adListener;
    private long shownAt;

    public GoogleInterstitialAdLoader(Context context) {
        this.context = context;
        placementId = this.context.getString(R.string.google_interstitial_placement_id);
        // This runs on every construction, so each new loader repeats the SDK initialization
        // before its first request.
        MobileAds.initialize(context, context.getString(R.string.google_admob_app_id));
    }

    public void setPlacementId(String placementId){
        this.placementId = placementId;
    }

    public void load(Listener listener) {
        log("load");
        setListener(listener);
        if (RemoteConfig.getInstance().isActive()) {
            startLoading();
            // The ad unit id is fixed when the object is created. A new placement id takes effect
            // only after onAdClosed clears the ad.
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(placementId);
            }

            interstitialAd.setAdListener(getAdListener());
            interstitialAd.loadAd(new AdRequest.Builder().build());
            AdEvents.logAdLoad("google", "wheel", placementId);
        } else {
            markFailed();
        }
    }

    @Override
    public void load(){
        // Detaches callbacks but keeps the ad object for reuse by the next one-argument load.
        if (interstitialAd != null){
            interstitialAd.setAdListener(null);
        }
    }

    @Override
    public boolean isLoaded() {
        // Requires an ad object, the SDK's own loaded flag and the base class's loaded state.
        return interstitialAd != null && interstitialAd.isLoaded() && super.isLoaded();
    }

    public boolean show(){
        log("show");
        // The SDK's show returns no result, so true means only that show was called on a loaded
        // ad.
        if (interstitialAd != null && isLoaded()) {
            interstitialAd.show();
            markStopped();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Lazily builds one listener and caches it in adListener.
     */
    private AdListener getAdListener(){
         if (adListener != null){
             return adListener;
         }
         adListener =  new AdListener() {
            @Override
            public void onAdClosed() {
                GoogleInterstitialAdLoader.log("onAdClosed");
                // Clearing the reference makes the next load create and configure a fresh
                // InterstitialAd.
                if (interstitialAd != null){
                    interstitialAd.setAdListener(null);
                    interstitialAd = null;
                }

                EventBus.getDefault().post(new Models.InterstitialAdClosedEvent());
                reset();
                // How long the ad stayed on screen decides which notifications are sent.
                if (shownAt > 0 && (System.currentTimeMillis() - shownAt) >= 1100) {
                    GoogleInterstitialAdLoader.log("notifyCloseForLucky mAdLoadListener:" + listener);
                    notifyClicked();
                }

                if (shownAt > 0 && (System.currentTimeMillis() - shownAt) >= 1500) {
                    notifyImpression();
                }
            }

            @Override
            public void onAdLoaded() {
                GoogleInterstitialAdLoader.log("onAdLoaded");
                markLoaded();
                AdEvents.logAdLoadOk("google", "wheel", placementId);
            }

            @Override
            public void onAdOpened() {
                GoogleInterstitialAdLoader.log("onAdOpened");
                // Opening both starts the on-screen timer and is recorded in analytics as a click.
                shownAt = System.currentTimeMillis();
                AdEvents.logAdClick("google", "wheel", placementId);
            }

            @Override
            public void onAdFailedToLoad(int reason) {
                GoogleInterstitialAdLoader.log("onAdFailedToLoad: reason=" + reason);
                markFailed();
                AdEvents.logAdLoadFail("google", "wheel", placementId, reason);
            }

            @Override
            public void onAdLeftApplication() {
                GoogleInterstitialAdLoader.log("onAdLeftApplication");
            }

            @Override
            public void onAdImpression() {
                GoogleInterstitialAdLoader.log("onAdImpression");
                AdEvents.logAdImpression("google", "wheel", placementId);
            }
        };
         return adListener;
    }
    private static void log(String message) {
        DebugLog.logInfo("GoogleInterstitialAdLoader", message);
    }
}
