/*
 * Drives two interstitial sources from a single shared object, a Facebook one as primary and a
 * Google one as secondary. Placement ids, loads and listener removal go to both sources. isLoaded
 * and isLoading are true when either source is, and show tries the primary first.
 */
package com.cyvabex.ads;

import android.content.Context;

import com.cyvabex.ads.interstitial.FacebookInterstitialAdLoader;
import com.cyvabex.ads.interstitial.GoogleInterstitialAdLoader;

public class AdManager extends AdLoader {
    private static AdManager instance;

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the shared instance does not hold on to an
            // activity.
            instance = new AdManager(context.getApplicationContext());
        }

        return instance;
    }

    private AdManager(Context context) {
        primarySource = new FacebookInterstitialAdLoader(context.getApplicationContext());
        secondarySource = new GoogleInterstitialAdLoader(context.getApplicationContext());
    }

    private FacebookInterstitialAdLoader primarySource;
    private GoogleInterstitialAdLoader secondarySource;

    public AdManager setPlacementId(String placementId) {
        primarySource.setPlacementId(placementId);
        secondarySource.setPlacementId(placementId);

        return this;
    }

    public void load(Listener listener) {
        secondarySource.load(listener);
        // Both sources start loading together; the secondary is started first.
        primarySource.load(listener);
    }

    /**
     * Drops listener from both sources, unless another listener has taken its place.
     */
    public void removeListener(Listener listener) {
        if (secondarySource.listener == listener) {
            secondarySource.setListener(null);
        }
        if (primarySource.listener == listener) {
            primarySource.setListener(null);
        }
    }

    @Override
    public void load() {
        secondarySource.load();
        primarySource.load();
    }

    @Override
    public boolean isLoaded() {
        // This override ignores the inherited state, which AdManager itself never sets.
        return primarySource.isLoaded() || secondarySource.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return primarySource.isLoading() || secondarySource.isLoading();
    }

    public boolean show() {
        // Short-circuit: the secondary is shown only when the primary's show returns false.
        return primarySource.show() || secondarySource.show();
    }
}
