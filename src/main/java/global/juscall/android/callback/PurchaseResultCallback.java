/*
 * Callback that reports one purchase's JSON, order id and success flag, or a failure message.
 */
package global.juscall.android.callback;

public interface PurchaseResultCallback
{
    void onPurchaseResult(String jsonData, String orderId, boolean success);
    void onFailure(String msg);
}
