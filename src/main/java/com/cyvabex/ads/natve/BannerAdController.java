/*
 * Runs one native banner inside a container view. bindContainer creates the view holder, shows the
 * spinner and calls loadAd, which asks the Facebook loader when the remote flag allowed Facebook
 * ads at construction, otherwise the Google loader. A Facebook failure, or an exception while
 * rendering a Facebook ad, falls back to Google. A Google failure destroys the controller. Each
 * successful render schedules a reload through RefreshHandler after refreshInterval, and
 * foreground events from the EventBus reschedule or cancel that reload. The BannerStatusListener
 * receives 1 on loading, 2 on loaded, 3 on failure and 4 on destroy.
 */
package com.cyvabex.ads.natve;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.cyvabex.ads.AdLoader;
import com.cyvabex.appbase.WeakHandler;
import com.cyvabex.flags.FlagHolder;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.theme.BackgroundUtil;
import com.cyvabex.theme.ThemeHelper;
import com.tencent.bugly.crashreport.CrashReport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import global.juscall.android.util.RemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BannerAdController {
    /**
     * 30 minutes, that is 1,800,000 ms, used when the remote delay is 0.
     */
    private static final long DEFAULT_REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(30);
    private final Context context;
    private final long refreshInterval;
    private Handler refreshHandler = new RefreshHandler(this);
    private BannerAdViewHolder viewHolder;
    private long lastLoadTime = 0L;
    private BannerStatusListener statusListener;

    private GoogleNativeAdLoader googleLoader;
    private FacebookNativeAdLoader facebookLoader;
    private boolean useFacebook;

    public BannerAdController(Context context, BannerStatusListener listener) {
        this.context = context;
        this.statusListener = listener;
        // A remote value of 0 selects the default. Any other value is used as milliseconds between
        // reloads.
        this.refreshInterval = RemoteConfig.getInstance().getBannerRefreshDelay() != 0 ?
                RemoteConfig.getInstance().getBannerRefreshDelay() : DEFAULT_REFRESH_INTERVAL;
        googleLoader = new GoogleNativeAdLoader(context, context.getString(R.string.google_banner_native_placement_id));
        facebookLoader = new FacebookNativeAdLoader(context, context.getString(R.string.facebook_banner_native_placement_id));
        // The listeners are set here and passed again on every load call.
        facebookLoader.setListener(facebookListener);
        googleLoader.setListener(googleListener);
        // Read once, so later remote changes don't switch the provider for this controller.
        useFacebook = RemoteConfig.getInstance().isFacebookAdShown();
        // Registration lets onAppForegroundStateChanged receive FlagHolder events. destroy
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * Reached from the close button and from a Google load failure. It cancels any pending
     * refresh, hides the banner, sends status 4 and drops the status listener, so later callbacks
     * report nothing.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        this.refreshHandler.removeCallbacksAndMessages(null);
        this.hideBanner();
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(4);
            this.statusListener = null;
        }

        googleLoader.destroy();
        facebookLoader.destroy();
    }

    public void hideBanner() {
        if (this.viewHolder != null) {
            this.viewHolder.hide();
        }
    }

    /**
     * Must run before any ad can render, because both render methods skip when viewHolder is null.
     * Each call builds a new holder and starts a load.
     */
    public void bindContainer(ViewGroup container) {
        this.viewHolder = new BannerAdViewHolder(context, container);
        this.viewHolder.showLoading();
        this.viewHolder.setOnCloseListener(this::onCloseClicked);
        loadAd();
    }

    private void onCloseClicked(View v) {
        this.destroy();
    }

    private void loadAd() {
        if (useFacebook){
            facebookLoader.load(facebookListener);
        } else {
            googleLoader.load(googleListener);
        }

        // elapsedRealtime is monotonic, so the foreground handler can subtract it safely even if
        // the wall clock changes.
        this.lastLoadTime = SystemClock.elapsedRealtime();
    }

    public void renderFacebookAd(NativeAd nativeAd) {
        if (nativeAd != null && this.viewHolder != null && this.viewHolder.getAdContainer() != null) {
            // The ad is unregistered from previously bound views before those views are removed
            // and the new layout is inflated.
            nativeAd.unregisterView();

            this.viewHolder.getAdContainer().removeAllViews();
            View adUnit = ViewGroup.inflate(this.context, R.layout.partial_banner_facebook_ad_content, this.viewHolder.getAdContainer());

            ImageView native_ad_icon = (ImageView) adUnit.findViewById(R.id.native_ad_icon);
            TextView native_ad_title = (TextView) adUnit.findViewById(R.id.native_ad_title);
            TextView native_ad_body = (TextView) adUnit.findViewById(R.id.native_ad_body);
            TextView native_ad_call_to_action = (TextView) adUnit.findViewById(R.id.native_ad_call_to_action);
            BackgroundUtil.applyThemeBackgroundRadius(native_ad_call_to_action, Color.parseColor("#F5A623"), 2);

            // Setting the Text
            native_ad_title.setText(nativeAd.getAdTitle());
            native_ad_body.setText(nativeAd.getAdBody());
            native_ad_call_to_action.setText(nativeAd.getAdCallToAction());

            // Downloading and setting the ad icon.
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), native_ad_icon);

            // Add AdChoices icon
            LinearLayout adChoicesContainer = (LinearLayout) adUnit.findViewById(R.id.ad_choices_container);
            // The AdChoices icon is added to the inflated layout's container for this ad.
            AdChoicesView adChoicesView = new AdChoicesView(this.context, nativeAd, true);
            adChoicesContainer.addView(adChoicesView);

            // Register the title, call-to-action, body and icon to listen for clicks.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(native_ad_title);
            clickableViews.add(native_ad_call_to_action);
            clickableViews.add(native_ad_body);
            clickableViews.add(native_ad_icon);
            // Only these four views are registered for clicks on the ad.
            nativeAd.registerViewForInteraction(adUnit, clickableViews);

            this.viewHolder.showAd();
        }
    }

    public void renderGoogleAd(NativeContentAd nativeAd) {
        if (nativeAd != null && this.viewHolder != null && this.viewHolder.getAdContainer() != null) {
            this.viewHolder.getAdContainer().removeAllViews();

            View adUnit = ViewGroup.inflate(this.context, R.layout.partial_banner_google_ad_content, this.viewHolder.getAdContainer());

            ImageView native_ad_icon = (ImageView) adUnit.findViewById(R.id.native_ad_icon);
            TextView native_ad_title = (TextView) adUnit.findViewById(R.id.native_ad_title);
            TextView native_ad_body = (TextView) adUnit.findViewById(R.id.native_ad_body);
            TextView native_ad_call_to_action = (TextView) adUnit.findViewById(R.id.native_ad_call_to_action);

            ViewCompat.setBackground(native_ad_call_to_action, ThemeHelper.createRaisedButtonWithShadow());

            native_ad_title.setText(nativeAd.getHeadline());
            native_ad_body.setText(nativeAd.getBody());
            native_ad_call_to_action.setText(nativeAd.getCallToAction());

            // When nativeAd.getLogo() is null, the icon view is hidden instead of left empty.
            if (nativeAd.getLogo() != null) {
                native_ad_icon.setImageDrawable(nativeAd.getLogo().getDrawable());
            } else {
                native_ad_icon.setVisibility(View.GONE);
            }

            // Each asset view is assigned to the NativeContentAdView before setNativeAd binds the
            // ad to it.
            final NativeContentAdView adView = (NativeContentAdView) adUnit.findViewById(R.id.native_content_ad_view);

            adView.setHeadlineView(native_ad_title);
            adView.setBodyView(native_ad_body);
            adView.setLogoView(native_ad_icon);
            adView.setCallToActionView(native_ad_call_to_action);
            adView.setNativeAd(nativeAd);

            this.viewHolder.showAd();
        }
    }

    @Subscribe
    public void onAppForegroundStateChanged(FlagHolder flagHolder) {
        // When logged out, the event is ignored and any already scheduled refresh is left as it
        // is.
        if (!MtcDelegate.isLoggedIn()) {
            return;
        }

        if (flagHolder.isEnabled()) {
            final long nextLoadTime = SystemClock.elapsedRealtime();
            // Example: interval 1,800,000, last load at 100,000 and foreground at 1,000,000 gives
            // a delay of 900,000 ms. Foreground at 2,000,000 gives -100,000, which is clamped to
            // 0, so the reload happens right away.
            final long delayOffset = this.lastLoadTime + this.refreshInterval - nextLoadTime;
            // Pending refreshes are cleared first, so only one reload is ever queued.
            this.refreshHandler.removeCallbacksAndMessages(null);
            this.refreshHandler.sendEmptyMessageDelayed(0, Math.max(0, delayOffset));
        } else {
            this.refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    private final AdLoader.Listener facebookListener = new AdLoader.Listener() {
        @Override
        public void onLoading() {
            if (BannerAdController.this.statusListener != null) {
                BannerAdController.this.statusListener.onStatusChanged(1);
            }
        }

        @Override
        public void onLoaded() {
            if (statusListener != null) {
                statusListener.onStatusChanged(2);
            }

            // An exception while fetching or rendering the Facebook ad is reported to CrashReport
            // and the Google loader is used instead. No refresh is scheduled in that case.
            try {
                NativeAd nativeAd = facebookLoader.getNativeAd();
                renderFacebookAd(nativeAd);

                refreshHandler.removeCallbacksAndMessages(null);
                // The refresh interval counts from rendering, not from the load request.
                refreshHandler.sendEmptyMessageDelayed(0, refreshInterval);
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                googleLoader.load(googleListener);
            }
        }

        @Override
        public void onFailed() {
            if (statusListener != null) {
                statusListener.onStatusChanged(3);
            }

            // Fall back to the Google banner.
            googleLoader.load(googleListener);
        }

        @Override
        public void onClicked() {
        }

        @Override
        public void onImpression() {
        }
    };

    private final AdLoader.Listener googleListener = new AdLoader.Listener() {

        @Override
        public void onLoading() {
            if (statusListener != null) {
                statusListener.onStatusChanged(1);
            }
        }

        @Override
        public void onLoaded() {
            if (statusListener != null) {
                statusListener.onStatusChanged(2);
            }

            // Unlike the Facebook path, no exception handling surrounds the Google render.
            NativeContentAd nativeAd = googleLoader.getNativeAd();
            renderGoogleAd(nativeAd);
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.sendEmptyMessageDelayed(0, refreshInterval);
        }

        @Override
        public void onFailed() {
            if (statusListener != null) {
                statusListener.onStatusChanged(3);
            }

            // A Google failure has no further fallback and tears down the whole controller.
            destroy();
        }

        @Override
        public void onClicked() {
        }

        @Override
        public void onImpression() {
        }
    };

    /**
     * WeakHandler subclass that passes each message to onMessage together with the controller.
     * Every message triggers a reload, whatever its content.
     */
    private static class RefreshHandler extends WeakHandler<BannerAdController> {

        public RefreshHandler(BannerAdController context) {
            super(context);
        }

        @Override
        public void onMessage(Message msg, BannerAdController context) {
            context.loadAd();
        }
    }
}
