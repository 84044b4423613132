/*
 * Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments.PaymentActivity); not the real
 * library. PayPal cannot be reached here, so every payment is cancelled (RESULT_CANCELED); a payment
 * without a configuration or payment extra gets RESULT_EXTRAS_INVALID. Only a test may set paid,
 * through the package-private flag below; then the payment is confirmed.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

import java.util.UUID;

public class PaymentActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    /** Set by tests alone: payments are then confirmed. */
    static boolean paid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalConfiguration configuration =
                (PayPalConfiguration) getIntent().getSerializableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION);
        PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
        if (configuration == null || payment == null) {
            setResult(RESULT_EXTRAS_INVALID);
        } else if (!paid) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                PaymentConfirmation confirmation = new PaymentConfirmation(configuration.environment,
                        new ProofOfPayment("PAY-" + UUID.randomUUID()), payment.toJSONObject().toString());
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, confirmation));
            } catch (JSONException e) {
                setResult(RESULT_EXTRAS_INVALID);
            }
        }
        finish();
    }
}
