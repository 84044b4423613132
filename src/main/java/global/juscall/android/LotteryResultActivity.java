/*
 * Hosts the lottery result page in a bridged web view and turns the page's calls into app events.
 * checkAd tells the page whether an ad is loaded. showAd checks that the result belongs to this
 * user, may show an ad, then posts a LotteryResultEvent on the default EventBus. finishWeb posts
 * LotteryCreditsDoneEvent and closes the screen. The base activity picks one of the three
 * #/luckpop URLs and takes the layout and view from the overrides here.
 */
package global.juscall.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import butterknife.BindView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.cyvabex.ads.AdManager;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.res.R;

import global.juscall.android.base.BaseWebViewActivity;
import global.juscall.android.main.Models;
import global.juscall.android.purchase.CreditManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryResultActivity extends BaseWebViewActivity {

    @BindView(R.id.webView)
    BridgeWebView mWebView;

    /**
     * Same launch path as the history page: phones are forced to portrait on the caller, tablets
     * are not.
     */
    public static void start(Activity activity) {
        if (!AppUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = new Intent(activity, LotteryResultActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_lottery_result;
    }

    @Override
    protected BridgeWebView getWebView() {
        return mWebView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initWebView uses the bound mWebView, so it must run after super.onCreate.
        super.onCreate(savedInstanceState);
        initWebView();
    }

    private void initWebView() {
        mWebView.registerHandler("showAd", (data, function) -> {
            onShowAd(data, function);
        });

        mWebView.registerHandler("checkAd", (data, function) -> {
            onCheckAd(data, function);
        });

        // LotteryCreditsDoneEvent is handed on before finish(), so it still goes out from a live activity.
        mWebView.registerHandler("finishWeb", (data, function) -> {
            onFinishWeb(data, function);
        });
    }

    private void onShowAd(String data, CallBackFunction function) {

        try {
            // Malformed JSON throws and is caught below, so no LotteryResultEvent is built. Missing keys
            // fall back to "", 0 or false.
            JSONObject jsonObject = new JSONObject(data);
            String uri = jsonObject.optString("uri");
            String phone = MtcUeDb.Mtc_UeDbGetPhone();
            // The uri must equal the one built from this device's own phone number. A result
            // carrying any other uri posts nothing and shows no ad.
            if (!TextUtils.equals(uri, MtcUser.Mtc_UserFormUriX("phone", phone))) {
                /**
                 * 要确保 uri 跟用户相对应，不能跟其他人的抽奖信息搞混了
                 */
                return;
            }
            int awardCredits = jsonObject.optInt("awardCredits", 0);
            // A zero or absent awardCredits stops here, so no ad is shown and no event is posted.
            if (awardCredits == 0) {
                return;
            }
            String totalCredits = jsonObject.optString("credits");
            String lotteryName = jsonObject.optString("lotteryName");
            // adShown is true only when ads are loaded and one of them was shown.
            boolean adShown = false;
            // The ad is tried before the event is built, so subscribers learn whether it actually
            // appeared.
            if (AdManager.getInstance(this).isLoaded()) {
                adShown = AdManager.getInstance(this).show();
            }
            boolean isWinner = jsonObject.optBoolean("isWinner");
            // Argument order must match the event constructor: total credits parsed by
            // CreditManager from the string, winner flag, lottery name, award and adShown.
            Models.LotteryResultEvent event = new Models.LotteryResultEvent(CreditManager.parseCredit(totalCredits), isWinner, lotteryName, awardCredits, adShown);
            EventBus.getDefault().post(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onCheckAd(String data, CallBackFunction function) {
        String result;
        // The incoming data is not read; only the AdManager loaded state decides the answer.
        if (AdManager.getInstance(this).isLoaded()) {
            result = "1";
        } else {
            result = "0";
        }
        // The bridge callback takes text, so the page receives the string "1" or "0" rather than a
        // boolean.
        function.onCallBack(result);
    }

    private void onFinishWeb(String data, CallBackFunction function) {
        EventBus.getDefault().post(new Models.LotteryCreditsDoneEvent());
        finish();
    }

    @Override
    protected boolean isAdEnabled() {
        // This is the base class's ad switch. onShowAd calls AdManager directly whatever this
        // returns.
        return false;
    }

    @Override
    protected boolean isTestMode() {
        return false;
    }

    @Override
    protected String getPageName() {
        return "LotteryResultActivity";
    }

    @Override
    protected String getRegionUrl() {
        return "file:///android_asset/index.html#/luckpop";
    }

    @Override
    protected String getDefaultUrl() {
        return "https://webapp.example/app/credit/#/luckpop";
    }

    @Override
    protected String getDebugUrl() {
        return "https://webapp.example/app/webTest/#/luckpop";
    }
}
