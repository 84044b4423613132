/*
 * Wraps an in-app billing processor for Google Play purchases and reports each result to a
 * BuyerListener. setActivity creates the processor with a license key from resources and registers
 * this object as its handler, so it must be called before buy, handleActivityResult or destroy.
 * buy stores the caller's listener and starts a purchase; the hosting activity forwards the result
 * through handleActivityResult, and the processor then calls onProductPurchased or onBillingError.
 * Each new purchase, and each owned product found at init or on error 7, goes through
 * recordPayment, which sends it to PaymentRecorder and consumes it only once recording succeeds. A
 * counter of recordings in flight is shared by recordPayment's callbacks and destroy.
 */
package global.juscall.android.purchase.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.settings.FeedbackActivity;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;

public class GooglePlayBuyer extends BaseBuyer implements BillingProcessor.IBillingHandler {
    private BillingProcessor billingProcessor;
    /**
     * Listener from the latest buy call, also used for owned products recorded at init or on
     * error, so it can be null before any buy.
     */
    private BuyerListener listener;

    /**
     * Kept so showLoadFailureDialog never stacks a second load-failure dialog over one still
     * showing.
     */
    private AlertDialog alertDialog;

    /**
     * Payments sent to PaymentRecorder whose callback has not run yet; raised in recordPayment and
     * lowered in both callbacks.
     */
    private int pendingPurchases = 0;

    @Override
    public void setActivity(Activity activity) {
        log("initialize");

        super.setActivity(activity);

        // Passing this as the handler routes init, purchase and error events into the callbacks
        // below.
        billingProcessor = new BillingProcessor(activity, activity.getString(R.string.in_app_billing_license_key), this);
    }

    @Override
    public void destroy() {
        log("destroy");

        // While recordings are pending the processor is left unreleased, because the success
        // callback still needs it to consume the purchase.
        if (!hasPendingPurchases() && billingProcessor != null) {
            billingProcessor.release();
        }
    }

    public void buy(String productId, BuyerListener listener) {
        log("buy " + productId);
        EventLogger.logEvent("buy_google_product", new String[]{"productId", productId});

        this.listener = listener;
        // The outcome only arrives if the hosting activity forwards its result to
        // handleActivityResult.
        billingProcessor.purchase(getActivity(), productId);
    }

    public void recordPayment(final String productId, final TransactionDetails details, final BuyerListener listener) {
        log("recordPayment " + productId);

        // Credit analytics are skipped on dev-channel builds.
        if (!AppUtils.isDevChannel(getActivity())) {
            EventLogger.logBuyCredit(CreditManager.getProductCredit(productId));
        }
        // onPurchased fires before the server recording; onSuccess or onFailure follows once
        // PaymentRecorder answers.
        if (listener != null) {
            listener.onPurchased(productId);
        }

        ++pendingPurchases;

        // The raw purchase data is read from details, so details must not be null here.
        PaymentRecorder.recordGooglePlayPayment(details.purchaseInfo.purchaseData, new PaymentRecorder.ResultCallback() {
            @Override
            public void onSuccess() {
                --pendingPurchases;
                // Consuming only after a successful recording leaves a failed one unconsumed, so
                // recordOwnedProducts can send it again at the next init.
                billingProcessor.consumePurchase(productId);

                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                // No consume on failure, so the product stays owned for a later retry.
                --pendingPurchases;

                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
    }

    public boolean hasPendingPurchases() {
        return pendingPurchases > 0;
    }

    @Override
    public void onBillingInitialized() {
        log("onBillingInitialized");
        // Records every owned, unconsumed product on each init, for example a purchase whose
        // earlier recording failed.
        recordOwnedProducts();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        log("onProductPurchased: " + productId);
        recordPayment(productId, details, listener);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        log("onBillingError: " + errorCode);

        // Every billing error, cancellation included, is logged as a failed recording.
        EventLogger.logRecordPaymentResult("googleplay", false);

        if (errorCode == 7) {
            // item already owned
            recordOwnedProducts();
        }
        else if (errorCode == 101) {
            // Posted with runOnUiThread so the dialog is built on the UI thread whichever thread
            // delivers the error.
            getActivity().runOnUiThread(this::showLoadFailureDialog);
        }
        else if (errorCode != 1) {
            // 1: user cancelled
            getActivity().runOnUiThread(this::showTemporarilyUnavailable);
        }
    }

    private void showTemporarilyUnavailable() {
        Toast.makeText(getActivity(), R.string.Temporally_unavailable, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        log("onPurchaseHistoryRestored");
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        log("handleActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        // The processor needs this forwarded result to finish a purchase started by buy.
        billingProcessor.handleActivityResult(requestCode, resultCode, data);
    }


    private void recordOwnedProducts() {
        // Each owned product calls recordPayment with the current listener; with two owned
        // products, onPurchased fires twice and pendingPurchases reaches 2.
        for (String productId : billingProcessor.listOwnedProducts()) {
            recordPayment(productId, billingProcessor.getPurchaseTransactionDetails(productId), listener);
        }
    }

    private void showLoadFailureDialog() {
        // Builds a new dialog only when none exists or the previous one was dismissed.
        if (alertDialog == null || !alertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.Failed_to_load_product_description);
            // The positive button opens the store listing, the negative one opens the feedback
            // screen.
            builder.setPositiveButton(R.string.Check, this::onCheckDialogClick);
            builder.setNegativeButton(R.string.Feedback, this::onFeedbackDialogClick);
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void onCheckDialogClick(DialogInterface dialogInterface, int i) {
        openStoreListing();
    }

    private void onFeedbackDialogClick(DialogInterface dialogInterface, int i) {
        openFeedback();
    }

    private void openStoreListing() {
        String packageName = getActivity().getPackageName();
        try {
            // Tries the market URI first and falls back to the web listing when no activity
            // handles it.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // No google play app installed?!
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void openFeedback() {
        getActivity().startActivity(new Intent(getActivity(), FeedbackActivity.class));
    }

    /**
     * Tags all messages from this class in the debug log.
     */
    private static void log(String text) {
        DebugLog.logInfo("GoogleBuyer", text);
    }
}
