/*
 * Loads and shows a Facebook interstitial ad for the "wheel" placement. load checks the remote
 * Facebook switch, creates the InterstitialAd if there is none, attaches the cached listener and
 * starts a request. The listener reports load success or failure to the AdLoader base class and to
 * AdEvents. show displays the ad. On dismissal the ad is destroyed and cleared, and the time it
 * stayed on screen decides which notifications are sent. The interstitialAd and shownAt fields are
 * shared by load, show and the listener callbacks.
 */
package com.cyvabex.ads.interstitial;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.cyvabex.ads.AdLoader;
import com.cyvabex.analytics.AdEvents;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.DebugLog;

import org.greenrobot.eventbus.EventBus;

import global.juscall.android.main.Models;
import global.juscall.android.util.RemoteConfig;

public class FacebookInterstitialAdLoader extends AdLoader {

    private final Context context;
    private String placementId;
    private InterstitialAd interstitialAd;
    private InterstitialAdListener adListener;
    private long shownAt;

    public FacebookInterstitialAdLoader(Context context) {
        this.context = context;
        // The placement id comes from a string resource. A later setPlacementId is only used by
        // analytics and by the next InterstitialAd created after the current one is cleared.
        placementId = this.context.getString(R.string.facebook_interstitial_placement_id);
    }

    public void setPlacementId(String placementId){
        this.placementId = placementId;
    }

    public void load(Listener listener) {
        log("load");
        setListener(listener);
        // When the remote switch is off, no request is made and the loader is marked failed at
        // once.
        if (RemoteConfig.getInstance().isFacebookAdShown()){
            startLoading();
            // The ad object is reused across loads until a dismissal clears it. The listener is
            // reattached on every load because the no-argument load detaches it.
            if (interstitialAd == null){
                interstitialAd = new InterstitialAd(context, placementId);
            }
            interstitialAd.setAdListener(getAdListener());
            interstitialAd.loadAd();
            AdEvents.logAdLoad("facebook", "wheel", placementId);
        } else {
            markFailed();
        }
    }

    @Override
    public void load(){
        // Only detaches the SDK callbacks. The ad object is neither destroyed nor cleared, so the
        // one-argument load can reattach the listener to it.
        if (interstitialAd != null){
            interstitialAd.setAdListener(null);
        }
    }

    @Override
    public boolean isLoaded() {
        // All three must hold: an ad object exists, the SDK reports it loaded, and the base class
        // also reports loaded.
        return interstitialAd != null && interstitialAd.isAdLoaded() && super.isLoaded();
    }

    public boolean show(){
        // An exception thrown during show is swallowed and returned as false. markStopped runs
        // only when the SDK's show returns true.
        try {
            if (interstitialAd != null && interstitialAd.show()) {
                markStopped();
                log("show ok");
                return true;
            }else{
                log("show failed");
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lazily builds one listener and caches it in adListener for every later load.
     */
    private InterstitialAdListener getAdListener(){
        if (adListener != null){
            return adListener;
        }

        adListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                FacebookInterstitialAdLoader.log("onError: code " + adError.getErrorCode() + " message " + adError.getErrorMessage());
                markFailed();
                AdEvents.logAdLoadFail("facebook", "wheel", placementId, adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                FacebookInterstitialAdLoader.log("onAdLoaded");
                markLoaded();
                AdEvents.logAdLoadOk("facebook", "wheel", placementId);
            }

            @Override
            public void onAdClicked(Ad ad) {
                FacebookInterstitialAdLoader.log("onAdClicked");
                AdEvents.logAdClick("facebook", "wheel", placementId);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                FacebookInterstitialAdLoader.log("onLoggingImpression");
                AdEvents.logAdImpression("facebook", "wheel", placementId);
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                FacebookInterstitialAdLoader.log("onInterstitialDisplayed");
                // This timestamp is the start point for the duration checks in
                // onInterstitialDismissed. It is written nowhere else, so before the first display
                // it stays 0.
                shownAt = System.currentTimeMillis();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                FacebookInterstitialAdLoader.log("onInterstitialDismissed");
                // The dismissed ad is destroyed and cleared, so the next load builds a new
                // InterstitialAd with the current placementId.
                if (interstitialAd != null) {
                    interstitialAd.setAdListener(null);
                    interstitialAd.destroy();
                    interstitialAd = null;
                }

                EventBus.getDefault().post(new Models.InterstitialAdClosedEvent());

                reset();
                // How long the ad stayed on screen decides which notifications are sent.
                if (shownAt > 0 && (System.currentTimeMillis() - shownAt) >= 1100){
                    notifyClicked();
                }
                if (shownAt > 0 && (System.currentTimeMillis() - shownAt) >= 1500){
                    notifyImpression();
                }
            }
        };
        return adListener;
    }

    private static void log(String message) {
        DebugLog.logInfo("FacebookInterstitialAdLoader", message);
    }
}
