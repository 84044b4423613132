/* Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments.PayPalConfiguration); not the real library. */
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public final class PayPalConfiguration implements Serializable {
    String environment = "live";
    private String clientId;

    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }
}
