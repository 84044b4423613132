/* Stand-in for anjlab's android-inapp-billing-v3 (com.anjlab.android.iab.v3.PurchaseInfo); not the real library. */
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
    public final PurchaseData purchaseData;

    PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }
}
