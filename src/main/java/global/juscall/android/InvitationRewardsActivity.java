/*
 * Hosts the invitation-rewards web page in a BridgeWebView. The base class handles loading, and
 * this class supplies the layout, page name and candidate URLs through overrides. A custom client
 * switches between the web view and an empty view with a retry button, logging each load event.
 * The page's script calls two registered handlers: "clickShare" opens the share sheet with a type
 * taken from JSON, and "clickCopyCode" copies the user's hashed uid.
 */
package global.juscall.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.res.R;
import com.cyvabex.share.ShareConfig;
import com.cyvabex.share.ShareSheet;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.base.BaseWebViewActivity;
import global.juscall.android.util.UidHasher;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationRewardsActivity extends BaseWebViewActivity {

    /**
     * Filled in by InvitationRewardsActivity_ViewBinding.
     */
    @BindView(R.id.webView) BridgeWebView mWebView;

    /**
     * Starts this screen from any Context without extra intent data.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InvitationRewardsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        // This layout provides the web view, the retry button and the empty view that setupWebView
        // looks up.
        return R.layout.activity_bridge_web_toolbar;
    }

    @Override
    protected BridgeWebView getWebView() {
        return mWebView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Invitation_rewards));
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color));
        setupWebView();
    }

    /**
     * Takes a View so it can act as a click handler. It reloads the page through the base class's
     * loadPage.
     */
    public void onTryAgain(View v) {
        loadPage();
    }

    private void setupWebView() {
        Button tryAgainButton = (Button) findViewById(R.id.btn_try_again);
        tryAgainButton.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
        View emptyView = findViewById(R.id.view_empty);

        // Every override calls super first, so the bridge client's own page handling still runs.
        mWebView.setWebViewClient(new BridgeWebViewClient(mWebView) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new load shows the web view again, so a retry after an error swaps the
                // empty view back out.
                mWebView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                EventLogger.logEvent("webInvitationRewardsLoad");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On a load error, the web view is hidden and the empty view with its retry button
                // is shown.
                mWebView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                EventLogger.logEvent("webInvitationRewardsLoadResult", "result", "Fail", "reason", description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                EventLogger.logEvent("webInvitationRewardsLoadResult", "result", "Ok");
            }
        });

        mWebView.registerHandler("clickShare", (data, function) -> {
            onClickShare(data, function);
        });
        mWebView.registerHandler("clickCopyCode", ((data, function) -> {
            onClickCopyCode(data, function);
        }));
    }

    /**
     * The payload is JSON from the page. A missing "type" becomes 0 through optInt, and malformed
     * JSON is printed without opening a sheet.
     */
    private void onClickShare(String data, CallBackFunction function) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int type = jsonObject.optInt("type");
            ShareSheet.show(this, new ShareConfig.Builder().setType(type).setText("invitationRewardsActivity").build());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the hashed uid as plain text. If no clipboard service is available, nothing is copied
     * and no toast is shown.
     */
    private void onClickCopyCode(String data, CallBackFunction function) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("text", UidHasher.getUidHash()));
            Toast.makeText(InvitationRewardsActivity.this, R.string.Copy_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String getPageName() {
        return "InvitationRewardsActivity";
    }

    @Override
    protected String getRegionUrl() {
        // Route inside the bundled asset page.
        return "file:///android_asset/index.html#/rewards";
    }

    @Override
    protected String getDefaultUrl() {
        return "https://rewards.example/app/credit/#/rewards";
    }

    @Override
    protected String getDebugUrl() {
        return "https://rewards.example/app/test/#/rewards";
    }
}
