/* Stand-in for anjlab's android-inapp-billing-v3 (com.anjlab.android.iab.v3.PurchaseState); not the real library. */
package com.anjlab.android.iab.v3;

public enum PurchaseState {
    PurchasedSuccessfully
}
