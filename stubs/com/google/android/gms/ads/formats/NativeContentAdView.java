/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.formats.NativeContentAdView); not the
 * real library. Showing an ad reports its impression; a click on its asset views opens it.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class NativeContentAdView extends FrameLayout {
    /**
     * Every setter appends to this list, so a view that is set again or replaced for the same
     * asset stays clickable here, while the SDK keeps one view per asset.
     */
    private final List<View> assetViews = new ArrayList<>();
    private NativeContentAd nativeAd;

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaView(MediaView view) {
        assetViews.add(view);
    }

    public void setHeadlineView(View view) {
        assetViews.add(view);
    }

    public void setBodyView(View view) {
        assetViews.add(view);
    }

    public void setLogoView(View view) {
        assetViews.add(view);
    }

    public void setCallToActionView(View view) {
        assetViews.add(view);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = (NativeContentAd) ad;
        for (View view : assetViews) {
            view.setOnClickListener(v -> {
                if (nativeAd.listener != null) nativeAd.listener.onAdOpened();
            });
        }
        if (nativeAd.listener != null) nativeAd.listener.onAdImpression();
    }
}
