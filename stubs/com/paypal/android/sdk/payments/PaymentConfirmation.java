/* Stand-in for the PayPal Android SDK (com.paypal.android.sdk.payments.PaymentConfirmation); not the real library. */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentConfirmation implements Parcelable {
    private final String environment;
    private final ProofOfPayment proofOfPayment;
    private final String paymentJson;

    PaymentConfirmation(String environment, ProofOfPayment proofOfPayment, String paymentJson) {
        this.environment = environment;
        this.proofOfPayment = proofOfPayment;
        this.paymentJson = paymentJson;
    }

    public String getEnvironment() {
        return environment;
    }

    public ProofOfPayment getProofOfPayment() {
        return proofOfPayment;
    }

    public JSONObject toJSONObject() {
        try {
            // In this stub the response state is always "approved", whereas the SDK's confirmation
            // carries the state PayPal returned for the payment.
            return new JSONObject()
                    .put("client", new JSONObject().put("environment", environment))
                    .put("response", new JSONObject().put("id", proofOfPayment.getPaymentId()).put("state", "approved"))
                    .put("payment", new JSONObject(paymentJson));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(environment);
        dest.writeString(proofOfPayment.getPaymentId());
        dest.writeString(paymentJson);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.readString(), new ProofOfPayment(in.readString()), in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
