/* Stand-in for Facebook Account Kit (com.facebook.accountkit.AccessToken); not the real library. */
package com.facebook.accountkit;

import java.io.Serializable;

public final class AccessToken implements Serializable {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
