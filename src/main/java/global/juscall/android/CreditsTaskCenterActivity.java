/*
 * Hosts a web task page in a bridged web view and turns task results reported by the page into a
 * result screen, sometimes after an ad load finishes. When the page calls the "getTaskCredits"
 * handler, the JSON is checked at once if an ad is already loaded. Otherwise it is held in
 * pendingResult while an ad loads with this activity as listener. onLoading shows a progress
 * dialog, and onLoaded or onFailed dismiss it and handle the held result once. Credit events from
 * the event bus are passed back to the page through its "getTaskCreditsDone" handler.
 */
package global.juscall.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import butterknife.BindView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.cyvabex.ads.AdLoader;
import com.cyvabex.ads.AdManager;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.base.BaseWebViewActivity;
import global.juscall.android.main.Models;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditsTaskCenterActivity extends BaseWebViewActivity implements AdLoader.Listener {
    private ProgressDialog progressDialog;
    /**
     * Reset at the start of each ad load and set after the held result is shown, so a second
     * completion callback for the same load does not show it again.
     */
    private boolean resultHandled;
    /**
     * The page's JSON is kept here until the ad callback arrives, which shows and clears it.
     */
    private String pendingResult;

    @BindView(R.id.webView)
    BridgeWebView mWebView;

    public static void start(Context context) {
        Intent intent = new Intent(context, CreditsTaskCenterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_bridge_web_toolbar;
    }

    @Override
    protected BridgeWebView getWebView() {
        return mWebView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; while registered, the activity receives
        // TaskCreditsDoneEvent.
        EventBus.getDefault().register(this);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Task_center));
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color));

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Also detaches this activity from the ad manager so later ad callbacks do not reach it.
        AdManager.getInstance(this).removeListener(this);
    }

    /**
     * Delivered on the main thread because it calls into the web view. It sends type and credits
     * as a JSON string and passes no response callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTaskCreditsDoneEvent(Models.TaskCreditsDoneEvent event) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", event.type);
            json.put("credits", event.credits);
            mWebView.callHandler("getTaskCreditsDone", json.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPageName() {
        return "CreditsTaskCenterActivity";
    }

    /**
     * The three URL getters supply a bundled asset page, a remote page and a test page, each
     * opening the tasks route.
     */
    @Override
    protected String getRegionUrl() {
        return "file:///android_asset/index.html#/tasks";
    }

    @Override
    protected String getDefaultUrl() {
        return "https://service.example/app/credit/#/tasks";
    }

    @Override
    protected String getDebugUrl() {
        return "https://service.example/app/appTest/#/tasks";
    }

    /**
     * Reloads the page after a load error has shown the empty view.
     */
    public void onTryAgain(View view) {
        loadPage();
    }

    private void initViews() {
        Button tryAgain = (Button) findViewById(R.id.btn_try_again);
        tryAgain.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());

        final View emptyView = findViewById(R.id.view_empty);
        // The client switches between the web view and the empty view depending on whether a load
        // started or failed, and logs each stage.
        mWebView.setWebViewClient(new BridgeWebViewClient(mWebView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mWebView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                EventLogger.logEvent("webTasksLoad");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mWebView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                EventLogger.logEvent("webTasksLoadResult", "result", "Fail", "reason", description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                EventLogger.logEvent("webTasksLoadResult", "result", "Ok");
            }
        });

        // The page calls "getTaskCredits" with a JSON string, and the response function is never
        // called back.
        mWebView.registerHandler("getTaskCredits", (json, function) -> {
            boolean adLoaded = AdManager.getInstance(CreditsTaskCenterActivity.this).isLoaded();
            logDebug("onGetTaskCredits loaded " + String.valueOf(adLoaded));
            if (adLoaded) {
                checkWheelResult(json);
            } else {
                // The result is shown once the ad callbacks report back.
                pendingResult = json;
                AdManager.getInstance(CreditsTaskCenterActivity.this).load(this);
            }
        });
    }

    /**
     * Acts only when the JSON's uri equals the URI built from the stored phone number; otherwise
     * nothing happens. Parse errors are logged and not rethrown. The mode argument is 3 for type
     * "checkin" and 2 for any other type.
     */
    private void checkWheelResult(String json) {
        try {
            logDebug("launchWheelResult");
            JSONObject jsonObject = new JSONObject(json);
            String uri = jsonObject.optString("uri");
            String userUri = MtcUser.Mtc_UserFormUriX("phone", MtcUeDb.Mtc_UeDbGetPhone());
            if (TextUtils.equals(uri, userUri)) {
                int credits = jsonObject.optInt("credits");
                String type = jsonObject.optString("type");
                EventLogger.logEvent("tasksResult", "type", type, "credits", String.valueOf(credits));
                WheelResultActivity.launch(this, credits, type, "checkin".equals(type) ? 3 : 2, true);
            }
        } catch (JSONException e) {
            logDebug("launchWheelResult error : json " + json);
        }
    }

    private static void logDebug(String msg) {
        DebugLog.logInfo("CreditsTaskCenterActivity", msg);
    }

    /**
     * Each new load clears resultHandled. If a dialog is already showing it returns early, so
     * repeated calls do not stack dialogs.
     */
    @Override
    public void onLoading() {
        resultHandled = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = ProgressDialog.show(this, "", getString(R.string.Loading));
    }

    @Override
    public void onImpression() {

    }

    @Override
    public void onClicked() {

    }

    /**
     * Failure and success both go through finishLoading, so a held result is shown even when no ad
     * loads.
     */
    @Override
    public void onFailed() {
        finishLoading();
    }

    @Override
    public void onLoaded() {
        finishLoading();
    }

    /**
     * Success and failure both end the wait. Either one shows the held result once, and drops it.
     */
    private void finishLoading() {
        // Nulling the dialog lets the next onLoading create a fresh one.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (!resultHandled && pendingResult != null) {
            checkWheelResult(pendingResult);
            pendingResult = null;
            resultHandled = true;
        }
    }
}
