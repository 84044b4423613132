/*
 * Starts the PayPal SDK service and payment screen and turns the screen's result into
 * PaymentListener calls. initialize stores the activity and listener and starts the service with
 * the live configuration; buyProduct picks a fixed payment for the product id, stamps the invoice
 * number and launches the SDK's PaymentActivity with request code 1. The hosting activity forwards
 * results to handleActivityResult, which maps them to onPaymentConfirmed or onPaymentError codes
 * 0, 1 or 2. destroy stops the service and clears the listener.
 */
package global.juscall.android.purchase.billing;

import android.app.Activity;
import android.content.Intent;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.app.JApplication;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.DebugLog;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

public class PayPalHelper {
    public interface PaymentListener {
        void onPaymentError(int errorCode);
        void onPaymentConfirmed(PaymentConfirmation confirmation);
    }

    /**
     * Shared for all purchases; paymentForProduct returns one of these four instances rather than
     * building a new payment each time.
     */
    public static final PayPalPayment oneDollarPayment = new PayPalPayment(new BigDecimal("1.0"), "USD", "$1 USD", "sale");
    public static final PayPalPayment fiveDollarPayment = new PayPalPayment(new BigDecimal("5.0"), "USD", "$5 USD", "sale");
    public static final PayPalPayment tenDollarPayment = new PayPalPayment(new BigDecimal("10.0"), "USD", "$10 USD", "sale");
    public static final PayPalPayment twentyFiveDollarPayment = new PayPalPayment(new BigDecimal("25.0"), "USD", "$25 USD", "sale");

    /**
     * Static fields read client ids through JApplication.instance when the class loads, so the
     * application instance must be set before PayPalHelper is first used.
     */
    private static PayPalConfiguration liveConfiguration = new PayPalConfiguration().environment("live")
            .clientId(JApplication.instance.getString(R.string.paypal_production_client_id));

    private static PayPalConfiguration sandboxConfiguration = new PayPalConfiguration().environment("sandbox")
            .clientId(JApplication.instance.getString(R.string.paypal_sandbox_client_id));

    private Activity activity;
    private PaymentListener listener;

    public void initialize(Activity activity, PaymentListener listener) {
        log("initialize");

        this.activity = activity;
        this.listener = listener;

        Intent intent = new Intent(activity, PayPalService.class);
        // The SDK reads its configuration from this extra key; buyProduct passes the same live
        // configuration to the payment screen.
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", liveConfiguration);
        activity.startService(intent);
    }

    public void destroy() {
        log("destroy");

        activity.stopService(new Intent(activity, PayPalService.class));

        listener = null;
    }

    public void buyProduct(String productId, String paymentId) {
        log("buyProduct " + productId + " token: " + paymentId);

        PayPalPayment payment = paymentForProduct(productId);
        // The caller's payment id becomes the invoice number, tying this payment to the id later
        // sent with the confirmation.
        payment.invoiceNumber(paymentId);

        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", liveConfiguration);
        intent.putExtra("com.paypal.android.sdk.payment", payment);
        // Request code 1 matches the check in handleActivityResult.
        activity.startActivityForResult(intent, 1);
    }

    private PayPalPayment paymentForProduct(String productId) {
        PayPalPayment payment;
        // For example, an id ending in 14.dollars gives tenDollarPayment; any id not listed falls
        // through to oneDollarPayment.
        switch (productId) {
            case "global.juscall.android.product.7.dollars":
                payment = fiveDollarPayment;
                break;

            case "global.juscall.android.product.14.dollars":
                payment = tenDollarPayment;
                break;

            case "global.juscall.android.product.35.dollars":
                payment = twentyFiveDollarPayment;
                break;

            default:
                payment = oneDollarPayment;
                break;
        }
        return payment;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        log("handleActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        // Results with any other request code are ignored here.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK without a confirmation extra is reported as error 0.
                PaymentConfirmation confirmation = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");

                if (confirmation != null) {
                    EventLogger.logPaypalPaymentOk();
                    listener.onPaymentConfirmed(confirmation);
                } else {
                    listener.onPaymentError(0);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                EventLogger.logPaypalPaymentCanceled();
                // Cancellation maps to 1 and result code 2 to 2; any other result code produces no
                // callback.
                listener.onPaymentError(1);
            } else if (resultCode == 2) {
                // invalid payment extras
                EventLogger.logPaypalPaymentExtraInvalid();
                listener.onPaymentError(2);
            }
        }
    }

    private static void log(String text) {
        // Tags all messages from this class in the debug log.
        DebugLog.logInfo("CreditHelper ", text);
    }
}
