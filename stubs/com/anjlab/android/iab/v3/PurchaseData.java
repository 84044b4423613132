/* Stand-in for anjlab's android-inapp-billing-v3 (com.anjlab.android.iab.v3.PurchaseData); not the real library. */
package com.anjlab.android.iab.v3;

import java.util.Date;

public class PurchaseData {
    public String orderId;
    public String packageName;
    public String productId;
    public Date purchaseTime;
    public PurchaseState purchaseState;
    public String developerPayload;
    public String purchaseToken;
}
