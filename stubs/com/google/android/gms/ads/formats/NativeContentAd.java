/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.formats.NativeContentAd); not the real
 * library: a content ad with a plain headline, body and action text and no images.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    private final String adUnitId;
    final AdListener listener;

    public NativeContentAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public CharSequence getHeadline() {
        return "Test Ad";
    }

    public CharSequence getBody() {
        return "Test ad for ad unit " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Learn More";
    }

    public Image getLogo() {
        return null;
    }
}
