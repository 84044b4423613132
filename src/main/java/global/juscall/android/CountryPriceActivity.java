/*
 * Shows per-minute call prices for one country passed in the launch intent, and how many minutes
 * each of three credit amounts buys. onCreate reads the country, then loadCarriers takes the
 * landline price from the first carrier and the mobile price from the second and builds the list
 * adapter. After that, initViews fills the header and wires the three amount buttons. Clicking an
 * amount button runs selectPrice, which marks that button selected and recomputes both minute
 * counts from the two stored prices. The carrier list below lists each carrier with its own scaled
 * price.
 */
package global.juscall.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.resources.R;
import com.cyvabex.model.CountryManager.Carrier;
import com.cyvabex.model.CountryManager.Country;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.purchase.BuyCreditActivity;
import global.juscall.android.purchase.CreditManager;

import java.util.ArrayList;

public class CountryPriceActivity extends BaseTapJoySessionActivity implements View.OnClickListener {

    private int mobilePrice;
    private int landlinePrice;
    private TextView mobileLabel;
    private TextView mobileMinutes;
    private TextView landlineMinutes;
    private View divider;
    private ViewGroup landlinePriceLayout;
    /**
     * Index i means the same button in priceViews, priceViewIds and creditAmounts, so the button
     * at index i buys creditAmounts[i]; selectPrice and onClick both rely on this alignment.
     */
    private TextView[] priceViews = new TextView[3];
    private int[] priceViewIds = new int[]{R.id.tv_doolar_five, R.id.tv_doolar_ten, R.id.tv_doolar_twenty_five};
    private int[] creditAmounts = new int[]{50000, 100000, 250000};
    private Country country;
    private CarrierAdapter adapter;

