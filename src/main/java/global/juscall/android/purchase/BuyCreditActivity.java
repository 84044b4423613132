/*
 * Runs the credit shop. onCreate binds each product id to the button at the same index of
 * productButtons, and enables the buttons only when remote config allows buying. A tap goes
 * through buy, which uses Google Play directly unless remote config shows PayPal; in that case a
 * dialog lets the user choose between the two. Both buyers get this activity in onCreate, receive
 * every onActivityResult and are destroyed in onDestroy. They report back through the
 * BuyerListener callbacks: onPurchased raises one progress dialog, and onSuccess or onFailure
 * dismisses it and shows a toast.
 */
package global.juscall.android.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.res.R;

import global.juscall.android.purchase.billing.BaseBuyer;
import global.juscall.android.purchase.billing.GooglePlayBuyer;
import global.juscall.android.purchase.billing.PayPalBuyer;
import global.juscall.android.util.RemoteConfig;

/**
 * The credit shop: one button per product, bought through Google Play, or through PayPal when
 * remote config shows it and the user picks it.
 */
public class BuyCreditActivity extends BaseTapJoySessionActivity implements BaseBuyer.BuyerListener {

    /**
     * The products for 5, 10 and 25 dollars, in the order of productButtons.
     */
    private static final String[] products = {
            "global.juscall.android.product.7.dollars",
            "global.juscall.android.product.14.dollars",
            "global.juscall.android.product.35.dollars"
    };
    /**
     * Must keep the same length and order as products, because onCreate pairs products[i] with
     * productButtons[i]. CreditManager.getProductCredit gives these three ids 5, 10 and 25
     * credits.
     */
    private static final int[] productButtons = {
            R.id.btn_buy_credit_5_dollars, R.id.btn_buy_credit_10_dollars, R.id.btn_buy_credit_25_dollars
    };

    /**
     * Both buyers live as long as the activity: they receive it in onCreate and are destroyed in
     * onDestroy.
     */
    private final GooglePlayBuyer googlePlayBuyer = new GooglePlayBuyer();
    private final PayPalBuyer payPalBuyer = new PayPalBuyer();
    /**
     * Set only while a recorded payment is awaited; onPurchased creates it and hideProgress clears
     * it.
     */
    private ProgressDialog progressDialog;

    /**
     * Starts the shop with no extras, since onCreate reads nothing from its intent.
     */
    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, BuyCreditActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credit);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Buy_credits));

        googlePlayBuyer.setActivity(this);
        payPalBuyer.setActivity(this);

        // Products can be bought only while remote config allows it.
        boolean canBuy = RemoteConfig.getInstance().canBuyCredits();
        for (int i = 0; i < products.length; i++) {
            // Copied into a final local so each click lambda captures its own product id; the
            // changing loop counter cannot be captured.
            final String productId = products[i];
            View button = findViewById(productButtons[i]);
            // canBuy is read once here, so a later change in remote config only shows on the next
            // onCreate.
            button.setEnabled(canBuy);
            button.setOnClickListener(v -> buy(productId));
        }
    }

    @Override
    protected void onDestroy() {
        googlePlayBuyer.destroy();
        payPalBuyer.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and simply closes the shop.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each buyer acts only on its own request code.
        googlePlayBuyer.handleActivityResult(requestCode, resultCode, data);
        payPalBuyer.handleActivityResult(requestCode, resultCode, data);
    }

    private void buy(final String productId) {
        // With PayPal hidden, no choice dialog appears and Google Play takes the purchase
        // directly.
        if (!RemoteConfig.getInstance().isPaypalShown()) {
            googlePlayBuyer.buy(productId, this);
            return;
        }
        // Items come from buy_credit_payment_methods, and any index other than 0 goes to PayPal,
        // so the array's order must match the branch below.
        new AlertDialog.Builder(this)
                .setTitle(R.string.Buy_credit_pay_with)
                .setItems(R.array.buy_credit_payment_methods, (dialog, which) -> {
                    // Item 0 is Google Play and item 1 PayPal.
                    if (which == 0) {
                        googlePlayBuyer.buy(productId, this);
                    } else {
                        payPalBuyer.buy(productId, this);
                    }
                })
                .show();
    }

    /**
     * Paid; the payment is being recorded, which adds the credits.
     */
    @Override
    public void onPurchased(String productId) {
        // The null check shows a single dialog even if onPurchased fires again before a result;
        // the final true makes it indeterminate.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.Waiting_to), true);
        }
    }

    @Override
    public void onSuccess() {
        // Both result callbacks close the progress dialog before showing their toast.
        hideProgress();
        Toast.makeText(this, R.string.Buy_credit_succeeded, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure() {
        hideProgress();
        // Failure uses a long toast, so its message stays up longer than the success one.
        Toast.makeText(this, R.string.Buy_credit_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing when no dialog is showing; clearing the field lets the next onPurchased open a
     * new one.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
