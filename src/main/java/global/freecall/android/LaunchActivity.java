/*
 * Customizes the launch screen from BaseLaunchActivity by giving the sign-up button a fixed green
 * theme background and the log-in button a fixed blue one, and reports false from
 * shouldApplyTheme.
 */
package global.freecall.android;

import android.app.Activity;
import android.graphics.Color;

import com.cyvabex.login.BaseLaunchActivity;
import com.cyvabex.theme.BackgroundUtil;

public class LaunchActivity extends BaseLaunchActivity {

    @Override
    protected void initLaunch(Activity launch) {
        BackgroundUtil.applyThemeBackground(launch.findViewById(R.id.btn_signup), Color.parseColor("#FF37BC49"));
        BackgroundUtil.applyThemeBackground(launch.findViewById(R.id.btn_login), Color.parseColor("#FF00A0E9"));
    }

    @Override
    protected boolean shouldApplyTheme() {
        return false;
    }
}
