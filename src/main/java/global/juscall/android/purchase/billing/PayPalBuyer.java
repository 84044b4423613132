/*
 * Drives a PayPal checkout through PayPalHelper and reports the outcome to a BuyerListener.
 * setActivity starts the helper with this object as its listener; buy saves the listener and
 * product and makes a fresh payment id, which becomes the invoice number. The helper's result
 * handling then calls onPaymentConfirmed or onPaymentError. A confirmed payment fires onPurchased
 * at once, then sends the confirmation, payment id and product id to PaymentRecorder, whose answer
 * becomes onSuccess or onFailure.
 */
package global.juscall.android.purchase.billing;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.sdk.DebugLog;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;

import java.util.UUID;

public class PayPalBuyer extends BaseBuyer implements PayPalHelper.PaymentListener {
    private PayPalHelper paymentHelper = new PayPalHelper();
    private BuyerListener listener;
    /**
     * Empty until the first buy; these hold the latest buy's values and are read when confirmation
     * arrives, so a second buy before the first confirms replaces them.
     */
    private String productId = "";
    private String paymentId = "";

    @Override
    public void setActivity(Activity activity) {
        log("initialize");

        super.setActivity(activity);

        paymentHelper.initialize(activity, this);
    }

    @Override
    public void destroy() {
        log("destroy");

        paymentHelper.destroy();
    }

    public void buy(String productId, BuyerListener listener) {
        EventLogger.logBuyPaypalProduct(productId);
        log("buy: " + productId);

        this.listener = listener;
        this.productId = productId;

        // A new random UUID on each buy gives every attempt its own invoice number.
        paymentId = UUID.randomUUID().toString();
        paymentHelper.buyProduct(productId, paymentId);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        log("handleActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        paymentHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPaymentConfirmed(PaymentConfirmation confirmation) {
        log("onPaymentOk");

        // Credit analytics are skipped on dev-channel builds.
        if (!AppUtils.isDevChannel(getActivity())) {
            EventLogger.logBuyPaypalCredit(CreditManager.getProductCredit(productId));
        }

        if (listener != null) {
            listener.onPurchased(productId);
        }

        PaymentRecorder.recordPaypalPayment(confirmation, paymentId, productId, new PaymentRecorder.ResultCallback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
    }

    @Override
    public void onPaymentError(int errorCode) {
        log("onPaymentFailed errorCode: " + errorCode);

        // Every error code, cancellation (1) included, shows this toast and logs a failed result;
        // the listener is not called.
        Toast.makeText(getActivity(), "Payment failed", Toast.LENGTH_LONG).show();
        EventLogger.logRecordPaymentResult("paypal", false);
    }

    private static void log(String text) {
        DebugLog.logInfo("PaypalBuyer", text);
    }
}
