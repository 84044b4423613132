/*
 * Shows the user's credit bill, with purchases and call charges merged into one list, newest
 * first, and a month and year filter. onCreate builds the adapter over the shared bills list, sets
 * up the spinners and views, then starts two asynchronous loads from PaymentRecorder. Each
 * callback appends its records, re-sorts the list and calls refreshList, which also ends the
 * loading indicator. The show-bill button hands the adapter only the bills whose timestamp falls
 * in the chosen year and month. BillItem holds one row, BillAdapter renders it with a header or
 * detail layout, and BillViewHolder looks up the views for each layout.
 */
package global.juscall.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.res.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.callback.ProductListCallback;
import global.juscall.android.callback.PurchaseListCallback;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.purchase.PaymentRecorder;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MyBillActivity extends BaseTapJoySessionActivity implements View.OnClickListener {

    private static final String TAG = MyBillActivity.class.getSimpleName();

    /**
     * Two-digit month string from "01" to "12", set by the month spinner. It stays null until the
     * spinner reports a selection.
     */
    private String selectedMonth;
    /**
     * The adapter is created over this same list. Both load callbacks append here, so the adapter
     * sees new rows after notifyDataSetChanged, until onClick swaps in a filtered list.
     */
    private ArrayList<BillItem> bills = new ArrayList<>();
    private BillAdapter adapter;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Overwritten by the year spinner's selection. Joined with selectedMonth, it forms the yyyy/MM
     * key that onClick matches against.
     */
    private String selectedYear = "2017";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);

        AppUtils.setupToolbarWithTitle(this, getString(R.string.Account_activity));
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color));

        // setupAdapter must run first, because setupSpinners attaches this.adapter to the
        // RecyclerView. Both must finish before the loads, since the callbacks call refreshList,
        // which uses adapter and refreshLayout.
        setupAdapter();
        setupSpinners();

        PaymentRecorder.getPurchaseHistory(new ProductListCallback() {
            @Override
            public void onProductsLoaded(ArrayList<PaymentRecorder.OrderRecord> orderRecords) {
                // Purchases become paid rows. The whole list is re-sorted after each batch because
                // the two loads can finish in either order.
                for (int i = 0; i < orderRecords.size(); i++) {
                    PaymentRecorder.OrderRecord orderRecord = orderRecords.get(i);
                    BillItem billItem = createPaidItem(orderRecord);
                    bills.add(billItem);
                }
                Collections.sort(bills);
                refreshList();
            }

            @Override
            public void onError(String message) {
                // On failure nothing is added, but refreshList still runs. The loading indicator
                // stops, and the empty view shows if the call load adds nothing either.
                logError(message);
                refreshList();
            }

        });
        PaymentRecorder.getConsumeHistory(new PurchaseListCallback() {

            @Override
            public void onMessage(String message) {
                // A message from the consume load also ends the loading state without adding rows.
                refreshList();
            }

            @Override
            public void onPurchasesLoaded(ArrayList<PaymentRecorder.OrderRecord> orderRecords) {
                for (int i = 0; i < orderRecords.size(); i++) {
                    PaymentRecorder.OrderRecord orderRecord = orderRecords.get(i);
                    BillItem billItem = createCallItem(orderRecord);
                    bills.add(billItem);
                }
                Collections.sort(bills);
                refreshList();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_show_bill) {
            ArrayList<BillItem> result = new ArrayList<>();
            // Example: spinner position 2 gives month "03", so year Y gives the key "Y/03". Each
            // bill's timestamp is formatted the same way and compared as text.
            String formatString = selectedYear + "/" + selectedMonth;
            for (int i = 0; i < bills.size(); i++) {
                // The pattern is given no locale, so it uses the default locale and time zone.
                // Matches keep the sorted order of bills.
                SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy/MM");
                String month = monthFormat.format(bills.get(i).timestamp);
                if (TextUtils.equals(month, formatString)) {
                    result.add(bills.get(i));
                }
            }
            // Only the adapter's list is replaced while bills stays whole, so another month can be
            // filtered later without reloading.
            adapter.setItems(result);
        }
    }

    private void setupAdapter() {
        adapter = new BillAdapter(this, bills);
    }

    private BillItem createPaidItem(PaymentRecorder.OrderRecord orderRecord) {
        // Paid items carry no number or duration. Call items copy the phone number and call
        // duration.
        BillItem billItem = new BillItem(true, orderRecord.time, null, null, orderRecord.cost, orderRecord.curCredit, orderRecord.platform);
        return billItem;
    }

    private BillItem createCallItem(PaymentRecorder.OrderRecord orderRecord) {
        BillItem billItem = new BillItem(false, orderRecord.time, orderRecord.phoneNo, orderRecord.callDuration, orderRecord.cost, orderRecord.curCredit, orderRecord.platform);
        return billItem;
    }

    private void setupSpinners() {
        final Spinner monthSpinner = (Spinner) findViewById(R.id.spinner_month);
        try {
            // Reaches the spinner's private popup by reflection to set the drop-down height to 500
            // times the density from AppUtils. If the field is absent or not a ListPopupWindow,
            // the exception is swallowed and the default height remains.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow pop = (ListPopupWindow) popup.get(monthSpinner);
            pop.setHeight((int) (AppUtils.getScreenDensity(this) * 500.0F));
        } catch (Exception e) {

        }

        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.bill_months, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(adapter);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position becomes a 1-based, zero-padded month: position 0 gives "01"
                // and position 11 gives "12".
                int month = position + 1;
                if (String.valueOf(month).length() == 1) {
                    selectedMonth = "0" + month;
                } else {
                    selectedMonth = String.valueOf(month);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Spinner yearSpinner = (Spinner) findViewById(R.id.spinner_year);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.bill_years, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(adapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The year is the chosen entry's display text, so bill_years entries must match
                // the yyyy part of the filter key.
                selectedYear = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final TextView button = (TextView) findViewById(R.id.tv_show_bill);
        button.setOnClickListener(this);
        emptyView = (TextView) findViewById(R.id.tv_bill_empty);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_bill_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.theme_default_primary);
        // The indicator starts on here. The first refreshList call turns it off and also disables
        // pull-to-refresh.
        refreshLayout.setRefreshing(true);

        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_view_bills);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(this.adapter);
    }

    private void updateEmptyView() {
        // Checks the full bills list, not the items the adapter is currently showing.
        emptyView.setVisibility(bills.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        // No refresh listener is set here, so pulling is switched off instead of leaving a gesture
        // that reloads nothing.
        refreshLayout.setEnabled(false);
        updateEmptyView();
    }

    private static void logError(String msg) {
        DebugLog.logInfo(TAG, msg);
    }

    /**
     * One bill row. The only constructor sets isHeader to false, so every row built here uses the
     * detail layout. label is read only for header rows.
     */
    private static class BillItem implements Comparable {
        boolean isPurchase;
        long timestamp;
        String number;
        String duration;
        float consumeCredits;
        float leftCredits;
        boolean isHeader;
        String label;
        String type;

        @Override
        public int compareTo(Object another) {
            return compareByTimestamp((BillItem) another);
        }

        /**
         * Purchases pass a null number and duration. When duration is present it must be a numeric
         * string, because onBindViewHolder parses it as a long.
         */
        BillItem(boolean isPurchase, long timestamp, String number, String duration, float consumeCredits, float leftCredits, String type) {
            this.isPurchase = isPurchase;
            this.timestamp = timestamp;
            this.number = number;
            this.duration = duration;
            this.consumeCredits = consumeCredits;
            this.leftCredits = leftCredits;
            this.isHeader = false;
            this.type = type;
        }

        public String formatDate() {
            // Month, day and 12-hour time with an AM/PM marker, in the device locale and default
            // time zone.
            return new SimpleDateFormat("MM/dd hh:mm a", Locale.getDefault()).format(timestamp);
        }

        /**
         * The stored float credits go through CreditManager.toScaled to give the int that is
         * displayed.
         */
        public int getConsumeCredits() {
            return CreditManager.toScaled(consumeCredits);
        }

        public int getLeftCredits() {
            return CreditManager.toScaled(leftCredits);
        }

        /**
         * Sorting uses this to put newest first: the row with the later timestamp returns -1 and
         * comes earlier.
         */
        public int compareByTimestamp(BillItem another) {
            if (this.timestamp >= another.timestamp) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Renders either the full bills list or a filtered list passed through setItems. View type 0
     * is a year header and 1 is a bill detail row, as chosen by getItemViewType.
     */
    private class BillAdapter extends RecyclerView.Adapter<BillViewHolder> {
        private Context context;
        private ArrayList<BillItem> items;

        public BillAdapter(Context context, ArrayList<BillItem> items) {
            this.context = context;
            this.items = items;
        }

        public void setItems(ArrayList<BillItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public BillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId = 0;
            // getItemViewType returns only 0 or 1, so the default branch is not reached from this
            // adapter.
            switch (viewType) {
                case 0:
                    layoutId = R.layout.item_bill_year;
                    break;
                case 1:
                    layoutId = R.layout.item_bill_info;
                    break;
                default:
                    break;
            }
            View view = LayoutInflater.from(context).inflate(layoutId, parent, false);

            return new BillViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(BillViewHolder holder, int position) {
            BillItem item = this.items.get(position);
            int type = getItemViewType(position);
            if (type == 0) {
                holder.yearView.setText(item.label);
            } else {
                holder.dateView.setText(item.formatDate());
                // -1 marks a row without a balance; in that case the left-credits text is not set.
                if (item.leftCredits != -1) {
                    holder.leftView.setText(String.valueOf(item.getLeftCredits()));
                }
                holder.consumeView.setText(String.valueOf(item.getConsumeCredits()));
                boolean isPurchase = item.isPurchase;
                // Only call rows carry a duration. Purchase rows hide the duration view just
                // below.
                if (item.duration != null) {
                    holder.durationView.setText(com.cyvabex.calllog.CallLogFormatter.formatDuration(Long.parseLong(item.duration)));
                }
                holder.durationView.setVisibility(isPurchase ? View.INVISIBLE : View.VISIBLE);
                int primaryColor = getResources().getColor(R.color.text_color_primary);
                int purchaseColor = getResources().getColor(R.color.bills_buy_credits_text_color);
                // An "award" type is checked before isPurchase, so an award row reads as free
                // credits even when it is a purchase.
                boolean isFree = "award".equals(item.type);
                holder.consumeView.setTextColor(isPurchase ? purchaseColor : primaryColor);
                if (isFree) {
                    holder.numberView.setText(R.string.Free_credits);
                } else if (isPurchase) {
                    holder.numberView.setText(R.string.Buy_credits);
                } else {
                    holder.numberView.setText(item.number);
                }
                // The last row hides its divider. The count uses the current item list, whether
                // full or filtered.
                holder.dividerView.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).isHeader ? 0 : 1;
        }
    }

    private static class BillViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;
        private TextView numberView;
        private TextView durationView;
        private TextView consumeView;
        private TextView leftView;
        private TextView yearView;
        private View dividerView;

        /**
         * type is the adapter's view type. Only type 1 looks up the detail views, so for headers
         * those fields stay null and only yearView is used.
         */
        public BillViewHolder(View view, int type) {
            super(view);
            switch (type) {
                case 0:
                    // year item
                    yearView = (TextView) view.findViewById(R.id.bill_year);
                    break;
                case 1:
                    // Detail rows get a ripple background from ThemeHelper.
                    view.setBackgroundDrawable(ThemeHelper.createRippleBackground());
                    dateView = (TextView) view.findViewById(R.id.bill_date);
                    numberView = (TextView) view.findViewById(R.id.bill_number);
                    durationView = (TextView) view.findViewById(R.id.bill_duration);
                    consumeView = (TextView) view.findViewById(R.id.bill_consume_credits);
                    leftView = (TextView) view.findViewById(R.id.bill_left_credits);
                    dividerView = view.findViewById(R.id.list_divider);
                    break;
                default:
                    break;
            }
        }
    }
}
