/*
 * Shows a Facebook native ad as one page of the discover banner. loadAd creates a new NativeAd
 * each time. Its listener renders the ad and adds this view to the shared adapter on success, or
 * removes the view on error. While the view is attached, a handler reloads the ad every 30
 * minutes, and app foreground events from EventBus either reschedule that refresh relative to
 * lastLoadTime or cancel it.
 */
package com.cyvabex.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.cyvabex.analytics.AdEvents;
import com.cyvabex.appbase.WeakHandler;
import com.cyvabex.crash.CrashReporter;
import com.cyvabex.flags.FlagHolder;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.theme.BackgroundUtil;
import com.cyvabex.ui.R;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public class FacebookBannerAdView extends FrameLayout {
    /**
     * 30 minutes, that is 1,800,000 ms, between reloads.
     */
    private static final long REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(30);

    /**
     * Replaced on every loadAd call; renderAd reads this field, not the ad passed to the load
     * callback.
     */
    private NativeAd nativeAd;

    private MediaView mediaView;
    private TextView headlineView;
    private TextView actionView;
    private LinearLayout choicesContainer;

    private DiscoverBannerFactory.BannerPagerAdapter adapter;

    private RefreshHandler refreshHandler = new RefreshHandler(this);

    public FacebookBannerAdView(Context context, DiscoverBannerFactory.BannerPagerAdapter adapter) {
        super(context);
        bindViews(context, adapter);
    }

    private void bindViews(Context context, DiscoverBannerFactory.BannerPagerAdapter adapter) {
        inflate(context, R.layout.view_discover_banner_facebook_content_ad, this);

        mediaView = ButterKnife.findById(this, R.id.mediaView);
        headlineView = ButterKnife.findById(this, R.id.tvHeadline);
        actionView = ButterKnife.findById(this, R.id.tvAction);
        BackgroundUtil.applyThemeBackgroundRadius(actionView, Color.parseColor("#F5A623"), 2);

        choicesContainer = ButterKnife.findById(this, R.id.llChoicesContainer);
        this.adapter = adapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // The first refresh comes 30 minutes after attach, and the view is attached only once the
        // pager instantiates its page.
        refreshHandler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Dropping every pending message stops refreshes for a view that has left the window.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void onAppForegroundStateChanged(FlagHolder holder) {
        // A view without a parent is not in the pager, so foreground changes are ignored.
        if (getParent() == null) {
            return;
        }
        if (holder.isEnabled()) {
            // Refresh once the rest of the interval since the last load has passed
            long now = SystemClock.elapsedRealtime();
            refreshHandler.removeCallbacksAndMessages(null);
            // For example, a load 20 minutes ago gives a 10-minute delay. A load 40 minutes ago
            // gives a negative value, which is clamped to 0 for an immediate reload.
            refreshHandler.sendEmptyMessageDelayed(0, Math.max(0, REFRESH_INTERVAL_MS - now + lastLoadTime));
        } else {
            // When the flag is off, pending refreshes are dropped, and none is rescheduled until
            // the flag turns on again or the view is re-attached.
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    private static class RefreshHandler extends WeakHandler<FacebookBannerAdView> {
        RefreshHandler(FacebookBannerAdView adView) {
            super(adView);
        }

        @Override
        public void onMessage(Message msg, FacebookBannerAdView adView) {
            adView.loadAd(true);
        }
    }

    /**
     * scheduleNextLoad is true only for loads started by the refresh handler; the first load
     * relies on onAttachedToWindow to schedule the next one.
     */
    private void renderAd(boolean scheduleNextLoad) {
        try {
            mediaView.setNativeAd(nativeAd);
            headlineView.setText(nativeAd.getAdTitle());
            actionView.setText(nativeAd.getAdCallToAction());
            choicesContainer.removeAllViews();
            choicesContainer.addView(new com.facebook.ads.AdChoicesView(getContext(), nativeAd, true));

            // Registers this whole view with the SDK for click and impression tracking.
            nativeAd.registerViewForInteraction(this);

            adapter.addView(this);
        } catch (Exception e) {
            CrashReporter.reportException("Crash - DiscoverBannerFacebookAdView: " + e.getMessage());
        } finally {
            // Because this sits in finally, the next refresh is scheduled even when rendering
            // throws.
            if (scheduleNextLoad) {
                refreshHandler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL_MS);
            }
        }

    }

    private void notifyAdFailed() {
        // On error the page is removed from the banner, including when a refresh fails after an
        // earlier ad was shown.
        adapter.removeView(this);
    }

    private long lastLoadTime;

    public void loadAd(boolean renderAd) {
        String placementId = getContext().getString(R.string.facebook_call_ended_native_placement_id);
        nativeAd = new NativeAd(getContext(), placementId);
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                notifyAdFailed();

                DebugLog.logInfo("DiscoverBannerFacebookAdView", "onAdFailedToLoad:" + error.getErrorCode() + ", " + error.getErrorMessage());
                AdEvents.logAdLoadFail("facebook", "callEnded", placementId, error.getErrorCode());
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                renderAd(renderAd);
                AdEvents.logAdLoadOk("facebook", "callEnded", placementId);
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                AdEvents.logAdClick("facebook", "callEnded", placementId);
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
                AdEvents.logAdImpression("facebook", "callEnded", placementId);
            }
        });
        nativeAd.loadAd();
        // Stamped when the request is sent, not when it completes; the foreground handler measures
        // the remaining interval from here.
        lastLoadTime = SystemClock.elapsedRealtime();
        AdEvents.logAdLoad("facebook", "callEnded", placementId);
    }

}
