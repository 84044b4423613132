/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.InterstitialAd); not the real library.
 * With no ad server here, a load reports loaded on the main looper; shown, the ad reports opened and
 * an impression, and is closed a short while later.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    static final long DISPLAY_MILLIS = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        handler.post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final AdListener shown = listener;
        if (shown != null) {
            shown.onAdOpened();
            shown.onAdImpression();
            handler.postDelayed(shown::onAdClosed, DISPLAY_MILLIS);
        }
    }
}
