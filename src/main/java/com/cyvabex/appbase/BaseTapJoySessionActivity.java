package com.cyvabex.appbase;

import android.view.Window;

import com.cyvabex.settings.TestModeSettings;
import com.tapjoy.Tapjoy;

/**
 * Base of the app's screens. A started screen becomes the activity of the Tapjoy session unless it
 * turns isTapjoyEnabled off. The other hooks tell what a screen has: billing, ads and test mode.
 */
public class BaseTapJoySessionActivity extends BaseActionBarActivity {

    @Override
    protected void onStart() {
        super.onStart();
        if (isTapjoyEnabled()) {
            Tapjoy.setActivity(this);
        }
    }

    protected boolean isTapjoyEnabled() {
        return true;
    }

    protected boolean isBillingEnabled() {
        return true;
    }

    protected boolean isAdEnabled() {
        return true;
    }

    /**
     * In test mode web pages load their debug URLs.
     */
    protected boolean isTestMode() {
        return TestModeSettings.isTestMode();
    }

    /**
     * For a screen shown as a popup: it has no title bar. Call before setContentView.
     */
    protected void prepareWindow() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
