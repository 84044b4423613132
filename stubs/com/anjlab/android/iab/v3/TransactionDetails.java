/* Stand-in for anjlab's android-inapp-billing-v3 (com.anjlab.android.iab.v3.TransactionDetails); not the real library. */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final PurchaseInfo purchaseInfo;

    TransactionDetails(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }
}
