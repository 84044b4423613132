/*
 * Runs the credits screen: a web page joined to Java through a JavaScript bridge, plus native ad
 * and reward handling. Handlers registered in initWebView let the page call into Java, and Java
 * calls back into the page through callHandler when EventBus events or reward results arrive. A
 * wheel spin runs clickWheel, which starts an AdManager load with this fragment as listener.
 * getWheelCredits then stores the page's result in wheelCredits and wheelType, and onImpression
 * later records that result as an award. Rewarded videos come from AdMob first and Unity Ads
 * second, and both paths end in grantVideoReward; EventBus registration spans the view's life,
 * while WebView and ad cleanup wait for onDestroy.
 */
package global.juscall.android.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.cyvabex.ads.AdLoader;
import com.cyvabex.ads.AdManager;
import com.cyvabex.analytics.AdEvents;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.app.JApplication;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.database.CallLog;
import com.cyvabex.model.CountryManager;
import com.cyvabex.res.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.settings.TestModeSettings;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.widget.UnityAdsManager;
import com.unity3d.ads.UnityAds;

import global.juscall.android.CreditsTaskCenterActivity;
import global.juscall.android.MyCreditsActivity;
import global.juscall.android.WheelResultActivity;
import global.juscall.android.callback.ProductListCallback;
import global.juscall.android.purchase.BuyCreditActivity;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.util.CreditsStore;
import global.juscall.android.util.RemoteConfig;
import global.juscall.android.util.UidHasher;
import global.juscall.android.widget.CenterDrawableTextView;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener interfaces: AdMob's rewarded video, AdLoader for the wheel ad, and
 * UnityAdsManager's. Several of their callbacks have empty bodies.
 */
public class CreditsFragment extends BaseRealmFragment implements RewardedVideoAdListener, AdLoader.Listener, UnityAdsManager.UnityAdsListener {

    @BindView(R.id.webView)
    BridgeWebView mWebView;
    @BindView(R.id.tv_credits)
    CenterDrawableTextView mTvCredits;
    @BindView(R.id.view_web)
    View mWebCreditsView;
    @BindView(R.id.view_empty)
    View mEmptyView;
    @BindView(R.id.btn_try_again)
    Button mBtnTryAgain;
    @BindView(R.id.view_introduce_credits)
    View mViewIntroduceCredits;
    @BindView(R.id.view_introduce_center)
    View mViewIntroduceCenter;
    @BindView(R.id.tv_go)
    TextView mTvGo;

    /**
     * Time of the last page load in ms. reloadWebPage compares against it so that automatic
     * reloads come at least 5 s apart.
     */
    private long lastReloadTime = 0;

    private RewardedVideoAd rewardedAd;

    private String placementId;

    /**
     * Kept as a single instance so onDestroy can cancel a pending delayed reload with
     * removeCallbacks.
     */
    private Runnable reloadTask = () -> reloadWebPage();

    /**
     * Written by handleWheelResult from the page's JSON and read later in onImpression. They start
     * as 0 and null and keep their last values until a matching result arrives.
     */
    private int wheelCredits;
    private String wheelType;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_credits;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so the @Subscribe handlers run only
        // while the bound views exist.
        EventBus.getDefault().register(this);
        // The manager is a shared singleton, so this fragment becomes its one listener and
        // replaces any earlier one.
        UnityAdsManager.getInstance().setListener(this);
        initWebView();

