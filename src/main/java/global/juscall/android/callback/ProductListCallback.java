/*
 * Callback that delivers loaded product records as PaymentRecorder.OrderRecord items, or an error
 * message.
 */
package global.juscall.android.callback;

import java.util.ArrayList;

import global.juscall.android.purchase.PaymentRecorder;

public interface ProductListCallback
{
    void onProductsLoaded(ArrayList<PaymentRecorder.OrderRecord> products);
    void onError(String msg);
}
