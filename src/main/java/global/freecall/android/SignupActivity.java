/*
 * Gives the inherited nextButton of BaseJTSignupActivity a fixed green theme background in the
 * initViews hook.
 */
package global.freecall.android;

import android.graphics.Color;

import com.cyvabex.login.BaseJTSignupActivity;
import com.cyvabex.theme.BackgroundUtil;

public class SignupActivity extends BaseJTSignupActivity {

    @Override
    protected void initViews() {
        BackgroundUtil.applyThemeBackground(nextButton, Color.parseColor("#FF37BC49"));
    }
}
