package global.juscall.android.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.cyvabex.appstate.NumberFormatter;
import com.cyvabex.model.CountryManager;
import com.cyvabex.res.R;

import global.juscall.android.main.Models;
import global.juscall.android.util.RemoteConfig;

import org.greenrobot.eventbus.EventBus;

/**
 * The user's credits, user type and inviter as the SDK's get-credit answers and the payment
 * records set them. Credits are shown and priced in scaled units of 10000 per credit, so 0.05
 * credits is 500.
 */
public class CreditManager {

    private static float credit;
    private static String userType;
    private static String inviter;

    public static int toScaled(float credit) {
        return Math.round(credit * 10000.0F);
    }

    public static float scaledToCredit(int units) {
        return units / 10000.0F;
    }

    /**
     * -1 when the text is not a number.
     */
    public static float parseCredit(String credit) {
        try {
            return Float.parseFloat(credit);
        } catch (NumberFormatException | NullPointerException e) {
            return -1.0F;
        }
    }

    /**
     * The balance in scaled units.
     */
    public static int getCreditCount() {
        return toScaled(credit);
    }

    public static void setCredit(float credit) {
        CreditManager.credit = credit;
        EventBus.getDefault().post(new Models.CreditsRefreshedEvent());
    }

    public static void addCredit(float credit) {
        setCredit(CreditManager.credit + credit);
    }

    /**
     * Type "2" is a fake user, who may neither call nor earn free credits.
     */
    public static String getUserType() {
        return userType;
    }

    public static void setUserType(String userType) {
        CreditManager.userType = userType;
    }

    public static String getInviter() {
        return inviter;
    }

    public static void setInviter(String inviter) {
        CreditManager.inviter = inviter;
        EventBus.getDefault().post(new Models.CodeInviterRefreshedEvent());
    }

    /**
     * The credits a product buys: one per dollar it costs through PayPalHelper, whose price list
     * gives one dollar for any other product.
     */
    public static float getProductCredit(String productId) {
        switch (productId) {
            case "global.juscall.android.product.7.dollars":
                return 5.0F;
            case "global.juscall.android.product.14.dollars":
                return 10.0F;
            case "global.juscall.android.product.35.dollars":
                return 25.0F;
            default:
                return 1.0F;
        }
    }

    /**
     * The scaled price per minute of calling number: the price of the carrier whose prefix
     * matches most of the number, the highest such price if several do, or 0 when no priced
     * country has the number.
     */
    public static int getScaledRate(Context context, String number) {
        String digits = NumberFormatter.normalizeDigits(number);
        int rate = 0;
        int matchedLength = 0;
        for (CountryManager.Country country : RemoteConfig.getInstance().getCountryPrices(context)) {
            for (CountryManager.Carrier carrier : country.carriers) {
                int price = toScaled(Float.valueOf(carrier.price));
                for (String prefix : carrier.prefixes) {
                    if (digits.startsWith(prefix) && (prefix.length() > matchedLength
                            || prefix.length() == matchedLength && price > rate)) {
                        matchedLength = prefix.length();
                        rate = price;
                    }
                }
            }
        }
        return rate;
    }

    /**
     * Whole minutes the balance pays for when calling number, 0 when it has no price.
     */
    public static int getFreeCallCount(Context context, String number) {
        int rate = getScaledRate(context, number);
        return rate > 0 ? getCreditCount() / rate : 0;
    }

    public static void showFakeUserDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.Fake_user_description)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * Shows the price of calling number with two choices: Call runs onCall, Get credits runs
     * onGetCredits. Each gets the button that was tapped.
     */
    public static void showCallOptions(Activity activity, String number, final View.OnClickListener onCall,
                                       final View.OnClickListener onGetCredits) {
        String price = activity.getString(R.string.Price_minute_format, String.valueOf(getScaledRate(activity, number)));
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(NumberFormatter.formatNumber(number))
                .setMessage(activity.getString(R.string.Call_options_description_format, price,
                        String.valueOf(getCreditCount())))
                .setPositiveButton(R.string.Call, null)
                .setNegativeButton(R.string.Get_credits, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            onCall.onClick(v);
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dialog.dismiss();
            onGetCredits.onClick(v);
        });
    }
}
