/*
 * Shows a price list of countries from RemoteConfig in a RecyclerView, ending with one extra
 * "more" row, and lets the user suggest a missing country through a dialog. Tapping a priced
 * country opens CountryPriceActivity for it. onMoreCountry builds the dialog and stores its input
 * views in fields, and the text watcher, submit and validateCountry then read those fields, so
 * they only work after that method has run. A suggestion must match a CountryManager display name
 * exactly. Before the thanks toast it is sent through LogUploader and logged with EventLogger.
 */
package global.juscall.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appbase.BaseTapJoySessionActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.model.CountryManager;
import com.cyvabex.res.R;
import com.cyvabex.sdk.LogUploader;
import com.cyvabex.theme.ThemeHelper;

import global.juscall.android.util.RemoteConfig;

import java.util.ArrayList;

public class MyCreditsActivity extends BaseTapJoySessionActivity {

    /**
     * Created in onCreate before the RecyclerView is set up, so that initRecyclerView has an
     * adapter to attach.
     */
    private CountryAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MyCreditsActivity.class));
    }

    /**
     * Returns the LogUploader.commitWithCountry result unchanged. submit passes type 0 and the
     * country name wrapped in '#', for example "#Peru#".
     */
    public static int sendCountrySuggestion(int acvType, String memo) {
        return LogUploader.commitWithCountry(acvType, memo);
    }


    /**
     * Both fields are replaced on every onMoreCountry call, so they always refer to the most
     * recently built dialog, and they are null until the first call.
     */
    private TextInputLayout inputLayout;
    private AutoCompleteTextView countryInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_credits);
        AppUtils.setupToolbarWithTitle(this, getString(R.string.Pricing));
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color));
        // The order matters: initRecyclerView attaches the adapter field, which stays null until
        // initAdapter has run.
        initAdapter();
        initRecyclerView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onMoreCountry(View v) {
        // Inflated with no parent because the AlertDialog supplies its own container through
        // setView below.
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_more_country, null);
        inputLayout = (TextInputLayout) view.findViewById(R.id.input_more_country);
        countryInput = (AutoCompleteTextView) inputLayout.getEditText();
        setupAutoComplete();
        countryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // This only clears an error once there is text. Emptying the field again does not
                // bring an error back, because that is left to validateCountry on submit.
                if (!TextUtils.isEmpty(s)) {
                    inputLayout.setErrorEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        countryInput.requestFocus();
        // Selects all of the current text, so the next keystroke replaces it instead of appending.
        countryInput.setSelection(0, countryInput.getText().length());
        final InputMethodManager imm = (InputMethodManager) countryInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posting runs the keyboard request later on the view's message queue, after this method
        // has created and shown the dialog below, not while the view is still detached.
        countryInput.post(() -> showKeyboard(imm));


        // The positive button gets a null listener here. Its real handler is attached in
        // bindPositiveButton, which keeps the default dismiss-on-click from closing the dialog
        // before validation.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.Write_country_blow)
                .setPositiveButton(R.string.Send, null)
                .setNegativeButton(R.string.Cancel, null)
                .create();
        // The positive button is bound once shown so a failed validation keeps the dialog open
        dialog.setOnShowListener(dialogInterface -> bindPositiveButton(dialog, dialogInterface));
        dialog.show();
    }

    private void showKeyboard(InputMethodManager imm) {
        imm.showSoftInput(countryInput, 0);
    }

    /**
     * getButton only returns the button once the dialog is shown, which is why this runs from the
     * show listener. Replacing the click listener leaves submit to decide whether the dialog
     * closes.
     */
    private void bindPositiveButton(final AlertDialog dialog, DialogInterface dialogInterface) {
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(view -> onPositiveClick(dialog, view));
    }

    private void onPositiveClick(final AlertDialog dialog, View view) {
        submit(dialog);
    }

    private void initAdapter() {
        // The adapter holds the list exactly as RemoteConfig returned it, and getItemCount adds
        // one more row after it.
        adapter = new CountryAdapter(this, RemoteConfig.getInstance().getCountryPrices(this));
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void submit(AlertDialog dialog) {
        String country = countryInput.getText().toString();
        // When validation fails the dialog stays open, with the error that validateCountry set on
        // inputLayout.
        if (!validateCountry(country)) return;

        // Success path: dismiss, send the suggestion with type 0, log it, then thank the user.
        dialog.dismiss();
        // The name is wrapped in '#', so "Peru" is sent as "#Peru#".
        sendCountrySuggestion(0, "#" + country + "#");
        EventLogger.logMoreCountries(country);

        Toast.makeText(this, R.string.Thank_you_for_your_suggestion, Toast.LENGTH_LONG).show();
    }

    public void onSelected(View view) {

    }

    /**
     * There are two rejection cases, each with its own error text: an empty string, and a name
     * that is not in the display-name list.
     */
    private boolean validateCountry(String country) {
        if (TextUtils.isEmpty(country)) {
            inputLayout.setError(getString(R.string.Write_name_of_country));
            return false;
        }

        // The match is an exact String.equals through ArrayList.contains, with no trimming or case
        // folding. If the list holds "Peru", then "peru" and "Peru " are both rejected.
        if (!isKnownCountry(country)) {
            inputLayout.setError(getString(R.string.Invalid_country));
            return false;
        }

        // Clears any error left from an earlier failed attempt.
        inputLayout.setError(null);
        return true;
    }

    private void setupAutoComplete() {
        ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, loadCountryNames());
        countryInput.setAdapter(autoCompleteAdapter);
    }

    private boolean isKnownCountry(String country) {
        // Rebuilds the whole name list from CountryManager on each call instead of reusing the
        // autocomplete adapter's copy.
        return loadCountryNames().contains(country);
    }

    /**
     * Collects each country's displayName in CountryManager order. Both the suggestions and the
     * validation use this list, so whatever the dropdown offers will pass validation.
     */
    private ArrayList<String> loadCountryNames() {
        ArrayList<String> names = new ArrayList<>();
        for (CountryManager.Country country : CountryManager.getCountries(this)) {
            names.add(country.displayName);
        }
        return names;
    }

    /**
     * Holds the views of one row. Type 0 rows look up a flag, a name and a dial code. Type 1 rows
     * look up only the flag, so nameView and codeView stay null for them.
     */
    static class CountryViewHolder extends RecyclerView.ViewHolder {

        private ImageView flagView;
        private TextView nameView;
        private TextView codeView;

        public CountryViewHolder(View itemView, int type) {
            super(itemView);
            switch (type) {
                case 0:
                    flagView = (ImageView) itemView.findViewById(R.id.iv_flag);
                    nameView = (TextView) itemView.findViewById(R.id.tv_country_name);
                    codeView = (TextView) itemView.findViewById(R.id.tv_country_code);
                    break;
                case 1:
                    flagView = (ImageView) itemView.findViewById(R.id.iv_flag);
                    break;
            }
        }

        /**
         * The type must match the one given to the constructor, because the type 0 branch uses
         * nameView and codeView. For type 1 the country argument is unused and may be null.
         */
        public void bind(Context context, int type, CountryManager.Country country) {
            if (type == 0) {
                flagView.setVisibility(View.VISIBLE);
                flagView.setImageResource(country.flagResId);
                nameView.setText(country.displayName);
                codeView.setText(country.dialCode);
                itemView.setBackgroundDrawable(ThemeHelper.createRippleBackground());
            } else if (type == 1) {
                // Tints the "more" row's flag with a translucent black through SRC_ATOP, which
                // keeps the image's shape and darkens its pixels.
                flagView.setColorFilter(
                        context.getResources().getColor(R.color.black_with_alpha), PorterDuff.Mode.SRC_ATOP);
                itemView.setBackgroundDrawable(ThemeHelper.createRippleBackground());
            }
        }
    }

    // Lists the priced countries followed by one trailing "more" item
    static class CountryAdapter extends RecyclerView.Adapter<CountryViewHolder> {

        private final Context context;
        /**
         * Kept as passed in, without a copy here.
         */
        private final ArrayList<CountryManager.Country> countries;

        public CountryAdapter(Context context, ArrayList<CountryManager.Country> countries) {
            this.context = context;
            this.countries = countries;
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only view types 0 and 1 are ever produced by getItemViewType, so layoutId never
            // reaches inflate as 0.
            int layoutId = 0;
            switch (viewType) {
                case 0:
                    layoutId = R.layout.item_price_country;
                    break;
                case 1:
                    layoutId = R.layout.item_price_more;
                    break;
            }
            View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            return new CountryViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            // Type 1 is only the last position, so countries.get is never called with position ==
            // countries.size().
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                CountryManager.Country country = countries.get(position);
                holder.bind(context, viewType, country);
                // The listener captures this row's country, so a recycled holder gets a fresh
                // listener with the right country on each bind.
                holder.itemView.setOnClickListener(view -> onItemClick(country, view));
            } else {
                holder.bind(context, viewType, null);
            }
        }

        private void onItemClick(CountryManager.Country country, View view) {
            CountryPriceActivity.start(context, country);
        }

        @Override
        public int getItemCount() {
            // One extra row for "more". An empty country list still shows that single row.
            return countries.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 3 countries the count is 4, positions 0 to 2 are type 0 and position 3
            // is type 1.
            if (position + 1 == getItemCount()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
