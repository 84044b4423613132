package global.juscall.android.purchase;

import android.content.Context;

public class PurchaseGuard {

    /**
     * True while the balance is above zero.
     */
    public static boolean hasEnoughCredit(Context context) {
        return CreditManager.getCreditCount() > 0;
    }
}
