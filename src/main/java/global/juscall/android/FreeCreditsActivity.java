/*
 * Screen offering several ways to earn free credits: rating the app, watching a rewarded video,
 * completing app-wall offers, inviting friends and sharing. onCreate builds the views, registers
 * this activity as the Unity Ads and Tapjoy listener, and subscribes to EventBus. Ad callbacks
 * write per-feature status codes into CreditsStore and refresh the matching label. A finished
 * video, or a rise in the app-wall balance, is checked against today's cap and recorded through
 * PaymentRecorder; on success, refreshEarnings recomputes earnedToday from today's award history.
 * earnedToday is the shared state that every limit check reads, and onDestroy saves it back to
 * CreditsStore.
 */
package global.juscall.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appbase.WeakHandler;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.res.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.widget.TapjoyManager;
import com.cyvabex.widget.UnityAdsManager;
import com.tapjoy.TJPlacement;
import com.unity3d.ads.UnityAds;

import global.juscall.android.callback.ProductListCallback;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.util.CreditsStore;
import global.juscall.android.util.RemoteConfig;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FreeCreditsActivity extends BaseTapJoySessionActivity implements View.OnClickListener, TapjoyManager.TapjoyListener, UnityAdsManager.UnityAdsListener {

    /**
     * Carries app-wall label refreshes as MSG_REFRESH_APPWALL_STATUS messages. The Tapjoy
     * callbacks post here instead of touching views directly, and onDestroy drops any message
     * still pending.
     */
    private WeakActivityHandler handler = new WeakActivityHandler(this);
    private TextView statusText;
    private TextView watchVideoStatus;
    private TextView appWallStatus;
    private TextView totalEarned;

    /**
     * Set when the app wall is shown, so the next balance response is stored as the baseline in
     * baselineBalance.
     */
    private boolean waitingForAppWall = false;
    /**
     * Tapjoy currency balance captured when the app wall is shown. A later balance minus this
     * value is the amount the offers earned.
     */
    private int baselineBalance;
    /**
     * Set when the app wall closes, so the next balance response is checked for a payout.
     * onCurrencyBalance clears it as soon as it reads it.
     */
    private boolean appWallDismissed = false;
    /**
     * Credits awarded today. setupViews seeds it from CreditsStore, refreshEarnings replaces it
     * with a fresh sum, and onDestroy saves it. Every daily-limit check reads this value.
     */
    private float earnedToday = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_credit);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Get_free_credit));
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color));
        // Must run before the refresh calls below, because they write into the TextViews that
        // setupViews assigns; calling them earlier would dereference null fields.
        setupViews();

        // Asks Tapjoy to prepare the app wall, so onContentReady can later mark it available.
        TapjoyManager.getInstance().requestAppWallIfNeeded(this);
        UnityAdsManager.getInstance().setListener(this);
        TapjoyManager.getInstance().setListener(this);

        EventLogger.logFreeCredits();

        refreshEarnings();
        refreshFiveStarStatus();
        refreshVideoStatus();
        refreshAppWallStatus();

        // Registered last, and unregistered in onDestroy, so onRateFiveSubmitted only fires while
        // this screen exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes today's total each time the screen returns to the front, so awards recorded
        // while another screen was shown are counted.
        refreshEarnings();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops any queued app-wall refresh so no message reaches a destroyed activity.
        handler.removeMessages(WeakActivityHandler.MSG_REFRESH_APPWALL_STATUS);
        // Saves the latest total so the next setupViews can seed earnedToday before the award
        // history loads.
        CreditsStore.setTodayCredits(this, earnedToday);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReady(final String placementId) {
        logDebug("onUnityAdsReady placementId:" + placementId);
        // Only the "rewardedVideo" placement changes state. Status 2 makes refreshVideoStatus show
        // either the bonus amount or the limit-reached text.
        if (TextUtils.equals(placementId, "rewardedVideo")) {
            CreditsStore.setWatchVideoStatus(this, 2);
            refreshVideoStatus();
        }
    }

    @Override
    public void onStart(String placementId) {
        logDebug("onUnityAdsStart placementId:" + placementId);
        if (TextUtils.equals(placementId, "rewardedVideo")) {
            // Status 1 is shown as the waiting text while the video plays.
            CreditsStore.setWatchVideoStatus(this, 1);
            refreshVideoStatus();
        }
    }

    @Override
    public void onFinish(String placementId, UnityAds.FinishState finishState) {
        logDebug("onUnityAdsFinish placementId:" + placementId + "finishState:" + finishState);
        // Only COMPLETED can grant credits. ERROR and SKIPPED are just logged.
        switch (finishState) {
            case ERROR:
                logDebug("unity ads error");
                break;
            case SKIPPED:
                //视频播放被用户跳过
                logDebug("unity ads skipped");
                break;
            case COMPLETED:
                //视频成功播放完成
                logDebug("unity ads completed");
                // When the user type is "2", a dialog is shown instead and nothing is recorded.
                if (TextUtils.equals("2", CreditManager.getUserType())) {
                    CreditManager.showFakeUserDialog(FreeCreditsActivity.this);
                    return;
                }
                // Once today's cap is reached, a completed video earns nothing.
                if (CreditsStore.isCreditLimitReached(earnedToday)) {
                    return;
                }
                if (TextUtils.equals(placementId, "rewardedVideo")) {
                    try {
                        // The reward amount comes from remote config for the current country code.
                        // getAllowedCredits then adjusts it against earnedToday before it is
                        // recorded.
                        float credits = RemoteConfig.getInstance().getWatchVideoCredits(MtcProfDb.Mtc_ProfDbGetCountryCode());
                        credits = CreditsStore.getAllowedCredits(earnedToday, credits);
                        EventLogger.logEvent("promotion", "type", "unityVideo");
                        PaymentRecorder.recordFreePayment("rewardedVideo", credits, new PaymentRecorder.ResultCallback() {
                            @Override
                            public void onSuccess() {
                                EventLogger.logEvent("promotionResult", "type", "unityVideo", "reason", "Ok");
                                // On success, the history is reloaded, so earnedToday and the
                                // total label include this award.
                                refreshEarnings();
                            }

                            @Override
                            public void onFailure() {
                                EventLogger.logEvent("promotionResult", "type", "unityVideo", "reason", "Fail");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onError(UnityAds.UnityAdsError unityAdsError, String s) {
        logDebug("onUnityAdsError unityAdsError:" + unityAdsError + "message:" + s);
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        logDebug("onContentReady TJPlacement:" + tjPlacement.getName());
        // Status 2 means the wall has content. The refresh is posted through the handler instead
        // of being run inline.
        if (TextUtils.equals(tjPlacement.getName(), "appwall")) {
            CreditsStore.setAppWallStatus(this, 2);
            handler.sendEmptyMessage(WeakActivityHandler.MSG_REFRESH_APPWALL_STATUS);
        }
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        logDebug("onContentShow TJPlacement:" + tjPlacement.getName());
        if (TextUtils.equals(tjPlacement.getName(), "appwall")) {
            // The flag is set before the request so that whichever balance response arrives next
            // is stored as the baseline.
            waitingForAppWall = true;
            TapjoyManager.getInstance().requestAppWall(this);

            CreditsStore.setAppWallStatus(this, 1);
            handler.sendEmptyMessage(WeakActivityHandler.MSG_REFRESH_APPWALL_STATUS);
        }
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        logDebug("onContentDismiss TJPlacement:" + tjPlacement.getName());
        if (TextUtils.equals(tjPlacement.getName(), "appwall")) {
            // Only marks the dismissal. The payout check happens in the next onCurrencyBalance.
            appWallDismissed = true;
        }
    }

    @Override
    public void onCurrencyBalance(String currencyName, int balance) {
        logDebug("onGetCurrencyBalanceResponse currencyName:" + currencyName + "balance: " + balance);
        // The first balance response after the wall is shown becomes the baseline. If the same
        // response also finds appWallDismissed set, the difference is 0 and nothing is recorded.
        if (waitingForAppWall) {
            baselineBalance = balance;
            waitingForAppWall = false;
        }
        if (appWallDismissed) {
            // The flag is cleared before any early return, so each dismissal leads to at most one
            // payout attempt.
            appWallDismissed = false;
            if (TextUtils.equals("2", CreditManager.getUserType())) {
                CreditManager.showFakeUserDialog(FreeCreditsActivity.this);
                return;
            }
            if (CreditsStore.isCreditLimitReached(earnedToday)) {
                return;
            }
            // Example: a baseline of 300 and a balance of 550 give a diff of 250, which becomes
            // 2.5 credits. Dividing by 100.0f avoids the integer result 2. No increase means
            // nothing is recorded.
            if (balance > baselineBalance) {
                int diff = balance - baselineBalance;
                float allowedCredit = CreditsStore.getAllowedCredits(earnedToday, diff / 100.0f);
                PaymentRecorder.recordFreePayment("appwall", allowedCredit, new PaymentRecorder.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        refreshEarnings();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        }
    }

    /**
     * EventBus delivers this on the main thread, so the rating label can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRateFiveSubmitted(CreditsStore.RateFiveStarsSubmittedEvent event) {
        refreshFiveStarStatus();
    }

    private void showFiveStarDialog() {
        // The rating dialog opens unless the status is 2. That is the status refreshEarnings sets
        // once a "fiveStar" award exists, and it is shown as Completed.
        if (CreditsStore.getRateFiveStarsStatus(this) != 2) {
            new FiveStarFragment().show(getSupportFragmentManager(), "fiveStar");
        }
    }

    private void setupViews() {
        {
            View fiveStarView = findViewById(R.id.group_rate_five_star);
            // The whole rating group is hidden unless remote config enables it. The row's click
            // listener is still attached.
            fiveStarView.setVisibility(RemoteConfig.getInstance().isRateFiveStarShown() ? View.VISIBLE : View.GONE);
        }
        View five = findViewById(R.id.rl_five_stars);
        five.setOnClickListener(this);

        View video = findViewById(R.id.rl_watch_video);
        video.setOnClickListener(this);

        View wall = findViewById(R.id.rl_app_wall);
        wall.setOnClickListener(this);

        View invite = findViewById(R.id.rl_invite_friends);
        invite.setOnClickListener(this);

        View share = findViewById(R.id.rl_share_with_friends);
        share.setOnClickListener(this);

        // Each status label is looked up inside its own row view, not in the whole layout.
        statusText = (TextView) five.findViewById(R.id.tv_status);
        watchVideoStatus = (TextView) video.findViewById(R.id.tv_watch_video_status);
        appWallStatus = (TextView) wall.findViewById(R.id.tv_app_wall_status);
        totalEarned = (TextView) findViewById(R.id.tv_total_earned);
        // Seeds the total from the saved value, so limit checks made before the award history
        // returns are not based on 0.
        earnedToday = CreditsStore.getTodayCredits(this);
        // Shows the stored units until refreshEarnings replaces them with the scaled sum for
        // today.
        totalEarned.setText(String.valueOf(CreditsStore.getTodayCreditUnits(this)));
        ((TextView) findViewById(R.id.tv_today_max)).setText(String.valueOf(RemoteConfig.getInstance().getMaxDailyCreditUnits()));
        ((TextView) invite.findViewById(R.id.tv_invite_friends_status)).setText(getString(R.string.Bonus_format, String.valueOf(RemoteConfig.getInstance().getInviteFriendsCreditUnits())));
        ((TextView) share.findViewById(R.id.tv_share_with_friends_status)).setText(getString(R.string.Bonus_format, String.valueOf(RemoteConfig.getInstance().getShareCreditUnits())));
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped row. Invite and share open their own screens, while
        // the other rows act here.
        int id = v.getId();
        if (id == R.id.rl_five_stars) {
            showFiveStarDialog();
        } else if (id == R.id.rl_watch_video) {
            watchVideo();
        } else if (id == R.id.rl_app_wall) {
            showAppWall();
        } else if (id == R.id.rl_invite_friends) {
            startActivity(new Intent(this, InviteFriendsActivity.class));
        } else if (id == R.id.rl_share_with_friends) {
            startActivity(new Intent(this, ShareWithFriendsActivity.class));
        }
    }

    private void showAppWall() {
        TapjoyManager.getInstance().showAppWall();
    }

    private void watchVideo() {
        // Refreshes the label from the stored status just before asking Unity Ads to play the
        // video.
        refreshVideoStatus();
        UnityAdsManager.getInstance().showRewardedVideo(this);
    }

    private void refreshEarnings() {
        // Loads the award history asynchronously and replaces earnedToday with the sum of today's
        // records. If loading fails, the old total and label stay.
        PaymentRecorder.getAwardHistory(new ProductListCallback() {
            @Override
            public void onProductsLoaded(ArrayList<PaymentRecorder.OrderRecord> products) {
                float totalCredits = 0;
                for (PaymentRecorder.OrderRecord product : products) {
                    // Only records dated today count toward the total. For example, records of 1.0
                    // today, 0.5 today and 2.0 yesterday give 1.5.
                    if (DateUtils.isToday(product.time)) {
                        totalCredits += product.cost;
                    }
                    // Any "fiveStar" record, from any date, marks the rating as done.
                    if ("fiveStar".equals(product.productId)) {
                        CreditsStore.setRateFiveStarsStatus(FreeCreditsActivity.this, 2);
                        refreshFiveStarStatus();
                    }
                }
                FreeCreditsActivity.this.earnedToday = totalCredits;
                totalEarned.setText(String.valueOf(CreditManager.toScaled(totalCredits)));
            }

            @Override
            public void onError(String errorMsg) {

            }
        });
    }

    private void refreshFiveStarStatus() {
        // Maps status 0, 1 and 2 to their labels. Any other value leaves the text unchanged.
        switch (CreditsStore.getRateFiveStarsStatus(this)) {
            case 0:
                statusText.setText(R.string.Bonus_02);
                break;
            case 1:
                statusText.setText(R.string.Waiting);
                break;
            case 2:
                statusText.setText(R.string.Completed);
                break;
        }
    }

    private void refreshVideoStatus() {
        switch (CreditsStore.getWatchVideoStatus(this)) {
            case 0:
                watchVideoStatus.setText("");
                break;
            case 1:
                watchVideoStatus.setText(R.string.Waiting_to);
                break;
            case 2:
                // At status 2, the label shows either the limit-reached text or the per-country
                // video bonus in units from remote config.
                boolean limitReached = CreditsStore.isCreditLimitReached(earnedToday);
                String text = limitReached ? getString(R.string.Bonus_00) : getString(R.string.Bonus_format, String.valueOf(RemoteConfig.getInstance().getWatchVideoCreditUnits(MtcProfDb.Mtc_ProfDbGetCountryCode())));
                watchVideoStatus.setText(text);
                break;
        }
    }

    private void refreshAppWallStatus() {
        switch (CreditsStore.getAppWallStatus(this)) {
            case 0:
                appWallStatus.setText("");
                break;
            case 1:
                appWallStatus.setText(R.string.Waiting_to);
                break;
            case 2:
                // At status 2, the label shows either the limit-reached text or the prompt to
                // complete an offer.
                boolean limitReached = CreditsStore.isCreditLimitReached(earnedToday);
                String text = limitReached ? getString(R.string.Bonus_00) : getString(R.string.Bonus_complete_offer);
                appWallStatus.setText(text);
                break;
        }
    }

    @Override
    public void onConnected() {

    }

    /**
     * Every debug line from this screen is logged under this activity's tag.
     */
    private static void logDebug(String msg) {
        DebugLog.logInfo("FreeCreditsActivity", msg);
    }

    /**
     * Handler subclass whose onMessage receives the owning activity. Only
     * MSG_REFRESH_APPWALL_STATUS is acted on, and any other message is ignored.
     */
    private static class WeakActivityHandler extends WeakHandler<FreeCreditsActivity> {

        private static final int MSG_REFRESH_APPWALL_STATUS = 1;

        public WeakActivityHandler(FreeCreditsActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(Message msg, FreeCreditsActivity owner) {
            if (msg.what == MSG_REFRESH_APPWALL_STATUS) {
                owner.refreshAppWallStatus();
            }
        }

    }
}
