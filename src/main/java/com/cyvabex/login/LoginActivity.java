/*
 * Login screen whose only customization gives the next button a raised, shadowed background.
 */
package com.cyvabex.login;

import com.cyvabex.theme.ThemeHelper;

public class LoginActivity extends BaseJTLoginActivity {

    @Override
    protected void initViews() {
        nextButton.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
    }
}
