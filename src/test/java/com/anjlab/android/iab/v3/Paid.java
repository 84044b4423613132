package com.anjlab.android.iab.v3;

/** For tests alone: sets the Google Play billing stand-in to paid or back to unpaid. */
public final class Paid {

    private Paid() {
    }

    public static void set(boolean paid) {
        BillingProcessor.paid = paid;
    }
}
