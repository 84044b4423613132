/*
 * Gives the inherited Next button the themed raised background with a shadow.
 */
package com.cyvabex.login;

import com.cyvabex.theme.ThemeHelper;

public class SignupActivity extends BaseJTSignupActivity {
    @Override
    protected void initViews() {
        nextButton.setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());
    }
}
