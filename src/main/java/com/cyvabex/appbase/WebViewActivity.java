/*
 * Shows a web page in a WebView under a toolbar title, both taken from intent extras.
 * title_resource_id must name a string resource. web_url is loaded if it is present.
 * finish_on_back_pressed decides whether Back walks the page history or closes the activity.
 */
package com.cyvabex.appbase;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.cyvabex.appstate.AppUtils;
import com.cyvabex.resources.R;

public class WebViewActivity extends BaseActionBarActivity {

    private WebView webView;
    private boolean finishOnBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();

        AppUtils.setupToolbarWithTitle(this, getString(intent.getIntExtra("title_resource_id", 0)));
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        if (intent.hasExtra("web_url")) {
            String url = intent.getStringExtra("web_url");
            webView.loadUrl(url);
        }

        finishOnBackPressed = intent.getBooleanExtra("finish_on_back_pressed", false);

        String ua = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(ua + " JusCall");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button finishes the activity, and the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With finish_on_back_pressed false, Back steps back through the page history and closes
        // the activity only when there is no page left to go back to.
        if (!finishOnBackPressed && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed and dropped after super.onDestroy, so its resources are
        // released together with the activity.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