        //初始化Admob的激励视频
        placementId = getString(R.string.google_rewarded_video_placement_id);
        MobileAds.initialize(getActivity(), placementId);
        rewardedAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        rewardedAd.setRewardedVideoAdListener(this);
        // Preloads the ad so that a later clickWatchVideo from the page can show it at once.
        loadRewardedAd();
    }

    @Override
    public void onResume() {

        super.onResume();
        mWebView.onResume();
        // Passes the fragment lifecycle on to the WebView and the AdMob ad. onPause does the
        // reverse before calling the superclass.
        rewardedAd.resume(getActivity());
    }

    @Override
    public void onPause() {
        mWebView.onPause();
        rewardedAd.pause(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancels any delayed reload first, so reloadTask cannot run against the destroyed
        // WebView.
        mWebView.removeCallbacks(reloadTask);
        mWebView.destroy();
        rewardedAd.destroy(getActivity());
        // Drops the AdLoader listener that clickWheel registers through load(this).
        AdManager.getInstance(getActivity()).removeListener(this);
        super.onDestroy();
    }

    /**
     * The generated binding class attaches this to btn_try_again; it restarts the page load from
     * scratch.
     */
    @OnClick
    void onTryAgain() {
        loadWebPage();
    }

    @OnClick
    void openCenterActivity() {
        openTaskCenter();
    }

    /**
     * The generated binding attaches this to tv_credits, the credit counter.
     */
    @OnClick
    void showWindow(View v) {
        showCreditsPopup(v);
    }

    private void showCreditsPopup(View v) {
        View contentView = LayoutInflater.from(this.getActivity()).inflate(R.layout.layout_get_credits_window, null);
        // Sizes are given in dp and scaled by screen density. At density 2.0 the popup is 320 by
        // 240 px, and the x offset below is -136 px, which shifts it left of the anchor.
        int width = (int) (160 * AppUtils.getScreenDensity(this.getActivity()));
        int height = (int) (120 * AppUtils.getScreenDensity(this.getActivity()));

        PopupWindow popupWindow = new PopupWindow(contentView, width, height, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        int xOffset = -(int) (68 * AppUtils.getScreenDensity(this.getActivity()));
        int yOffset = 0;
        popupWindow.showAsDropDown(v, xOffset, yOffset);

        View viewItem = contentView.findViewById(R.id.rl_item);
        ImageView ivFlag = (ImageView) contentView.findViewById(R.id.iv_flag);
        View viewBtn = contentView.findViewById(R.id.tv_get_credits);
        TextView tvCountry = (TextView) contentView.findViewById(R.id.tv_country_iso);
        TextView tvFreeMinutes = (TextView) contentView.findViewById(R.id.tv_minutes);

        viewItem.setOnClickListener((view) -> openMyCredits(popupWindow, view));
        viewItem.setBackgroundDrawable(ThemeHelper.createRippleBackground());

        viewBtn.setOnClickListener((view) -> dismissPopup(popupWindow, view));
        viewBtn.setBackgroundDrawable(ThemeHelper.createRaisedButtonBackground(Color.parseColor("#FFB122")));

        // The newest call log (sorted by timestamp, descending) supplies the number whose country
        // and free-call count are shown. With no call logs, a fixed number and "IN" are used
        // instead.
        RealmResults<CallLog> list = realm.where(CallLog.class)
                .sort("timestamp", Sort.DESCENDING)
                .findAll();
        String uri;
        if (!list.isEmpty()) {
            uri = list.first().getAccountId();
        } else {
            uri = "+911122223333";
        }

        String isoCode;
        if (!list.isEmpty()) {
            // Looks up the country from the dial code of that number.
            isoCode = CountryManager.getIsoCodeForDialCode(getActivity(), CountryManager.getDialCodeOfNumber(uri));
        } else {
            isoCode = "IN";
        }

        // The free-call count for that number is formatted through the minute string resource.
        String validCallCount = String.valueOf(CreditManager.getFreeCallCount(getActivity(), uri));
        String freeCount = this.getString(R.string.Purchase_minute_format, validCallCount);

        ivFlag.setImageResource(RemoteConfig.getInstance().getCountryFlagResId(isoCode));
        tvCountry.setText(isoCode);
        tvFreeMinutes.setText(freeCount);
    }

    private void openMyCredits(PopupWindow popupWindow, View view) {
        popupWindow.dismiss();
        MyCreditsActivity.start(getActivity());
    }

    private static void dismissPopup(PopupWindow popupWindow, View view) {
        popupWindow.dismiss();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // Shows the stored credit count at once; onCreditsRefreshedEvent updates it later.
        mTvCredits.setText(String.valueOf(CreditManager.getCreditCount()));
        mBtnTryAgain.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());

        // In test mode, clearing the cache and history stops the page from being served from
        // cached resources.
        if (TestModeSettings.isTestMode()) {
            mWebView.clearCache(true);
            mWebView.clearHistory();
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21. Compatibility mode lets an https page
            // load some http content.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        loadWebPage();
        // A page start shows the web container and hides the empty view. Each load error logs its
        // reason and asks reloadWebPage for a throttled retry, so failures keep scheduling new
        // loads.
        mWebView.setWebViewClient(new BridgeWebViewClient(mWebView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mWebCreditsView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                EventLogger.logEvent("webWheelLoad");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                EventLogger.logEvent("webWheelLoadResult", "result", "Fail", "reason", description);
                reloadWebPage();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                EventLogger.logEvent("webWheelLoadResult", "result", "Ok");
            }
        });

        //注册供js调用的java方法
        mWebView.registerHandler("getUserInfo", (data, function) -> getUserInfo(mWebView.getUrl(), function));
        // Each name is what the page calls. data is the page's string; handlers that answer reply
        // through function.
        mWebView.registerHandler("getWheelCredits", (data, function) -> getWheelCredits(data, function));
        mWebView.registerHandler("clickWheel", (data, function) -> clickWheel(data, function));
        mWebView.registerHandler("clickTask", (data, function) -> clickTask(data, function));
        mWebView.registerHandler("clickWatchVideo", (data, function) -> watchVideo(data, function));
        mWebView.registerHandler("clickInvitation", (data, function) -> clickInvitation(data, function));
        mWebView.registerHandler("clickRefill", (data, function) -> clickRefill(data, function));
        mWebView.registerHandler("checkAd", (data, function) -> checkAd(data, function));
        mWebView.registerHandler("writeLog", (data, function) -> writeLog(data, function));

    }

    /** Answers only the app's own pages, the bundled one and its server's. */
    private static void getUserInfo(String url, CallBackFunction function) {
        // Because && binds tighter than ||, this returns when the URL is null or matches neither
        // prefix. The callback is then never invoked, so the page gets no answer. The prefixes
        // match the URLs loadWebPage loads.
        if (url == null || !url.startsWith("file:///android_asset/") && !url.startsWith("https://web.example/")) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            // Builds the phone-form URI, the same form that handleWheelResult compares against.
            result.put("uri", MtcUser.Mtc_UserFormUriX("phone", MtcUeDb.Mtc_UeDbGetPhone()));
            result.put("referralCode", UidHasher.getUidHash());
            result.put("uid", MtcUeDb.Mtc_UeDbGetUid());
            function.onCallBack(result.toString());

        } catch (JSONException e) {
            // On a JSON failure the callback is not invoked.
            e.printStackTrace();
        }
    }

    private static void writeLog(String data, CallBackFunction function) {
        DebugLog.logInfo("WebView CreditsFragment", data);
    }

    private void loadWebPage() {
        // Stamped before every load, so error-driven retries in reloadWebPage count from this
        // moment.
        lastReloadTime = System.currentTimeMillis();
        if (TestModeSettings.isTestMode()) {
            mWebView.loadUrl("https://web.example/app/test/#/");
        } else {
            // Remote config chooses between the bundled asset page and the server page; test mode
            // overrides both.
            if (RemoteConfig.getInstance().isLegacyWebVersion()) {
                mWebView.loadUrl("file:///android_asset/index.html");
            } else {
                mWebView.loadUrl("https://web.example/app/credit/#/");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreditsRefreshedEvent(Models.CreditsRefreshedEvent event) {
        // Rereads the count from CreditManager instead of taking it from the event.
        mTvCredits.setText(String.valueOf(CreditManager.getCreditCount()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWheelCreditsDoneEvent(Models.WheelCreditsDoneEvent event) {
        // The same notice is also sent by clickWheel when offline and by onImpression on success.
        mWebView.callHandler("getWheelCreditsDone", "", null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowIntroduceCreditsEvent(Models.ShowIntroduceCreditsEvent event) {
        showIntroduceWindow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWheelGameAdClosedEvent(Models.InterstitialAdClosedEvent event) {
        mWebView.callHandler("showWheelStar", "", null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReloadCreditsWebEvent(Models.ReloadCreditsWebEvent event) {
        // reload keeps the current URL. By contrast, loadWebPage picks the URL again and resets
        // the throttle time.
        mWebView.reload();
    }

    private void showIntroduceWindow() {
        // Shown at most once while the stored flag remains. The flag is written before the views
        // appear, and the preferences file and the key share one name.
        if (hasShownIntroduce()) {
            return;
        }

        markIntroduceShown();
        mViewIntroduceCredits.setVisibility(View.VISIBLE);
        mViewIntroduceCenter.setVisibility(View.VISIBLE);
        // Hides both views again after 3000 ms.
        mViewIntroduceCredits.postDelayed(() -> hideIntroduceWindow(), 3000);
        mTvGo.setBackgroundDrawable(ThemeHelper.createRaisedButtonBackground(Color.parseColor("#FFB122")));
    }

    private void hideIntroduceWindow() {
        mViewIntroduceCredits.setVisibility(View.GONE);
        mViewIntroduceCenter.setVisibility(View.GONE);
    }

    /**
     * Lets a caller send back presses into the page history. true means the press was used to go
     * back one page.
     */
    public boolean handleBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onReady(String placementId) {
        logDebug("onUnityAdsReady placementId:" + placementId);
        // Only the "rewardedVideo" placement updates the stored watch-video status: to 2 here and
        // to 1 in onStart. Other placements are only logged.
        if (TextUtils.equals(placementId, "rewardedVideo")) {
            CreditsStore.setWatchVideoStatus(getActivity(), 2);
        }
    }

    @Override
    public void onStart(String placementId) {
        logDebug("onUnityAdsStart placementId:" + placementId);
        if (TextUtils.equals(placementId, "rewardedVideo")) {
            CreditsStore.setWatchVideoStatus(getActivity(), 1);
        }
    }

    @Override
    public void onFinish(String placementId, UnityAds.FinishState state) {
        logDebug("onUnityAdsFinish placementId:" + placementId + "finishState:" + state);
        // Only COMPLETED leads to a reward, passing the Unity placement id. grantVideoReward
        // records a payment only when that id is "rewardedVideo".
        switch (state) {
            case ERROR:
                logDebug("unity ads error");
                break;
            case SKIPPED:
                logDebug("unity ads skipped");
                break;
            case COMPLETED:
                logDebug("unity ads completed");
                grantVideoReward(placementId, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(UnityAds.UnityAdsError error, String message) {
        logDebug("onUnityAdsError unityAdsError:" + error + "message:" + message);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        logDebug("onRewardedVideoAdLoaded");
        AdEvents.logAdLoadOk("google", "watchVideo", placementId);
    }

    @Override
    public void onRewardedVideoStarted() {
        logDebug("onRewardedVideoStarted");
        AdEvents.logAdImpression("google", "watchVideo", placementId);
    }

    /**
     * A shown AdMob rewarded ad cannot be shown again, so closing one starts the next load. That
     * way isLoaded is true for the next watchVideo.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        logDebug("onRewardedVideoAdClosed");
        //重新加载新的视频
        loadRewardedAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        logDebug("onRewarded RewardItem getType:" + rewardItem.getType() + " getAmount:" + rewardItem.getAmount());
        // AdMob rewards always pass "rewardedVideo", so they reach the payment branch of
        // grantVideoReward. The RewardItem amount is only logged; the credited amount comes from
        // remote config.
        grantVideoReward("rewardedVideo", false);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        logDebug("onRewardedVideoAdFailedToLoad error" + errorCode);
        AdEvents.logAdLoadFail("google", "watchVideo", placementId, errorCode);
    }

    /**
     * admob:加载视频信息
     */
    private void loadRewardedAd() {
        // Results arrive in onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad, and each
        // logs its own analytics event.
        rewardedAd.loadAd(placementId, new AdRequest.Builder().build());
        AdEvents.logAdLoad("google", "watchVideo", placementId);
    }

    private static void logDebug(String msg) {
        DebugLog.logInfo("CreditsFragment", msg);
    }

    private void getWheelCredits(String data, CallBackFunction function) {
        // The page's result string is handled only once the wheel ad started by clickWheel has
        // loaded. Otherwise only a timeout event is logged.
        if (AdManager.getInstance(getActivity()).isLoaded()) {
            handleWheelResult(data);
        } else {
            EventLogger.logEvent("wheelResult", "info", "request_time_out");
        }
    }

    private void watchVideo(String data, CallBackFunction function) {
        // AdMob is tried first and Unity second. If neither is ready while online, nothing is
        // shown.
        if (MtcDelegate.isNetworkConnected()) {
            if (this.rewardedAd.isLoaded()) {
                this.rewardedAd.show();
            } else {
                if (UnityAds.isReady("rewardedVideo")) {
                    UnityAdsManager.getInstance().showRewardedVideo(getActivity());
                }
            }
        } else {
            Toast.makeText(getActivity(), R.string.Network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void clickWheel(String data, CallBackFunction function) {
        boolean isConnected = MtcDelegate.isNetworkConnected();
        // Answers the page "1" when online and "0" when offline before doing anything else.
        function.onCallBack(isConnected ? "1" : "0");
        if (isConnected) {
            // Makes this fragment the AdLoader listener, so onImpression fires when the wheel ad
            // shows.
            AdManager.getInstance(getActivity()).load(this);
            EventLogger.logEvent("wheelgo");
        } else {
            Toast.makeText(getActivity(), R.string.Network_unavailable, Toast.LENGTH_SHORT).show();
            // Sends the same done notice that onImpression sends on success, so the page receives
            // it on both paths.
            mWebView.callHandler("getWheelCreditsDone", "", null);
        }
    }

    private void clickTask(String data, CallBackFunction function) {
        EventLogger.logEvent("creditsTaskCenterClick");
        openTaskCenter();
    }

    private void clickInvitation(String data, CallBackFunction function) {
        EventBus.getDefault().post(new Models.ShowInvitationTabEvent());
    }

    private void clickRefill(String data, CallBackFunction function) {
        BuyCreditActivity.launch(getActivity());
    }

    private void checkAd(String data, CallBackFunction function) {
        // Answers "1" when the wheel ad from AdManager has loaded and "0" otherwise.
        function.onCallBack(AdManager.getInstance(getActivity()).isLoaded() ? "1" : "0");
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onLoaded() {
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onClicked() {
    }

    /**
     * Acts only when the result's "uri" equals this user's phone URI. optInt and optString read a
     * missing value as 0 or as an empty string. Example: {"uri": own URI, "credits": 5, "type":
     * "x"} stores 5 and "x", then opens WheelResultActivity with them.
     */
    private void handleWheelResult(String result) {
        try {
            JSONObject rlt = new JSONObject(result);
            String uri = rlt.optString("uri");
            if (TextUtils.equals(uri, MtcUser.Mtc_UserFormUriX("phone", MtcUeDb.Mtc_UeDbGetPhone()))) {
                wheelCredits = rlt.optInt("credits");
                wheelType = rlt.optString("type");
                EventLogger.logEvent("wheelResult", "type", wheelType, "credits", String.valueOf(wheelCredits));
                WheelResultActivity.launch(getActivity(), wheelCredits, wheelType, 1, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImpression() {
        // Runs when the wheel ad is shown. The award is getAllowedCredits applied to today's
        // stored total and the wheel credits scaled by CreditManager.
        float totalAllowedCredits = CreditsStore.getAllowedCredits(CreditsStore.getTodayCredits(getContext()), CreditManager.scaledToCredit(wheelCredits));
        EventLogger.logEvent("promotion", "type", wheelType, "from", "wheel");
        PaymentRecorder.recordAwardPayment(totalAllowedCredits, wheelType, null, new PaymentRecorder.ResultCallback() {
            @Override
            public void onSuccess() {
                EventLogger.logEvent("promotionResult", "type", wheelType, "from", "wheel", "reason", "Ok");
                mWebView.callHandler("getWheelCreditsDone", "", null);
                // The toast needs a positive amount and an attached fragment, because getContext
                // returns null after the fragment detaches.
                if (totalAllowedCredits > 0.0F && getContext() != null) {
                    Toast.makeText(getContext(), R.string.Add_free_credits_successfully, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure() {
                EventLogger.logEvent("promotionResult", "type", wheelType, "from", "wheel", "reason", "Fail");
            }
        });
    }

    private void openTaskCenter() {
        // Reached from the tv_go click and from the page's clickTask handler; when offline it only
        // shows a toast.
        if (MtcDelegate.isNetworkConnected()) {
            CreditsTaskCenterActivity.start(getActivity());
        } else {
            Toast.makeText(getActivity(), R.string.Network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void reloadWebPage() {
        long now = System.currentTimeMillis();
        // Allows at most one load per 5 s. Example: with lastReloadTime 10000 and now 12000, the
        // check 15000 < 12000 fails, so reloadTask is posted to run 5 s later. At about 17000 it
        // comes back here and loads, since 15000 < 17000.
        if (lastReloadTime + TimeUnit.SECONDS.toMillis(5) < now) {
            lastReloadTime = now;
            loadWebPage();
        } else {
            mWebView.postDelayed(reloadTask, TimeUnit.SECONDS.toMillis(5));
        }
    }

    private void markIntroduceShown() {
        getActivity().getSharedPreferences("key_ever_showed_introduce_window", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("key_ever_showed_introduce_window", true)
                .apply();
    }

    private boolean hasShownIntroduce() {
        SharedPreferences sp = getActivity().getSharedPreferences("key_ever_showed_introduce_window", Context.MODE_PRIVATE);
        return sp.getBoolean("key_ever_showed_introduce_window", false);
    }

    private void grantVideoReward(String placementId, boolean isUnityAds) {
        // When the user type is "2", the dialog is shown and nothing is recorded or logged.
        if (TextUtils.equals("2", CreditManager.getUserType())) {
            CreditManager.showFakeUserDialog(getActivity());
            return;
        }

        float todayCredits = CreditsStore.getTodayCredits(getActivity());
        // Nothing is granted once today's credits reach the limit that CreditsStore checks.
        if (CreditsStore.isCreditLimitReached(todayCredits)) {
            return;
        }

        final String type = isUnityAds ? "unityVideo" : "googleRewardedVideo";

        // This event is logged before the placement check. A Unity completion on another placement
        // therefore logs a promotion with no result event.
        EventLogger.logEvent("promotion", "type", type);
        if (TextUtils.equals(placementId, "rewardedVideo")) {
            try {
                // The base amount comes from remote config for the profile's country code, then
                // passes through getAllowedCredits with today's total.
                float credits = CreditsStore.getAllowedCredits(todayCredits, RemoteConfig.getInstance().getWatchVideoCredits(MtcProfDb.Mtc_ProfDbGetCountryCode()));
                PaymentRecorder.recordFreePayment("rewardedVideo", credits, new PaymentRecorder.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        EventLogger.logEvent("promotionResult", "type", type, "reason", "Ok");
                        // Recomputes today's total from the award history, so the next limit check
                        // sees this grant.
                        refreshTodayCredits();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.Add_free_credits_successfully, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure() {
                        EventLogger.logEvent("promotionResult", "type", type, "reason", "Fail");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshTodayCredits() {
        PaymentRecorder.getAwardHistory(new ProductListCallback() {
            @Override
            public void onProductsLoaded(ArrayList<PaymentRecorder.OrderRecord> data) {
                // Sums the cost of today's records only. Example: records of 1.5 and 2.0 from
                // today and 3.0 from yesterday give 3.5.
                float todayCredits = 0;
                for (PaymentRecorder.OrderRecord record : data) {
                    if (DateUtils.isToday(record.time)) {
                        todayCredits += record.cost;
                    }
                    if ("fiveStar".equals(record.productId)) {
                        // Any "fiveStar" record sets the rate status to 2, whatever its date.
                        CreditsStore.setRateFiveStarsStatus(JApplication.instance, 2);
                    }
                }
                // Uses the application instance rather than getActivity, which can be null if the
                // fragment has detached when this callback runs.
                CreditsStore.setTodayCredits(JApplication.instance, todayCredits);
            }

            @Override
            public void onError(String error) {

            }
        });
    }
}
