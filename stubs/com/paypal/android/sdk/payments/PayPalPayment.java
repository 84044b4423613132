/* Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments.PayPalPayment); not the real library. */
package com.paypal.android.sdk.payments;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable in this stub, whereas the PayPal SDK's PayPalPayment is Parcelable.
 */
public final class PayPalPayment implements Serializable {
    private final BigDecimal amount;
    private final String currencyCode;
    private final String shortDescription;
    private final String paymentIntent;
    private String invoiceNumber;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
    }

    public PayPalPayment invoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
        return this;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("amount", amount.toPlainString()).put("currency_code", currencyCode)
                .put("short_description", shortDescription).put("intent", paymentIntent)
                .put("invoice_number", invoiceNumber);
    }
}
