/*
 * Gives the inherited nextButton of BaseJTLoginActivity a fixed blue theme background in the
 * initViews hook.
 */
package global.freecall.android;

import android.graphics.Color;

import com.cyvabex.login.BaseJTLoginActivity;
import com.cyvabex.theme.BackgroundUtil;

public class LoginActivity extends BaseJTLoginActivity {

    @Override
    protected void initViews() {
        BackgroundUtil.applyThemeBackground(nextButton, Color.parseColor("#FF00A0E9"));
    }
}
