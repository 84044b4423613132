/* Stand-in for Facebook Account Kit (com.facebook.accountkit.AccountKitLoginResult); not the real library. */
package com.facebook.accountkit;

import java.io.Serializable;

/**
 * A Serializable class in this stub; in Account Kit it is a Parcelable interface.
 */
public final class AccountKitLoginResult implements Serializable {
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final AccessToken accessToken;
    private final AccountKitError error;
    private final boolean wasCancelled;

    public AccountKitLoginResult(AccessToken accessToken, AccountKitError error, boolean wasCancelled) {
        this.accessToken = accessToken;
        this.error = error;
        this.wasCancelled = wasCancelled;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public AccountKitError getError() {
        return error;
    }

    public boolean wasCancelled() {
        return wasCancelled;
    }
}