    /**
     * The country goes in under the "country" key, which onCreate reads back with
     * getParcelableExtra.
     */
    public static void start(Context context, Country country) {
        Intent intent = new Intent(context, CountryPriceActivity.class);
        intent.putExtra("country", country);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_price);
        // Started without the "country" extra, country is null and the toolbar setup on the next
        // line throws.
        country = getIntent().getParcelableExtra("country");
        AppUtils.setupToolbarWithTitle(this, country.displayName);
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color));

        // loadCarriers must run before initViews, because initViews prints and compares both
        // prices and attaches the adapter, all of which are set here.
        loadCarriers();
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_doolar_five) {
            selectPrice(0);
        } else if (id == R.id.tv_doolar_ten) {
            selectPrice(1);
        } else if (id == R.id.tv_doolar_twenty_five) {
            selectPrice(2);
        }
    }

    public void onLearnMore(View view) {
        BuyCreditActivity.launch(this);
    }

    private void initViews() {
        TextView worldCredit = (TextView) findViewById(R.id.tv_world_credits);
        worldCredit.setText(getString(R.string.World_Credits_to_format, country.displayName));
        TextView mobilePriceView = (TextView) findViewById(R.id.tv_mobile_price);
        mobilePriceView.setText(getString(R.string.Price_minute_format, mobilePrice));
        TextView landlinePriceView = (TextView) findViewById(R.id.tv_landline_price);
        landlinePriceView.setText(getString(R.string.Price_minute_format, landlinePrice));
        ImageView flagView = (ImageView) findViewById(R.id.iv_flag);
        flagView.setImageResource(country.flagResId);

        mobileLabel = (TextView) findViewById(R.id.tv_mobile);
        mobileMinutes = (TextView) findViewById(R.id.tv_mobile_minutes);
        landlineMinutes = (TextView) findViewById(R.id.tv_landline_minutes);
        divider = findViewById(R.id.view_divider);
        landlinePriceLayout = (ViewGroup) findViewById(R.id.ll_landline_price);

        findViewById(R.id.btn_learn_more).setBackgroundDrawable(ThemeHelper.createRaisedButtonWithShadow());

        // Each amount button gets the themed text colors and border, and this activity as its
        // click listener, so onClick can map its id back to an index.
        for (int i = 0; i < priceViewIds.length; i++) {
            priceViews[i] = (TextView) findViewById(priceViewIds[i]);
            priceViews[i].setTextColor(ThemeHelper.getTabTextColorStateList());
            priceViews[i].setBackgroundDrawable(ThemeHelper.getWhiteBorderBackground());
            priceViews[i].setOnClickListener(this);
        }

        // The middle amount (index 1) starts selected, so minute counts appear before any click.
        selectPrice(1);
        // With equal prices the landline row and divider are hidden and the mobile label names
        // both kinds. This also happens when no prices were loaded, since both stay 0.
        updateLayoutMode(mobilePrice == landlinePrice);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void loadCarriers() {
        ArrayList<Carrier> carriers = country.carriers;
        // Both prices need at least two carriers: index 0 is read as landline and index 1 as
        // mobile. With a null list or a single carrier both prices stay 0, and the adapter still
        // gets the list, reporting zero rows when it is null.
        if (carriers != null && carriers.size() >= 2) {
            landlinePrice = CreditManager.toScaled(Float.valueOf(carriers.get(0).price));
            mobilePrice = CreditManager.toScaled(Float.valueOf(carriers.get(1).price));
        }
        adapter = new CarrierAdapter(this, carriers);
    }

    private void selectPrice(int index) {
        // Amount is a float so the division below is not integer division. For example, index 1
        // gives 100000; with a mobile price of 3000, 100000 / 3000 is about 33.3 and ceil rounds
        // it up to 34 minutes.
        float amount = creditAmounts[index];
        for (int i = 0; i < priceViews.length; i++) {
            priceViews[i].setSelected(i == index);
        }
        // With fewer than two carriers both prices stay 0, and no minute count is shown.
        if (mobilePrice == 0 || landlinePrice == 0) {
            return;
        }

        int mobileMinuteCount;
        int landlineMinuteCount;
        try {
            mobileMinuteCount = (int) Math.ceil(amount / mobilePrice);
            landlineMinuteCount = (int) Math.ceil(amount / landlinePrice);
            mobileMinutes.setText(getString(R.string.Purchase_minute_format, String.valueOf(mobileMinuteCount)));
            landlineMinutes.setText(getString(R.string.Purchase_minute_format, String.valueOf(landlineMinuteCount)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isSame chooses between one combined row and separate mobile and landline rows.
     */
    private void updateLayoutMode(boolean isSame) {
        mobileLabel.setText(isSame ? R.string.Landline_and_mobile : R.string.Mobile);
        divider.setVisibility(isSame ? View.GONE : View.VISIBLE);
        landlinePriceLayout.setVisibility(isSame ? View.GONE : View.VISIBLE);
    }

    /**
     * Only view type 0 looks up the name and price views; any other type leaves both fields null.
     */
    static class CarrierViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView priceView;

        public CarrierViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case 0:
                    nameView = (TextView) itemView.findViewById(R.id.tv_carrier_name);
                    priceView = (TextView) itemView.findViewById(R.id.tv_carrier_price);
                    break;
            }
        }
    }

    /**
     * The raw Adapter methods forward to typed helpers that cast to CarrierViewHolder.
     */
    static class CarrierAdapter extends RecyclerView.Adapter {
        private final Context context;
        private final ArrayList<Carrier> carriers;

        public CarrierAdapter(Context context, ArrayList<Carrier> carriers) {
            this.context = context;
            this.carriers = carriers;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the single carrier layout.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public CarrierViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            int layoutId = 0;
            switch (viewType) {
                case 0:
                    layoutId = R.layout.layout_carrier_item;
                    break;
            }
            View v = LayoutInflater.from(context).inflate(layoutId, parent, false);
            return new CarrierViewHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((CarrierViewHolder) holder, position);
        }

        public void bindViewHolder(CarrierViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 0:
                    Carrier carrier = carriers.get(position);
                    holder.nameView.setText(carrier.name);
                    // Each row converts its own carrier price through the same scaling used for
                    // the header prices.
                    int price = CreditManager.toScaled(Float.valueOf(carrier.price));
                    holder.priceView.setText(context.getString(R.string.Price_minute_format, String.valueOf(price)));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // A null carrier list counts as empty.
            return carriers == null ? 0 : carriers.size();
        }
    }
}
