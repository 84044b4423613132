/*
 * Drives the main screen once a session exists. onSessionCreate sets up the ad networks, the
 * banner, a four-page pager kept in step with a bottom bar, the first-run guide, and listeners for
 * remote config, the ad managers and the EventBus; onDestroy removes these listeners. Every tab
 * change, whether from the bar, a swipe or an event, goes through selectTab, which also shows or
 * hides the banner. The credit balance answer decides whether check-in opens at once or waits for
 * the guide to end, and the check-in result then feeds the wheel result screen. Both remote config
 * and resume check for a forced logout or update.
 */
package global.juscall.android.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyvabex.ads.natve.BannerAdController;
import com.cyvabex.ads.natve.BannerStatusListener;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appbase.BaseTapJoySessionMainActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.property.PropertyHelper;
import com.cyvabex.res.R;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.widget.TapjoyManager;
import com.cyvabex.widget.UnityAdsManager;
import com.tapjoy.TJPlacement;
import com.unity3d.ads.UnityAds;

import global.juscall.android.CheckInActivity;
import global.juscall.android.ForceUpdateActivity;
import global.juscall.android.WheelResultActivity;
import global.juscall.android.callback.PurchaseResultCallback;
import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.purchase.PurchaseGuard;
import global.juscall.android.util.CreditsStore;
import global.juscall.android.util.RemoteConfig;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen: four tabs in a pager, a banner ad, a first-run highlight guide, and a check-in
 * for a user who has not checked in yet.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseTapJoySessionMainActivity implements BannerStatusListener,
                                                                           TapjoyManager.TapjoyListener,
                                                                           UnityAdsManager.UnityAdsListener,
                                                                           RemoteConfig.ConfigListener,
                                                                           BottomNavigationBar.TabSelectedListener {

    /**
     * These are created with the activity and handed to the pager in this order, so each one's
     * index is its tab position: 0 calls, 1 credits, 2 invitation, 3 me.
     */
    private CallLogFragment    callLogFragment = new CallLogFragment();
    private CreditsFragment    creditsFragment = new CreditsFragment();
    private InvitationFragment invitationFragment = new InvitationFragment();
    private MoneyFragment      meFragment = new MoneyFragment();

    private ui.guide.spotlight.Spotlight highLightGuide;
    private BottomNavigationBar bottomNavigationBar;
    private ViewPager          viewPager;
    /**
     * -1 means no tab yet, so the first selectTab(0) is not mistaken for a repeat.
     */
    private int                currentTab = -1;

    // banner ad
    private BannerAdController  bannerAd;
    private ViewGroup           adBannerContainer;

    /**
     * Set once the balance answer asks for check-in, and read when the guide ends.
     */
    private boolean checkInPending;

    /**
     * super is not called, so nothing, fragment state included, is written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Do nothing
    }

    @Override
    protected void onSessionCreate() {
        super.onSessionCreate();

        UnityAdsManager.getInstance().initialize(this);
        TapjoyManager.getInstance().connect();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The layout must be set before initViews, whose lookups need it, and selectTab(0) runs
        // after initViews so the pager and bar exist.
        setContentView(R.layout.activity_main);

        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color));

        initViews();

        selectTab(0);

        RemoteConfig.getInstance().addListener(this);

        UnityAdsManager.getInstance().setListener(this);
        TapjoyManager.getInstance().setListener(this);

        EventBus.getDefault().register(this);

        requestCreditBalance();

        startBackgroundTask();
    }

    @Override
    protected void onDestroy() {
        if (null != bannerAd) {
            bannerAd.destroy();
        }

        RemoteConfig.getInstance().removeListener(this);

        // Reset to 0 here. onReady and onContentReady set these statuses to 2 once the ad content
        // is ready.
        CreditsStore.setWatchVideoStatus(this, 0);
        CreditsStore.setAppWallStatus(this, 0);

        UnityAdsManager.getInstance().setListener(null);
        TapjoyManager.getInstance().setListener(null);

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isLaunched gates this check; onConfigChanged runs the same check whenever config
        // arrives.
        if (isLaunched()) {
            checkUpdateAndStart();
        }
    }

    @Override
    public void onBackPressed() {
        // The visible page gets the first chance to use back: the credits fragment on tab 1 and
        // the web history on tab 2; otherwise the activity's default handling runs.
        if (viewPager.getCurrentItem() == 1 && creditsFragment.handleBackPressed()) {
            return;
        }

        if (viewPager.getCurrentItem() == 2 && invitationFragment.goBackIfPossible()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onStateChanged(int type, int value) {
        if (type == 16) {
            requestCreditBalance();
        }
        super.onStateChanged(type, value);
    }

    @Override
    public void onConfigChanged() {
        // Check if app needs to update every time we get remote config
        checkUpdateAndStart();
    }

    @Override
    public void onTabSelected(int position) {
        selectTab(position);
    }

    @Override
    public void onReady(String s) {
        // Only the rewardedVideo placement marks the video status as ready; other names are
        // ignored.
        if (TextUtils.equals(s, "rewardedVideo")) {
            CreditsStore.setWatchVideoStatus(this, 2);
        }
    }

    @Override
    public void onConnected() {
        // Once Tapjoy connects, the app wall is requested; its readiness arrives through
        // onContentReady.
        TapjoyManager.getInstance().requestAppWall(this);
    }

    @Override
    public void onContentReady(TJPlacement p) {
        if (TextUtils.equals(p.getName(), "appwall")) {
            CreditsStore.setAppWallStatus(this, 2);
        }
    }

    private void initViews() {
        initAds();
        initBottomNav();
        initViewPager();

        showHighLight();
    }

    private void initAds() {
        bannerAd = new BannerAdController(this, this);
        // The banner is bound only for a logged-in user; otherwise adBannerContainer stays null
        // and selectTab leaves banner visibility alone.
        if (MtcDelegate.getLoginedUser() != null) {
            adBannerContainer = (ViewGroup) findViewById(R.id.ad_banner_container);
            bannerAd.bindContainer(adBannerContainer);
        }
    }

    private void initBottomNav() {
        // This guard stops a second call from adding the tabs again.
        if (null != bottomNavigationBar) {
            return;
        }
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);
        TabItemView tabCalls = new TabItemView(0, R.drawable.ic_tab_call, R.string.Calls);
        TabItemView tabMe = new TabItemView(3, R.drawable.ic_tab_money, R.string.Me);
        TabItemView tabReferral = new TabItemView(2, R.drawable.ic_tab_invitation, R.string.Invitation);
        TabItemView tabCredits = new TabItemView(1, R.drawable.ic_tab_credits, R.string.Get_for_free);

        // Tabs are added in position order, whatever order they are built in, so each bar index
        // matches its pager index.
        bottomNavigationBar.addTab(tabCalls)
                           .addTab(tabCredits)
                           .addTab(tabReferral)
                           .addTab(tabMe)
                           .addTabViews();
        bottomNavigationBar.setTabSelectedListener(this);
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // With four pages, a limit of 4 keeps every fragment alive, so the guide's reads of views
        // from the call log and credits fragments find them created.
        viewPager.setOffscreenPageLimit(4);
        // A swipe selects its tab as a tap on the bar does.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            private List<Fragment> fragments;

            @Override
            public Fragment getItem(int position) {
                return getFragments().get(position);
            }

            @Override
            public int getCount() {
                return getFragments().size();
            }

            // Built once, on first use; Arrays.asList gives a fixed-size list whose order is the
            // tab order.
            private List<Fragment> getFragments() {
                if (null != fragments) {
                    return fragments;
                }

                fragments = java.util.Arrays.asList(new Fragment[]{callLogFragment, creditsFragment, invitationFragment, meFragment});
                return fragments;
            }
        });
    }

    private void showHighLight() {
        // The guide shows until the stored flag is set, and that flag is written only when the
        // guide is removed.
        if (isHighLightShown()) {
            return;
        }

        final MainActivity activity = this;
        // autoRemove(false) leaves advancing and removal to onIKnow; the steps are added only from
        // the layout callback, and removal leads to onHighLightFinished.
        highLightGuide = new ui.guide.spotlight.Spotlight(this).autoRemove(false)
                                             .intercept(true)
                                             .enableNext()
                                             .setOnLayoutCallback(() -> activity.showHighLightSteps())
                                             .setOnRemoveCallback(() -> activity.onHighLightFinished());
    }

    private void showHighLightSteps() {
        // Offsets are given in dp and scaled to pixels; at density 2.0 the first two steps shift
        // by -24 and -32 px.
        final float density = AppUtils.getScreenDensity(this);
        highLightGuide.addHighLight(callLogFragment.mIvDialpad, R.layout.layout_high_light_dialpad, new ui.guide.spotlight.offset.RightOffsetEffect(-12 * density), new ui.guide.spotlight.shadow.RoundRectShadowEffect(0, 0, 0))
                      .addHighLight(creditsFragment.mTvCredits, R.layout.layout_high_light_credits, new ui.guide.spotlight.offset.RightOffsetEffect(-16 * density), new ui.guide.spotlight.shadow.RoundRectShadowEffect(0, 0, 0))
                      .addHighLight(bottomNavigationBar.getTab(1).createGetFreeView(this), R.layout.layout_high_light_tab_credits,
                              (cx, cy, viewRect, target)-> {
                          // At density 2.0, left is 80 and bottom is cy + view height - 36.
                          target.left = 40 * density;
                          target.bottom = cy + viewRect.height() - 18 * density;
                      },
                              new ui.guide.spotlight.shadow.RoundRectShadowEffect(0, 0, 0));
        highLightGuide.show();
    }

    private void onHighLightFinished() {
        markHighLightShown();

        // A balance answer during the guide only sets checkInPending; check-in launches here
        // when the guide ends.
        if (checkInPending) {
            // Request code 1 brings the check-in result back to onActivityResult, which opens the
            // wheel result screen.
            CheckInActivity.launch(this, 1);
        }
    }

    public void onIKnow(View v) {
        // Advances while the guide is showing and has a next step; in any other state it removes
        // the guide, which ends in onHighLightFinished.
        if (highLightGuide.isShowing() && highLightGuide.isNext()) {
            highLightGuide.next();
        } else {
            highLightGuide.remove();
        }
    }

    /**
     * Re-selecting the current tab does nothing, so the log event and ShowIntroduceCreditsEvent fire only on a
     * real change.
     */
    private void selectTab(int position) {
        if (currentTab == position) {
            return;
        }
        if (position == 1) {
            EventLogger.logEvent("creditsTabClick");
        }

        // currentTab is set before the pager moves, so the onPageSelected this triggers comes back
        // here and returns at the guard.
        currentTab = position;
        if (null != viewPager) {
            viewPager.setCurrentItem(position, false);
        }

        if (null != bottomNavigationBar) {
            bottomNavigationBar.selectTab(position);
        }

        if (position == 1) {
            EventBus.getDefault().post(new Models.ShowIntroduceCreditsEvent());
        }

        if (null != adBannerContainer) {
            // Tabs 1 and 2 always hide the banner. On tabs 0 and 3 it shows only when the
            // container tag is Boolean true, so a null tag hides it; for example, position 3 with
            // tag true gives VISIBLE.
            int visible = position == 1 || position == 2 ? View.GONE :
                    (adBannerContainer.getTag() != null && (Boolean) adBannerContainer.getTag() ? View.VISIBLE : View.GONE);
            adBannerContainer.setVisibility(visible);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowCreditsTabEvent(Models.ShowCreditsTabEvent event) {
        // A ShowCreditsTabEvent switches to tab 1, credits.
        selectTab(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowInvitationTabEvent(Models.ShowInvitationTabEvent event) {
        // A ShowInvitationTabEvent switches to tab 2, invitation.
        selectTab(2);
    }

    private void logoutToGuide() {
        MtcDelegate.logout();
        goToGuide();
    }

    private void checkUpdateAndStart() {
        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        // Forced logout is checked first, so when both apply only the logout happens.
        if (remoteConfig.needsForceLogout(this)) {
            logoutToGuide();
        } else if (remoteConfig.needsForceUpdate(this)) {
            ForceUpdateActivity.start(this);
        }
    }

    /**
     * Asks for the credit balance at session creation and again on session update type 16.
     */
    private void requestCreditBalance() {
        PaymentRecorder.getCredit(new PurchaseResultCallback() {
            @Override
            public void onPurchaseResult(String balance, final String userType, boolean checkin) {
                // These two calls run on every answer, before the check-in checks.
                PurchaseGuard.hasEnoughCredit(MainActivity.this);
                PropertyHelper.setProperty("one_dollar_purchased", userType, null);
                // A user who has checked in already is not sent to check-in again.
                if (checkin) {
                    return;
                }

                // checkInPending is never reset here, so check-in opens at most once during this
                // activity's life.
                if (checkInPending) {
                    return;
                }

                // If the guide is still pending or showing, check-in is not opened now; the flag
                // set below lets onHighLightFinished open it later.
                if (isHighLightShown()) {
                    // do check-in
                    CheckInActivity.launch(MainActivity.this, 1);
                }
                checkInPending = true;
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

    @Override
    public void onStatusChanged(int status) {
        // Status 1 or 2 adds bottom space to the call log and me pages; any other status removes
        // it.
        boolean needBottomInset = status == 2 || status == 1;
        callLogFragment.setBottomInset(needBottomInset);
        meFragment.setExtraBottomPadding(needBottomInset);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_OK != resultCode) {
            return;
        }

        // Only request code 1 is handled; credits default to 0 when the extra is missing.
        if (1 == requestCode && null != data) {
            int credits = data.getIntExtra("extra_credits", 0);
            String type = data.getStringExtra("extra_type");
            WheelResultActivity.launch(this, credits, type, 4, true);
        }
    }

    @Override
    public void onError(UnityAds.UnityAdsError error, String s) {

    }

    @Override
    public void onCurrencyBalance(String s, int i) {

    }

    @Override
    public void onFinish(String s, UnityAds.FinishState finishState) {

    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {

    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {

    }

    @Override
    public void onStart(String s) {

    }

    private void startBackgroundTask() {
        // The check runs once on a new thread and its result is discarded, so the main thread
        // never waits on it.
        new Thread(()->{
            warmUpNumberValidation();
        }).start();
    }

    private static void warmUpNumberValidation() {
        AppUtils.isPhoneNumberValid("+1400");
    }

    private void markHighLightShown() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // apply writes to disk in the background but updates the in-memory value at once, so
        // isHighLightShown sees it straight away.
        preferences.edit().putBoolean("high_light_showed", true).apply();
    }

    private boolean isHighLightShown() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns false until markHighLightShown runs.
        return preferences.getBoolean("high_light_showed", false);
    }
}
