/*
 * Stand-in for anjlab's android-inapp-billing-v3 (com.anjlab.android.iab.v3.BillingProcessor); not the
 * real library. There is no Google Play billing service here: it answers unpaid, so nothing is owned
 * and every purchase is cancelled by the user (error 1). Only a test may set paid, through the
 * package-private flag below; then a purchase succeeds and the product is owned until consumed.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingProcessor {
    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** BILLING_RESPONSE_RESULT_USER_CANCELED. */
    private static final int USER_CANCELED = 1;
    /** BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED. */
    private static final int ITEM_ALREADY_OWNED = 7;

    /** Set by tests alone: purchases then succeed. */
    static boolean paid;
    /** The products the user owns, as the Play store keeps them across processors. */
    private static final Map<String, TransactionDetails> owned = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private IBillingHandler eventHandler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.packageName = context.getPackageName();
        this.eventHandler = handler;
        this.handler.post(() -> {
            if (eventHandler != null) eventHandler.onBillingInitialized();
        });
    }

    public boolean purchase(Activity activity, String productId) {
        handler.post(() -> {
            if (eventHandler == null) {
                return;
            }
            if (!paid) {
                eventHandler.onBillingError(USER_CANCELED, null);
                return;
            }
            if (owned.containsKey(productId)) {
                eventHandler.onBillingError(ITEM_ALREADY_OWNED, null);
                return;
            }
            PurchaseData data = new PurchaseData();
            data.orderId = "GPA." + UUID.randomUUID();
            data.packageName = packageName;
            data.productId = productId;
            data.purchaseTime = new Date();
            data.purchaseState = PurchaseState.PurchasedSuccessfully;
            data.developerPayload = "inapp:" + productId;
            data.purchaseToken = UUID.randomUUID().toString();
            TransactionDetails details = new TransactionDetails(new PurchaseInfo(data));
            owned.put(productId, details);
            eventHandler.onProductPurchased(productId, details);
        });
        return true;
    }

    public boolean consumePurchase(String productId) {
        return owned.remove(productId) != null;
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<>(owned.keySet());
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        return owned.get(productId);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        eventHandler = null;
    }
}
