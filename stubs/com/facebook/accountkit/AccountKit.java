/*
 * Stand-in for Facebook Account Kit (com.facebook.accountkit.AccountKit); not the real library. It
 * keeps the account that AccountKitActivity verified last.
 */
package com.facebook.accountkit;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class AccountKit {
    private static AccessToken currentAccessToken;
    private static Account currentAccount;

    private AccountKit() {
    }

    /** Called by this stand-in's AccountKitActivity when it has verified a number. */
    public static void logIn(AccessToken accessToken, PhoneNumber phoneNumber) {
        currentAccessToken = accessToken;
        currentAccount = new Account(phoneNumber);
    }

    public static AccountKitLoginResult loginResultWithIntent(Intent intent) {
        return intent == null ? null : (AccountKitLoginResult) intent.getSerializableExtra(AccountKitLoginResult.RESULT_KEY);
    }

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        final Account account = currentAccessToken != null ? currentAccount : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account != null) {
                callback.onSuccess(account);
            } else {
                callback.onError(new AccountKitError("No current access token"));
            }
        });
    }
}
