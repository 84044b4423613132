/*
 * Hosts the invitation web page in a JS-bridge WebView and links it to the app in both directions.
 * setupWebView picks one of three pages and swaps between the page and an empty view with a retry
 * button as loads start or fail. It also registers handlers the page can call for user info,
 * sharing, rewards, credit reload and logging. Going the other way, credit results that arrive on
 * the EventBus are forwarded to the page's getInviteCreditsDone handler. EventBus registration
 * follows the view's life, while the WebView itself is destroyed only in onDestroy.
 */
package global.juscall.android.main;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.res.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.settings.TestModeSettings;
import com.cyvabex.share.ShareConfig;
import com.cyvabex.share.ShareSheet;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.InvitationRewardsActivity;
import global.juscall.android.util.RemoteConfig;
import global.juscall.android.util.UidHasher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationFragment extends BaseRealmFragment {

    @BindView(R.id.webView)
    BridgeWebView mWebView;

    @BindView(R.id.view_empty)
    View          mEmptyView;

    @BindView(R.id.btn_try_again)
    Button        mBtnTryAgain;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_invitation;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Registered after super, so the views are bound and the Realm is open before any event
        // can arrive; it is unregistered again in onDestroyView.
        EventBus.getDefault().register(this);

        setupWebView();
    }

    @Override
    public void onResume() {
        super.onResume();

        mWebView.onResume();
    }

    @Override
    public void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mWebView.destroy();

        super.onDestroy();
    }

    /**
     * The generated binding wires the retry button to this method, and it makes the same page
     * choice as the first load.
     */
    @OnClick
    void onTryAgain() {
        loadInviteUrl();
    }

    /**
     * Returns true when the back press was used to step back in the page's history; MainActivity
     * calls this only while the invitation tab is showing.
     */
    public boolean goBackIfPossible() {
        if (null != mWebView && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetInviteCreditsDoneEvent(Models.InviteCreditsDoneEvent event) {
        // Sends type, credits and ownerPhone to the page as a JSON string with no reply callback;
        // if building the JSON fails, nothing reaches the page.
        try {
            JSONObject json = new JSONObject();
            json.put("type", event.type);
            json.put("credits", event.credits);
            json.put("ownerPhone", event.ownerPhone);

            mWebView.callHandler("getInviteCreditsDone", json.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupWebView() {
        mBtnTryAgain.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());

        // In test mode the cache and history are cleared on every setup, so the test page is
        // fetched anew.
        if (TestModeSettings.isTestMode()) {
            mWebView.clearCache(true);
            mWebView.clearHistory();
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // JavaScript and DOM storage are on for the page and file access is off; on Lollipop and
        // later, mixed content follows the compatibility mode.
        mWebView.getSettings().setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        loadInviteUrl();
        mWebView.setWebViewClient(new BridgeWebViewClient(mWebView) {
            @Override
            public void onPageStarted(WebView view, String s, Bitmap bitmap) {
                super.onPageStarted(view, s, bitmap);

                // A new load shows the page and hides the empty view; onReceivedError reverses
                // this, so the retry button appears after a failed load.
                mWebView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                EventLogger.logEvent("webInvitationLoad");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                mWebView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                EventLogger.logEvent("webInvitationLoadResult", new String[]{"result", "Fail", "reason", description});
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                EventLogger.logEvent("webInvitationLoadResult", new String[]{"result", "Ok"});
            }
        });

        // The URL is read when the page calls, not when the handler is registered, so the check in
        // handleGetUserInfo applies to whatever page is loaded at that moment.
        mWebView.registerHandler("getUserInfo", (data, callBack) -> handleGetUserInfo(mWebView.getUrl(), callBack));
        mWebView.registerHandler("clickShare", this::handleClickShare);
        mWebView.registerHandler("clickRewards", this::handleClickRewards);
        mWebView.registerHandler("reloadCreditsWeb", this::handleReloadCredits);
        // Only getUserInfo answers through its callback; the other handlers act without replying.
        mWebView.registerHandler("writeLog", InvitationFragment::handleWriteLog);
    }

    /**
     * Replies with JSON holding uri, referralCode and uid, to the app's own pages alone (the bundled
     * one and its server's). If building the JSON fails, the callback is never invoked.
     */
    private static void handleGetUserInfo(String url, CallBackFunction callBack) {
        // && binds tighter than ||, so the reply is dropped when the URL is null or starts with
        // neither allowed prefix; for example, a page on any other host gets no answer.
        if (url == null || !url.startsWith("file:///android_asset/") && !url.startsWith("https://invite.example/")) {
            return;
        }
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("uri", MtcUser.Mtc_UserFormUriX("phone", MtcUeDb.Mtc_UeDbGetPhone()));
            userInfo.put("referralCode", UidHasher.getUidHash());
            userInfo.put("uid", MtcUeDb.Mtc_UeDbGetUid());
            callBack.onCallBack(userInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the page's message to the debug log under a fixed tag and sends no reply.
     */
    private static void handleWriteLog(String data, CallBackFunction callBack) {
        DebugLog.logInfo("WebView InvitationFragment", data);
    }

    private void loadInviteUrl() {
        // Test mode wins over the remote flag and always loads the test page; otherwise the legacy
        // flag chooses the bundled asset page over the server page.
        if (TestModeSettings.isTestMode()) {
            mWebView.loadUrl("https://invite.example/app/test/#/invite");
        } else
        if (RemoteConfig.getInstance().isLegacyWebVersion()) {
            mWebView.loadUrl("file:///android_asset/index.html#/invite");
        } else {
            mWebView.loadUrl("https://invite.example/app/credit/#/invite");
        }
    }

    private void handleClickShare(String data, CallBackFunction callBack) {
        try {
            // A missing type becomes 0 through optInt; data that is not a JSON object throws, and
            // then no share sheet is shown.
            JSONObject jsonObject = new JSONObject(data);
            int type = jsonObject.optInt("type");
        ShareSheet.show(getActivity(), new ShareConfig.Builder().setType(type).setText("invitationFragment").build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleClickRewards(String data, CallBackFunction callBack) {
        InvitationRewardsActivity.start(getContext());
    }

    private void handleReloadCredits(String data, CallBackFunction callBack) {
        // Posts a ReloadCreditsWebEvent for other subscribers and sends no reply to the page.
        EventBus.getDefault().post(new Models.ReloadCreditsWebEvent());
    }
}
