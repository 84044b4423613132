/*
 * Base activity that hosts a JsBridge BridgeWebView; subclasses supply its layout, page name and
 * three candidate URLs. onCreate binds views, configures the WebView settings and loads the page,
 * then registers the getUserInfo and writeLog handlers that pages call. loadPage picks the debug
 * URL in test mode, the region URL when remote config reports the legacy web version, and the
 * default URL otherwise. The lifecycle overrides forward resume and pause to the WebView, send
 * Back through its history first, and tear it down on destroy.
 */
package global.juscall.android.base;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;

import butterknife.ButterKnife;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.DeviceHelper;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.sdk.DebugLog;

import global.juscall.android.util.RemoteConfig;
import global.juscall.android.util.UidHasher;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebViewActivity extends BaseTapJoySessionActivity
{
    protected abstract int getLayoutResId();

    protected abstract BridgeWebView getWebView();

    protected abstract String getPageName();

    protected abstract String getRegionUrl();

    protected abstract String getDefaultUrl();

    protected abstract String getDebugUrl();

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());
        ButterKnife.bind(this);
        // Test mode clears cached content and history, so the debug URL loaded below is fetched
        // fresh.
        if (isTestMode())
        {
            getWebView().clearCache(true);
            getWebView().clearHistory();
        }

        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().getSettings().setDomStorageEnabled(true);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        getWebView().getSettings().setAllowFileAccess(false);
        getWebView().getSettings().setSavePassword(false);
        if (DeviceHelper.isInternalBuild())
        {
            getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (DeviceHelper.isDebugBuild())
        {
            getWebView().getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        loadPage();

        // getUserInfo uses the WebView's URL at the moment the page calls, not the URL that was
        // loaded, to decide whether to answer.
        getWebView().registerHandler("getUserInfo", (data, function) -> provideUserInfo(getWebView().getUrl(), function));
        // writeLog only logs the data under the page name; its callback is never called.
        getWebView().registerHandler("writeLog", (data, function) -> logWebMessage(data, function));
    }

    /**
     * Answers the page's getUserInfo call with uri, referralCode and uid as one JSON string, when
     * the page is the app's own: bundled, or on the host of its default or debug URL. The request
     * data is ignored. On JSONException the callback is never invoked.
     */
    private void provideUserInfo(String url, CallBackFunction function)
    {
        // String.valueOf turns a null host into the text "null", so the equals checks below never
        // receive null.
        String host = url == null ? "" : String.valueOf(Uri.parse(url).getHost());
        if (!(url != null && url.startsWith("file:///android_asset/")
                || host.equals(Uri.parse(getDefaultUrl()).getHost()) || host.equals(Uri.parse(getDebugUrl()).getHost())))
        {
            return;
        }
        try
        {
            JSONObject object = new JSONObject();
            object.put("uri", MtcUser.Mtc_UserFormUriX("phone", MtcUeDb.Mtc_UeDbGetPhone()));
            object.put("referralCode", UidHasher.getUidHash());
            object.put("uid", MtcUeDb.Mtc_UeDbGetUid());

            function.onCallBack(object.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void logWebMessage(String data, CallBackFunction function)
    {
        // The tag includes the subclass's page name, so log lines from different pages can be told
        // apart.
        DebugLog.logInfo("WebView " + getPageName(), data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's home arrow closes the activity outright instead of walking back through
        // web history.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        getWebView().onResume();
    }

    @Override
    protected void onPause()
    {
        // The WebView is paused before the activity's own onPause, the reverse of the order used
        // in onResume.
        getWebView().onPause();

        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // Back steps through the WebView's history first; the activity handles it only when there
        // is no history left.
        if (getWebView().canGoBack())
        {
            getWebView().goBack();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Detach the WebView from its parent before destroying it.
        ViewParent parent = getWebView().getParent();
        if (parent != null)
        {
            ((ViewGroup) parent).removeView(getWebView());
        }

        // Loading is stopped and JavaScript switched off before destroy, and all of this happens
        // before super.onDestroy runs.
        getWebView().stopLoading();
        getWebView().getSettings().setJavaScriptEnabled(false);
        getWebView().destroy();

        super.onDestroy();
    }

    /**
     * Protected, so subclasses may call or override it; test mode takes precedence over the
     * remote-config flag.
     */
    protected void loadPage()
    {
        if (isTestMode())
        {
            getWebView().loadUrl(getDebugUrl());
        }
        else if (RemoteConfig.getInstance().isLegacyWebVersion())
        {
            getWebView().loadUrl(getRegionUrl());
        }
        else
        {
            getWebView().loadUrl(getDefaultUrl());
        }
    }
}
