/*
 * Shows the lottery history page in a bridged web view driven by the base web-view activity. The
 * base class takes the layout, the web view, the page name and three URLs from the overrides here.
 * onCreate then makes the view transparent and connects the page's "finishWeb" call to closing the
 * activity. start() is the entry point: on phones it locks the caller to portrait, on tablets it
 * does not, and then it launches this screen.
 */
package global.juscall.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;

import butterknife.BindView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.res.R;

import global.juscall.android.base.BaseWebViewActivity;

public class LotteryHistoryActivity extends BaseWebViewActivity {

    @BindView(R.id.webView)
    BridgeWebView mWebView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_lottery_history;
    }

    @Override
    protected BridgeWebView getWebView() {
        return mWebView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initWebView reads mWebView, which this class never assigns itself. The field comes from
        // the generated binding, so it must be set by the time super.onCreate returns.
        super.onCreate(savedInstanceState);

        initWebView();
    }

    private void initWebView() {
        mWebView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
        mWebView.registerHandler("finishWeb", (data, function) -> {
            onFinishWeb(data, function);
        });
    }

    /**
     * Both the payload and the callback are ignored, so the page gets no reply and the activity
     * simply closes.
     */
    private void onFinishWeb(String data, CallBackFunction function) {
        finish();
    }

    public static void start(Activity activity) {
        // Orientation is set on the calling activity, not on the one being started. Tablets keep
        // free rotation.
        if (!AppUtils.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = new Intent(activity, LotteryHistoryActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected boolean isAdEnabled() {
        return false;
    }

    @Override
    protected boolean isTestMode() {
        return false;
    }

    @Override
    protected String getPageName() {
        return "LotteryHistoryActivity";
    }

    /**
     * The three URL overrides all point at the same #/history route, served from a bundled asset,
     * the default host or a test host. The base class decides which one to load.
     */
    @Override
    protected String getRegionUrl() {
        return "file:///android_asset/index.html#/history";
    }

    @Override
    protected String getDefaultUrl() {
        return "https://webapp.example/app/credit/#/history";
    }

    @Override
    protected String getDebugUrl() {
        return "https://webapp.example/app/webTest/#/history";
    }
}
