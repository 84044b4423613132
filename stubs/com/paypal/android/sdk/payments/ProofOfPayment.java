/* Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments.ProofOfPayment); not the real library. */
package com.paypal.android.sdk.payments;

public final class ProofOfPayment {
    private final String paymentId;

    ProofOfPayment(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
