/*
 * Defines the common base for payment buyers: it holds the Activity given through setActivity for
 * subclasses and declares the purchase listener with an empty destroy hook.
 */
package global.juscall.android.purchase.billing;

import android.app.Activity;

public abstract class BaseBuyer {
    private Activity activity;
    public interface BuyerListener {
        void onPurchased(String productId);
        void onSuccess();
        void onFailure();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    protected Activity getActivity() {
        return activity;
    }
    public void destroy() {}
}
