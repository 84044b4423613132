/*
 * Robolectric tests that act as a signed-up user through the app host: open the credit shop from
 * the Me tab, tap a product and a payment method, then check toasts, the credit count and the
 * purchase history the server returns. The Paid flags in the two billing packages decide whether a
 * payment goes through; a test sets them before it shops and closeAll puts them back to false. The
 * bill test seeds server records and a real call, then reads MyBillActivity's rows and filters
 * them by month and year.
 */
package global.juscall.android;

import static global.juscall.android.host.Views.click;
import static global.juscall.android.host.Views.find;
import static global.juscall.android.host.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.settings.FeedbackActivity;

import global.juscall.android.callback.ProductListCallback;
import global.juscall.android.host.AppHost;
import global.juscall.android.main.MainActivity;
import global.juscall.android.purchase.BuyCreditActivity;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;
import global.juscall.android.purchase.PaymentRecorder.OrderRecord;
import global.juscall.android.purchase.billing.GooglePlayBuyer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Buying credits and the bill, from a signed-up user as a person uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PurchaseJobsTest {

    /**
     * JUnit makes a new test instance per test method, so each test drives its own host.
     */
    private final AppHost host = new AppHost();

    /**
     * Logs out and closes every screen, so the next test starts as a fresh run. The SDK stand-in's
     * server lives on in this JVM, so each test signs up a number of its own.
     */
    @After
    public void closeAll() {
        // Resetting both flags keeps a paid test from letting the next test's purchases succeed.
        com.anjlab.android.iab.v3.Paid.set(false);
        com.paypal.android.sdk.payments.Paid.set(false);
        host.close();
    }


    private String string(int id, Object... args) {
        return host.application().getString(id, args);
    }

    /** Opens the credit shop from the Me tab. */
    private Activity shop(String number) {
        // startSignedUp returns the screen it lands on, which this cast requires to be
        // MainActivity.
        MainActivity main = (MainActivity) host.startSignedUp(number, "secret12");
        click(MeJobsTest.meTab(host, main).findViewById(R.id.view_credits));
        // run advances the clock and returns the top activity, which must now be the shop.
        Activity shop = host.run(Duration.ofMillis(300));
        assertTrue(shop instanceof BuyCreditActivity);
        return shop;
    }

    private void buy(String product, String method) {
        click(product);
        // Settling after the product tap lets the payment-method choice appear before it is
        // clicked by its label.
        host.settle();
        click(method);
        host.run(Duration.ofMillis(500));
    }

    /** The purchases the server has recorded for the user. */
    private List<OrderRecord> purchases() {
        List<OrderRecord> purchases = new ArrayList<>();
        // The history arrives through a callback, so the list is filled only once settle below has
        // let it run; an error from the server fails the test at once.
        PaymentRecorder.getPurchaseHistory(new ProductListCallback() {
            @Override
            public void onProductsLoaded(ArrayList<OrderRecord> products) {
                purchases.addAll(products);
            }

            @Override
            public void onError(String msg) {
                throw new AssertionError(msg);
            }
        });
        host.settle();
        return purchases;
    }

    @Test
    public void unpaidPurchasesAreCancelledAndRecordNothingAndBillingFailuresAreShown() {
        // Each test signs up a different number, so the server's records from other tests never
        // mix in.
        Activity shop = shop("2015550131");
        int toasts = ShadowToast.shownToastCount();
        // With both Paid flags false, Google Play ends the purchase silently while PayPal shows
        // "Payment failed", and neither records a purchase nor adds credits.
        buy("$10", "Google Play");
        assertEquals("a cancelled purchase says nothing", toasts, ShadowToast.shownToastCount());
        buy("$5", "PayPal");
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, purchases().size());
        assertEquals(0, CreditManager.getCreditCount());

        // The shop's billing handler is read by reflection so its error callback can be called
        // directly.
        GooglePlayBuyer billing = ReflectionHelpers.getField(shop, "googlePlayBuyer");
        // Error code 3 gives only a toast, while 101 below opens a failure message whose Feedback
        // link leads to FeedbackActivity.
        billing.onBillingError(3, null);
        assertEquals(string(R.string.Temporally_unavailable), ShadowToast.getTextOfLatestToast());
        billing.onBillingError(101, null);
        host.settle();
        assertNotNull(find(string(R.string.Failed_to_load_product_description)));
        click(string(R.string.Feedback));
        assertTrue(host.run(Duration.ofMillis(300)) instanceof FeedbackActivity);
    }

    @Test
    public void paidPurchasesAreRecordedAndRaiseTheCredits() {
        com.anjlab.android.iab.v3.Paid.set(true);
        com.paypal.android.sdk.payments.Paid.set(true);
        shop("2015550133");

        buy("$10", "Google Play");
        assertEquals(string(R.string.Buy_credit_succeeded), ShadowToast.getTextOfLatestToast());
        // Each dollar shows as 10000 credits: $10 gives 100000.
        assertEquals(100000, CreditManager.getCreditCount());
        buy("$25", "PayPal");
        assertEquals(string(R.string.Buy_credit_succeeded), ShadowToast.getTextOfLatestToast());
        // Three buys come to $10 + $25 + $10 = 45, so the third record's curCredit is 45 and the
        // Me tab shows 45 × 10000 = 450000.
        buy("$10", "Google Play");

        // Records come back in buying order, so index 0 is the first $10 Google Play buy.
        List<OrderRecord> purchases = purchases();
        assertEquals(3, purchases.size());
        assertEquals("global.juscall.android.product.14.dollars", purchases.get(0).productId);
        assertEquals("googleplay", purchases.get(0).platform);
        assertEquals(10f, purchases.get(0).cost, 0f);
        assertEquals("global.juscall.android.product.35.dollars", purchases.get(1).productId);
        assertEquals("paypal", purchases.get(1).platform);
        assertEquals(25f, purchases.get(1).cost, 0f);
        assertEquals(45f, purchases.get(2).curCredit, 0f);

        assertTrue(host.back() instanceof MainActivity);
        assertEquals("450000", text(host.top(), R.id.tv_balance));
    }

    private static long time(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes every field, so seconds and milliseconds are zero and the result depends
        // only on the arguments and the default time zone.
        calendar.clear();
        // Month is zero-based, which is why callers pass Calendar constants.
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    /** The number, credits and balance shown on each row of the bill, top first. */
    private static List<String> rows(Activity bill) {
        RecyclerView list = (RecyclerView) bill.findViewById(R.id.recycler_view_bills);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewByPosition gives null for a row that is not laid out, so this counts on the
            // tall screen set in @Config fitting every row.
            View row = list.getLayoutManager().findViewByPosition(i);
            rows.add(text(row, R.id.bill_number) + " " + text(row, R.id.bill_consume_credits) + " "
                    + text(row, R.id.bill_left_credits));
        }
        return rows;
    }

    private void choose(Activity bill, int spinner, String item) {
        click(bill.findViewById(spinner));
        host.settle();
        click(item);
        // The short run lets the spinner close and take the chosen item before the next step.
        host.run(Duration.ofMillis(100));
    }

    @Test
    public void myBillListsPurchasesAndCallsNewestFirstForTheMonthAndYearChosen() throws Exception {
        host.startSignedUp("2015550132", "secret12");
        // Recorded amounts show times 10000: 5.0 as 50000, 0.5 as 5000, 10.0 as 100000.
        MeJobsTest.recordOnServer("global.juscall.android.product.7.dollars", "5.0", "googleplay",
                time(2026, Calendar.MARCH, 5));
        MeJobsTest.recordOnServer("checkin", "0.5", "award", time(2026, Calendar.MARCH, 20));
        MeJobsTest.recordOnServer("global.juscall.android.product.14.dollars", "10.0", "googleplay",
                time(2025, Calendar.MARCH, 10));
        // The call goes straight through the calling API, lasts two seconds of host time and is
        // ended with 1000, giving the bill row checked below.
        int call = MtcCall.Mtc_CallJ(MtcUser.Mtc_UserFormUriX("phone", "+442071234567"), 0, "{}");
        host.run(Duration.ofSeconds(2));
        MtcCall.Mtc_CallTerm(call, 1000, "");
        host.settle();

        Activity bill = host.start(new Intent(host.application(), MyBillActivity.class));
        List<String> all = rows(bill);
        assertEquals(4, all.size());
        // The call, billed a minute at the number's rate.
        int rate = CreditManager.getScaledRate(bill, "+442071234567");
        assertTrue(rate > 0);
        // The row is passed as the message so a failure shows what was there.
        assertTrue(all.get(0), all.get(0).startsWith("+442071234567 " + rate + " "));
        // Rows sort by time, newest first, but the balance column follows the order records
        // reached the server: 50000, then 50000 + 5000 = 55000, then 55000 + 100000 = 155000.
        assertEquals(string(R.string.Free_credits) + " 5000 55000", all.get(1));
        assertEquals(string(R.string.Buy_credits) + " 50000 50000", all.get(2));
        assertEquals(string(R.string.Buy_credits) + " 100000 155000", all.get(3));

        choose(bill, R.id.spinner_month, "March");
        choose(bill, R.id.spinner_year, "2026");
        // The filter applies only after tv_show_bill is tapped; choosing spinner items alone does
        // not change the rows.
        click(bill.findViewById(R.id.tv_show_bill));
        host.settle();
        List<String> march = rows(bill);
        assertEquals(2, march.size());
        assertEquals(all.get(1), march.get(0));
        assertEquals(all.get(2), march.get(1));

        // March stays chosen, so this shows March 2025, with only the $10 record from that month.
        choose(bill, R.id.spinner_year, "2025");
        click(bill.findViewById(R.id.tv_show_bill));
        host.settle();
        List<String> lastYear = rows(bill);
        assertEquals(1, lastYear.size());
        assertEquals(all.get(3), lastYear.get(0));
    }
}
