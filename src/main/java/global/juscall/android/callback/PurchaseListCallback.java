/*
 * Callback that delivers a list of purchase records as PaymentRecorder.OrderRecord items, or a
 * message.
 */
package global.juscall.android.callback;

import java.util.ArrayList;

import global.juscall.android.purchase.PaymentRecorder;

public interface PurchaseListCallback
{
    void onPurchasesLoaded(ArrayList<PaymentRecorder.OrderRecord> purchases);
    void onMessage(String msg);
}
