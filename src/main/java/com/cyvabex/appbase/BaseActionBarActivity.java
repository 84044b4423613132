/*
 * Base activity that applies the app theme and translucent window background, applies the app
 * locale on create and on every configuration change, locks phones to portrait and tracks its own
 * destroyed state. Resume and pause call blockLogin and unblockLogin as a pair around each
 * foreground period.
 */
package com.cyvabex.appbase;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.cyvabex.app.JApplication;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.theme.ThemeHelper;

public class BaseActionBarActivity extends BaseTrackFacebookShareActivity {

    private boolean destroyed = false;

    protected boolean isPhone() {
        return !AppUtils.isTablet(this);
    }

    /**
     * Subclasses return false to keep their own theme and window background.
     */
    protected boolean shouldApplyTheme() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate but before a subclass inflates its layout, as
        // WebViewActivity does by calling this first, because a theme set after views are inflated
        // does not reach them.
        if (shouldApplyTheme()) {
            setTheme(ThemeHelper.getTheme().getAppTheme());
            AppUtils.setTranslucentWindow(this, ThemeHelper.getThemeBackgroundId());
        }

        AppUtils.applyLocale(this);
        // Tablets are left free to rotate.
        if (isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        destroyed = false;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JApplication.blockLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JApplication.unblockLogin();
    }

    /**
     * Each call builds a default Configuration and writes it into the shared Resources, so values
     * such as font scale go back to their defaults whenever resources are read.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Backed by a flag that is cleared at the end of onCreate and set before super.onDestroy runs,
     * so it already reads true during the rest of teardown.
     */
    @Override
    public boolean isDestroyed() {
        return this.destroyed;
    }

    protected void setImmersiveUi() {
        int flags = android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Below API 16 only the navigation bar is hidden. From 16 the status bar is also hidden
        // and content is laid out behind both bars. API 19 adds the sticky flag, so the bars come
        // back only briefly after a swipe.
        if (Build.VERSION.SDK_INT >= 16) {
            flags |= android.view.View.SYSTEM_UI_FLAG_FULLSCREEN |
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= 19) {
            flags |= android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
