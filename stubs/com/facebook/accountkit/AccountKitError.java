/* Stand-in for Facebook Account Kit (com.facebook.accountkit.AccountKitError); not the real library. */
package com.facebook.accountkit;

import java.io.Serializable;

public final class AccountKitError implements Serializable {
    private final String message;

    public AccountKitError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AccountKitError: " + message;
    }
}
