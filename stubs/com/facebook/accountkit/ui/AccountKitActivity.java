/*
 * Stand-in for Facebook Account Kit (com.facebook.accountkit.ui.AccountKitActivity); not the real
 * library. No SMS can be sent here: it takes the phone number it was handed as verified (digits only;
 * a number typed in full, "+" and country code first, without that prefix) and finishes with a
 * login result that carries an access token.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

import java.util.UUID;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountKitConfiguration configuration =
                (AccountKitConfiguration) getIntent().getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        AccountKitLoginResult result;
        if (configuration == null || configuration.initialPhoneNumber == null) {
            result = new AccountKitLoginResult(null, new AccountKitError("No phone number to verify"), false);
        } else {
            PhoneNumber handed = configuration.initialPhoneNumber;
            String countryCode = handed.getCountryCode().replaceAll("\\D", "");
            String number = handed.getPhoneNumber().replaceAll("\\D", "");
            if (handed.getPhoneNumber().trim().startsWith("+") && number.startsWith(countryCode)) {
                number = number.substring(countryCode.length());
            }
            PhoneNumber verified = new PhoneNumber(countryCode, number);
            AccessToken token = new AccessToken(UUID.randomUUID().toString());
            AccountKit.logIn(token, verified);
            result = new AccountKitLoginResult(token, null, false);
        }
        setResult(RESULT_OK, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, result));
        finish();
    }
}
