/*
 * Shows a Google native content ad as one page of the discover banner. loadAd builds a new Google
 * AdLoader per request. The content-ad callback fills the text views, binds the ad to the
 * NativeContentAdView and adds this view to the shared adapter, while a load failure removes the
 * view. While the view is attached, a handler reloads the ad every 30 minutes, and app foreground
 * events from EventBus reschedule that refresh relative to lastLoadTime or cancel it.
 */
package com.cyvabex.ads;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.cyvabex.analytics.AdEvents;
import com.cyvabex.appbase.WeakHandler;
import com.cyvabex.crash.CrashReporter;
import com.cyvabex.flags.FlagHolder;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.ui.R;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public class GoogleBannerAdView extends RelativeLayout {
    private static final long REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(30);

    private MediaView mediaView;
    private TextView headlineView;
    private TextView actionView;
    private NativeContentAdView contentAdView;

    private DiscoverBannerFactory.BannerPagerAdapter adapter;

    /**
     * Each handler message calls loadAd(true), so a refreshed ad schedules the next refresh once
     * it renders.
     */
    private RefreshHandler refreshHandler = new RefreshHandler(this);

    public GoogleBannerAdView(Context context, DiscoverBannerFactory.BannerPagerAdapter adapter) {
        super(context);
        bindViews(context, adapter);
    }

    private void bindViews(Context context, DiscoverBannerFactory.BannerPagerAdapter adapter) {
        inflate(context, R.layout.view_discover_banner_google_content_ad, this);

        mediaView = ButterKnife.findById(this, R.id.mediaView);
        headlineView = ButterKnife.findById(this, R.id.tvHeadline);
        actionView = ButterKnife.findById(this, R.id.tvAction);
        ViewCompat.setBackground(actionView, ThemeHelper.createRaisedButtonWithShadow());
        contentAdView = ButterKnife.findById(this, R.id.contentAdView);

        // Registering the asset views with the NativeContentAdView lets the SDK attribute clicks
        // on the media, headline and call to action.
        contentAdView.setMediaView(mediaView);
        contentAdView.setHeadlineView(headlineView);
        contentAdView.setCallToActionView(actionView);

        this.adapter = adapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // The first refresh comes 30 minutes after attach; the pager attaches this view only after
        // it has been added to the adapter.
        refreshHandler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void onAppForegroundStateChanged(FlagHolder holder) {
        if (getParent() == null) {
            return;
        }
        if (holder.isEnabled()) {
            // Refresh once the rest of the interval since the last load has passed
            long now = SystemClock.elapsedRealtime();
            refreshHandler.removeCallbacksAndMessages(null);
            // For example, with the last load 25 minutes ago the delay is 5 minutes. After 45
            // minutes the value is negative and clamped to 0, so the reload runs at once.
            refreshHandler.sendEmptyMessageDelayed(0, Math.max(0, REFRESH_INTERVAL_MS - now + lastLoadTime));
        } else {
            // With the flag off, pending refreshes are dropped until it turns on again or the view
            // re-attaches.
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    private static class RefreshHandler extends WeakHandler<GoogleBannerAdView> {
        RefreshHandler(GoogleBannerAdView adView) {
            super(adView);
        }

        @Override
        public void onMessage(Message msg, GoogleBannerAdView adView) {
            adView.loadAd(true);
        }
    }

    private void renderNativeAd(com.google.android.gms.ads.formats.NativeContentAd nativeAd, boolean scheduleNextLoad) {
        try {
            headlineView.setText(nativeAd.getHeadline());
            actionView.setText(nativeAd.getCallToAction());

            contentAdView.setNativeAd(nativeAd);
            // Only a successfully bound ad adds the page, and addView ignores repeats, so a
            // refresh keeps one page.
            adapter.addView(this);
        } catch (Exception e) {
            CrashReporter.reportException("Crash - DiscoverBannerGoogleAdView: " + e.getMessage());
        } finally {
            // Because this sits in finally, a failing render still schedules the next refresh when
            // asked to.
            if (scheduleNextLoad) {
                refreshHandler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL_MS);
            }
        }
    }

    private void notifyAdFailed() {
        // A failed load removes this page, even if an earlier ad from this view was showing.
        adapter.removeView(this);
    }

    private long lastLoadTime;

    public void loadAd(boolean renderAd) {
        String placementId = getContext().getString(R.string.google_call_ended_native_placement_id);
        // The name is fully qualified because this package has its own AdLoader class, which the
        // simple name would resolve to.
        new com.google.android.gms.ads.AdLoader.Builder(getContext(), placementId)
                .forContentAd(nativeAd -> onNativeAdLoaded(renderAd, nativeAd))
                .withAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        notifyAdFailed();

                        DebugLog.logInfo("DiscoverBannerGoogleAdView", "onAdFailedToLoad:" + errorCode);
                        AdEvents.logAdLoadFail("google", "callEnded", placementId, errorCode);
                    }

                    @Override
                    public void onAdLoaded() {
                        // This only logs; rendering happens in the forContentAd callback.
                        AdEvents.logAdLoadOk("google", "callEnded", placementId);
                    }

                    @Override
                    public void onAdOpened() {
                        // The ad opening is what gets logged as a click here.
                        AdEvents.logAdClick("google", "callEnded", placementId);
                    }

                    @Override
                    public void onAdImpression() {
                        AdEvents.logAdImpression("google", "callEnded", placementId);
                    }
                }).withNativeAdOptions(new com.google.android.gms.ads.formats.NativeAdOptions.Builder().build()).build().loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        // Stamped when the request is sent; the foreground handler uses it to compute the
        // remaining interval.
        lastLoadTime = SystemClock.elapsedRealtime();
        AdEvents.logAdLoad("google", "callEnded", placementId);
    }

    /**
     * Forwards renderAd as renderNativeAd's scheduleNextLoad flag; despite its name, it controls
     * only refresh scheduling.
     */
    private void onNativeAdLoaded(boolean renderAd, com.google.android.gms.ads.formats.NativeContentAd nativeAd) {
        renderNativeAd(nativeAd, renderAd);
    }

}
