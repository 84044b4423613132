/*
 * Hosts a lucky-draw web page in a bridge web view and links it to native code. The page calls
 * four registered handlers to get the user's identity, open the draw or history screens and write
 * logs, and native code calls back into the page through getLotteryCreditsDone. Outcomes arrive
 * through setLotteryResult: a win with credits is paid at once, while a shown non-winning result
 * is kept until redeemLuckyPrize records it, which an ad click triggers. Both paths then clear the
 * stored state. setActivity must be called first, or the draw and history handlers do nothing.
 */
package global.juscall.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.cyvabex.ads.AdLoader;
import com.cyvabex.ads.AdManager;
import com.cyvabex.appstate.DeviceHelper;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.settings.TestModeSettings;

import global.juscall.android.LotteryHistoryActivity;
import global.juscall.android.LotteryResultActivity;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.util.RemoteConfig;
import global.juscall.android.util.UidHasher;

import org.json.JSONException;
import org.json.JSONObject;

public class LuckyGuyLayout extends FrameLayout implements AdLoader.Listener {

    private BridgeWebView webView;

    /**
     * isWinner, lotteryName, awardCredits and isShowing hold the last result from setLotteryResult
     * until resetLuckyState clears them; redeemLuckyPrize reads them.
     */
    private boolean isWinner;
    private String lotteryName;
    private int awardCredits;

    private Activity activity;

    private boolean isShowing;

    public LuckyGuyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LuckyGuyLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupWebView();
    }

    public void getLotteryCreditsDone() {
        if (webView != null) {
            // Sends an empty payload with no response callback, so this only notifies the page.
            webView.callHandler("getLotteryCreditsDone", "", null);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // attachToRoot is true, so the lookup for the web view below searches this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_lucky_guy, this, true);

        setBackgroundColor(Color.TRANSPARENT);

        webView = (BridgeWebView) findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // JavaScript must be on for the page and the bridge handlers to work.
        webView.getSettings().setJavaScriptEnabled(true);

        //add cache
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setAllowFileAccess(false);

        webView.getSettings().setSavePassword(false);

        if (DeviceHelper.isLollipopOrLater()) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (DeviceHelper.isJellyBeanOrAbove()) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // The page source is chosen in this order: the test server in test mode, then the bundled
        // asset copy when the remote flag asks for the legacy version, and otherwise the
        // production server.
        if (TestModeSettings.isTestMode()) {
            webView.loadUrl("https://app.example/app/test/#/luckdraw");
        } else if (RemoteConfig.getInstance().isLegacyWebVersion()) {
            webView.loadUrl("file:///android_asset/index.html#/luckdraw");
        } else {
            webView.loadUrl("https://app.example/app/credit/#/luckdraw");
        }

        // The URL is read when the page calls the handler, so the reply depends on which page is
        // loaded at that moment.
        webView.registerHandler("getUserInfo", (data, function) -> getUserInfo(webView.getUrl(), function));
        webView.registerHandler("openDraw", (data, function) -> openDraw(data, function));
        webView.registerHandler("openHistory", (data, function) -> openHistory(data, function));
        webView.registerHandler("writeLog", (data, function) -> writeLog(data, function));
    }

    /** Answers only the app's own pages, the bundled one and its server's. */
    private static void getUserInfo(String url, CallBackFunction function) {
        // A null URL or one from any other origin returns without calling the callback, so the
        // page's request gets no reply.
        if (url == null || !url.startsWith("file:///android_asset/") && !url.startsWith("https://app.example/")) {
            return;
        }
        try {
            JSONObject uriObj = new JSONObject();
            // The reply is a JSON string holding the user's phone URI, a referral code from
            // UidHasher and the uid.
            uriObj.put("uri", MtcUser.Mtc_UserFormUriX("phone", MtcUeDb.Mtc_UeDbGetPhone()));
            uriObj.put("referralCode", UidHasher.getUidHash());
            uriObj.put("uid", MtcUeDb.Mtc_UeDbGetUid());
            function.onCallBack(uriObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void writeLog(String data, CallBackFunction function) {
        DebugLog.logInfo("WebView LuckyGuyLayout", data);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setLotteryResult(float creditAmount, boolean isWinner, String lotteryName, int awardCredits, boolean isShowing) {
        logMessage("setLuckyRemote credit:" + creditAmount + " isWinner:" + isWinner + " lotteryName:" + lotteryName + " awardCredits:" + awardCredits + " show:" + isShowing);
        this.isWinner = isWinner;
        this.lotteryName = lotteryName;
        this.awardCredits = awardCredits;
        this.isShowing = isShowing;

        // Only a win with a positive amount is paid here; any other result stays stored in the
        // fields.
        if (isWinner && creditAmount > 0) {
            CreditManager.setCredit(creditAmount);
            Toast.makeText(getContext(), R.string.Add_free_credits_successfully, Toast.LENGTH_SHORT).show();

            // After the reset isShowing is false, so a later ad click finds nothing to record for
            // this result.
            resetLuckyState();
        }
    }

    private void openDraw(String data, CallBackFunction function) {
        if (activity != null) {
            logMessage("onOpenDraw WheelGameAdLoader isLoaded:" + AdManager.getInstance(getContext()).isLoaded());
            logMessage("onOpenDraw");
            // Starts an ad load with this layout as its listener and opens the result screen at
            // once, without waiting for the ad.
            AdManager.getInstance(getContext()).setPlacementId(activity.getString(R.string.google_box_placement_id)).load(LuckyGuyLayout.this);

            LotteryResultActivity.start(activity);
        }
    }

    private void openHistory(String data, CallBackFunction function) {
        if (activity != null) {
            LotteryHistoryActivity.start(activity);
        }
    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onLoaded() {

    }

    @Override
    public void onImpression() {
        logMessage("onAdClosed");
    }

    /**
     * Of the ad callbacks, only a click leads to redeeming a stored result.
     */
    @Override
    public void onClicked() {
        logMessage("onAdClosedForLucky");
        redeemLuckyPrize();
    }

    public void redeemLuckyPrize() {
        // Records only a shown, non-winning result that has a name; the reset after recording
        // means a second call records nothing.
        if (!isWinner && isShowing && !TextUtils.isEmpty(lotteryName)) {
            PaymentRecorder.recordLotteryAd(getContext(), lotteryName, awardCredits);
            resetLuckyState();
        }
    }

    private void resetLuckyState() {
        isWinner = false;
        isShowing = false;
        // An empty name also makes the redeem check fail until a new result arrives.
        lotteryName = "";
        awardCredits = 0;
    }

    private static void logMessage(String message) {
        DebugLog.logInfo("LuckyGuyLayout", message);
    }
}
