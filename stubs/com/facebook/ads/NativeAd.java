/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.NativeAd, 4.x API); not the real
 * library. A load reports loaded on the main looper with a plain title, body and action text; the
 * registered views report an impression and their clicks.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

public class NativeAd implements Ad {
    /** An ad image; this stand-in serves ads without images. */
    public static class Image {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private List<View> registeredViews = Collections.emptyList();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdTitle() {
        return loaded ? "Test Ad" : null;
    }

    public String getAdBody() {
        return loaded ? "Test ad for placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn More" : null;
    }

    public Image getAdIcon() {
        return null;
    }

    /**
     * This stub never downloads anything: a non-null image leaves the view as it was, unlike the
     * SDK, which fetches the image and sets it on the view.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image == null) {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * The impression is posted as soon as views are registered, without the SDK's check that the
     * ad is actually on screen.
     */
    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        registeredViews = clickableViews;
        for (View v : clickableViews) {
            v.setOnClickListener(clicked -> {
                if (listener != null) listener.onAdClicked(this);
            });
        }
        handler.post(() -> {
            if (listener != null) listener.onLoggingImpression(this);
        });
    }

    public void unregisterView() {
        for (View v : registeredViews) {
            v.setOnClickListener(null);
        }
        registeredViews = Collections.emptyList();
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        unregisterView();
        loaded = false;
        listener = null;
    }
}
