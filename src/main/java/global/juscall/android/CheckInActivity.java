/*
 * Shows a web check-in page in a BridgeWebView and returns the credits it awards to the calling
 * activity. The page sends a JSON result through the getCheckinCredits bridge handler. If
 * AdManager already has an ad loaded, the result is applied at once. Otherwise it is stored in
 * pendingResult, an ad load starts with this activity as listener, and the result is applied when
 * that load succeeds or fails. handleResult accepts a result only when its uri matches the current
 * user's phone URI, then finishes with RESULT_OK and the credits and type as extras.
 */
package global.juscall.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import butterknife.BindView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.cyvabex.ads.AdLoader;
import com.cyvabex.ads.AdManager;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.sdk.DebugLog;

import global.juscall.android.base.BaseWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInActivity extends BaseWebViewActivity implements AdLoader.Listener {
    /**
     * Set once pendingResult has been handled for the current ad load, so that onLoaded and
     * onFailed cannot apply it twice; onLoading clears it.
     */
    private boolean resultSent;
    /**
     * Non-null only while the dialog shown by onLoading is still up.
     */
    private ProgressDialog progressDialog;

    /**
     * JSON from the page, held while an ad loads and then handed to handleResult by
     * dismissLoading.
     */
    private String pendingResult;

    @BindView(R.id.webView)
    BridgeWebView mWebView;


    /**
     * The orientation lock applies to the calling activity before the check-in screen starts. The
     * caller reads extra_credits and extra_type from the result delivered for requestCode.
     */
    public static void launch(Activity activity, int requestCode) {
        if (!AppUtils.isTablet(activity)) {
            // phones are kept in portrait
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Intent intent = new Intent(activity, CheckInActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_checkin;
    }

    @Override
    protected BridgeWebView getWebView() {
        return mWebView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWebView();

        EventLogger.logEvent("checkInShow");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // load hands this activity to AdManager as its listener, so it is removed here once the
        // screen is destroyed.
        AdManager.getInstance(this).removeListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EventLogger.logEvent("checkInShowResult", "result", "cancel");
    }

    private void setupWebView() {
        // The overrides only add load analytics; each one calls super so the jsbridge client keeps
        // its own handling.
        mWebView.setWebViewClient(new BridgeWebViewClient(mWebView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                EventLogger.logEvent("webCheckinLoad");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                EventLogger.logEvent("webCheckinLoadResult", "result", "Fail", "reason", description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                EventLogger.logEvent("webCheckinLoadResult", "result", "Ok");
            }
        });

        // The web page calls these handler names through the bridge.
        mWebView.registerHandler("getCheckinCredits", (data, function) -> onGetCheckinCredits(data, function));
        mWebView.registerHandler("finishWeb", (data, function) -> onFinishWeb(data, function));
    }


    private void handleResult(String json) {

        try {
            log("launchWheelResult");
            // Example: for {"uri": U, "credits": 5, "type": "t"}, where U equals the user's phone
            // URI, the activity finishes with extra_credits 5 and extra_type "t". A missing
            // credits key gives 0, and a missing type gives an empty string.
            JSONObject object = new JSONObject(json);
            String uri = object.optString("uri");
            String mtcUri = MtcUser.Mtc_UserFormUriX("phone", MtcUeDb.Mtc_UeDbGetPhone());
            // A uri belonging to another user is ignored: no result is set and the screen stays
            // open.
            if (TextUtils.equals(uri, mtcUri)) {
                int credits = object.optInt("credits");
                String type = object.optString("type");

                EventLogger.logEvent("checkInResult", "type", type, "credits", String.valueOf(credits));

                Intent intent = new Intent();
                intent.putExtra("extra_credits", credits);
                intent.putExtra("extra_type", type);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged, so the screen stays open.
            log("launchWheelResult error : json " + json);
        }
    }

    private void onGetCheckinCredits(String data, CallBackFunction function) {
        boolean isLoaded = AdManager.getInstance(this).isLoaded();
        log("onGetCheckinCredits loaded " + String.valueOf(isLoaded));
        EventLogger.logEvent("checkInShowResult", "result", "Ok");
        if(isLoaded) {
            handleResult(data);
        } else {
            // the result is handled once the ad loader reports back
            pendingResult = data;
            AdManager.getInstance(this).load(this);
            // The page gets an empty reply right away; the stored result is applied later, in
            // dismissLoading.
            function.onCallBack("");
        }
    }

    private void onFinishWeb(String data, CallBackFunction function) {
        // Closing from the page finishes without calling setResult here.
        EventLogger.logEvent("checkInShowResult", "result", "close");

        finish();
    }


    private static void log(String message) {
        DebugLog.logInfo("CheckInActivity", message);
    }

    @Override
    protected String getPageName() {
        return "CheckInActivity";
    }

    @Override
    protected String getRegionUrl() {
        // This and the neighbouring URL overrides supply BaseWebViewActivity with a bundled asset
        // route and two remote routes.
        return "file:///android_asset/index.html#/checkin";
    }

    @Override
    protected String getDefaultUrl() {
        return "https://webapp.example/app/credit/#/checkin";
    }

    @Override
    protected String getDebugUrl() {
        return "https://webapp.example/app/test/#/checkin";
    }

    @Override
    protected boolean shouldApplyTheme() {
        return false;
    }

    @Override
    protected boolean isPhone() {
        return false;
    }


    @Override
    public void onLoading() {
        // Each new load clears resultSent so that its completion can deliver the stored result.
        resultSent = false;
        progressDialog = ProgressDialog.show(this, "", getString(R.string.Loading));
    }

    /**
     * Success and failure end the same way, so the stored result is handled even when no ad became
     * available.
     */
    @Override
    public void onLoaded() {
        dismissLoading();
    }

    @Override
    public void onFailed() {
        dismissLoading();
    }

    /**
     * Impressions and clicks need no action on this screen.
     */
    @Override
    public void onImpression() {

    }

    @Override
    public void onClicked() {

    }

    /**
     * The dialog is dismissed only if onLoading showed it. handleResult then runs at most once
     * until the next onLoading.
     */
    private void dismissLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (!resultSent) {
            handleResult(pendingResult);
            resultSent = true;
        }

    }

}
