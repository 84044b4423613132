package com.paypal.android.sdk.payments;

/** For tests alone: sets the PayPal stand-in to paid or back to unpaid. */
public final class Paid {

    private Paid() {
    }

    public static void set(boolean paid) {
        PaymentActivity.paid = paid;
    }
}
