/*
 * Drives a phone-and-password login form: it restores the stored number and dial code in onCreate,
 * keeps the country label and phone formatting in step with the dial-code field, and checks the
 * entered number before use. countryCodeWatcher feeds typed dial codes into updateCountryName,
 * which swaps the phone formatter through applyPhoneFormat, while a code picked in
 * CountryListActivity arrives through onActivityResult with request 1. getValidatedNumber decides
 * validity by comparing the country label text with the strings updateCountryName writes, so both
 * must use the same resources. showProgress and hideProgress pair up around long work and toggle
 * the next button, and OK results for requests 2, 3 or 4 close this screen with OK.
 */
package com.cyvabex.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cyvabex.app.JApplication;
import com.cyvabex.appbase.BaseActionBarActivity;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.appstate.NumberFormatter;
import com.cyvabex.appstate.PhoneNumberFormatter;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.resources.R;
import com.cyvabex.model.CountryManager;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.settings.FeedbackActivity;
import com.cyvabex.settings.TestModeSettings;
import com.cyvabex.theme.ThemeHelper;

import java.util.Locale;

public class BaseLoginActivity extends BaseActionBarActivity implements View.OnFocusChangeListener {

    /**
     * Set by updateCountryName: false while the dial code maps to no country or to a country with
     * no display name.
     */
    protected boolean countryValid = true;
    protected TextView countryNameView;
    protected EditText countryCodeEdit;
    protected EditText phoneEdit;
    protected EditText passwordEdit;
    protected ImageButton showPasswordButton;
    protected Button nextButton;
    protected TextView loginHelpView;

    protected TextWatcher countryCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps a leading "+": typing "4" into an empty field rewrites it to "+4" and puts the
            // caret at 0 + 1 + 1 = 2; that setText calls this method again, which then takes the
            // else branch and looks up the country.
            String code = s.toString();
            if (!code.startsWith("+")) {
                countryCodeEdit.setText("+" + code);
                Editable editable = countryCodeEdit.getText();
                // The caret goes back behind the text just typed, one place on for the inserted "+",
                // so typing continues after it.
                if (editable != null)
                    Selection.setSelection((Spannable) editable, start + count + 1);
            } else {
                // A lone "+" yields null, so the label shows the select-country prompt rather than
                // the invalid text.
                String isoCode = code.length() > 1 ? CountryManager.getIsoCodeForDialCode(BaseLoginActivity.this, code) : null;
                updateCountryName(isoCode);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private String countryIso;
    protected TextWatcher phoneFormatter;
    protected ProgressDialog progressDialog;

    /**
     * A null iso code asks for a country, an empty one or one without a display name marks it
     * invalid, and only a known country sets countryValid and reformats the phone field.
     */
    protected void updateCountryName(String isoCode) {
        if (isoCode == null) {
            countryNameView.setText(R.string.Select_your_country_region);
            countryValid = false;
        } else {
            if (TextUtils.isEmpty(isoCode)) {
                countryNameView.setText(R.string.Invalid_country_region);
                countryValid = false;
            } else {
                String displayName = CountryManager.getCountryDisplayName(BaseLoginActivity.this, isoCode);
                if (TextUtils.isEmpty(displayName)) {
                    countryNameView.setText(R.string.Invalid_country_region);
                    countryValid = false;
                } else {
                    countryNameView.setText(displayName);
                    countryValid = true;
                    applyPhoneFormat(isoCode);
                }
            }
        }
    }

    protected void applyPhoneFormat(String isoCode) {
        // The previous formatter is removed first so watchers do not pile up on phoneEdit as the
        // country changes.
        if (phoneFormatter != null)
            phoneEdit.removeTextChangedListener(phoneFormatter);
        // If construction throws, phoneFormatter still holds the previous instance, which is then
        // attached again.
        try {
            phoneFormatter = new PhoneNumberFormatter(isoCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (phoneFormatter != null)
            phoneEdit.addTextChangedListener(phoneFormatter);
        // Digits are taken before setText so old separators are dropped and the number is laid out
        // afresh for the new country; the newly attached formatter also sees this setText.
        String digits = getPhoneDigits();
        String formattedNumber = NumberFormatter.formatNumber(isoCode, digits);
        phoneEdit.setText(formattedNumber);
    }

    public void onCountry(View view) {
        Intent intent = new Intent(this, CountryListActivity.class);
        intent.putExtra("extra_country_code", "");
        // Request code 1 is matched in onActivityResult to read back the chosen dial code.
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPasswordSwitch(View view) {
        // Selected means masked: each tap flips between hidden and visible password input.
        view.setSelected(!view.isSelected());
        if (view.isSelected()) {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        // Puts the caret back at the end of the password after the input type changes.
        Selection.setSelection(passwordEdit.getEditableText(), passwordEdit.getText().length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppUtils.setupToolbar(this);

        countryNameView = (TextView) findViewById(R.id.tv_country_name);
        countryNameView.setTextColor(ThemeHelper.getThemeColor());
        countryCodeEdit = (EditText) findViewById(R.id.et_country_code);
        countryCodeEdit.setTextColor(ThemeHelper.getThemeColor());
        countryCodeEdit.addTextChangedListener(countryCodeWatcher);
        countryCodeEdit.setBackgroundDrawable(ThemeHelper.createTextFieldFocusBackground());

        phoneEdit = (EditText) findViewById(R.id.et_phone);
        phoneEdit.setBackgroundDrawable(ThemeHelper.createTextFieldFocusBackground());
        passwordEdit = (EditText) findViewById(R.id.et_password);
        passwordEdit.setOnFocusChangeListener(this);
        passwordEdit.setBackgroundDrawable(ThemeHelper.createTextFieldFocusBackground());

        showPasswordButton = (ImageButton) findViewById(R.id.btn_show_password);
        showPasswordButton.setVisibility(passwordEdit.hasFocus() ? View.VISIBLE : View.INVISIBLE);
        // Starts selected, the state that onPasswordSwitch pairs with masked input.
        showPasswordButton.setSelected(true);
        showPasswordButton.setColorFilter(ThemeHelper.getThemeColor(), PorterDuff.Mode.SRC_ATOP);
        showPasswordButton.setBackgroundDrawable(ThemeHelper.createOptionalRipple());

        nextButton = (Button) findViewById(R.id.btn_next);
        loginHelpView = (TextView) findViewById(R.id.tv_login_help);

        String phoneNumber = null;
        String countryCode = null;
        countryIso = null;
        // Restores the last phone: the stored number minus the dial code and the one character
        // after it, so with code "+44" the first 4 characters are dropped.
        String userName = MtcUeDb.Mtc_UeDbGetPhone();
        if (!TextUtils.isEmpty(userName)) {
            countryCode = MtcProfDb.Mtc_ProfDbGetCountryCode();
            if (!TextUtils.isEmpty(countryCode))
                phoneNumber = userName.substring(countryCode.length() + 1);
        }

        if (!TextUtils.isEmpty(countryCode))
            countryIso = CountryManager.getIsoCodeForDialCode(this, countryCode);
        // Country fallback order: the stored dial code's country, then the device locale's country
        // upper-cased, then "US".
        if (TextUtils.isEmpty(countryIso)){
            countryIso = Locale.getDefault().getCountry();
            if (TextUtils.isEmpty(countryIso))
                countryIso = "US";
            else
                countryIso = countryIso.toUpperCase(Locale.US);
        }

        String countryName = CountryManager.getCountryDisplayName(this, countryIso);
        // Only a missing stored code is derived from the iso country; a stored one is kept as it
        // is.
        if (countryCode == null)
            countryCode = CountryManager.getDialCodeForIso(this, countryIso);

        // The phone text is set before the dial code so that the watcher fired by
        // countryCodeEdit.setText runs updateCountryName on the restored number; that call may
        // also replace the country name set on the next line.
        phoneEdit.setText(phoneNumber);
        countryNameView.setText(countryName);
        countryCodeEdit.setText(countryCode);
        // With a known number only the password is left to enter, so focus moves there.
        if (!TextUtils.isEmpty(phoneNumber))
            passwordEdit.requestFocus();
        applyBackgrounds();
        applyEditPadding();
    }

    protected void applyBackgrounds() {
        findViewById(R.id.country_region).setBackgroundDrawable(ThemeHelper.createRippleBackground());
        findViewById(R.id.phone_number).setBackgroundDrawable(ThemeHelper.createRippleBackground());
        loginHelpView.setBackgroundDrawable(ThemeHelper.createFlatButtonBackground(getResources().getColor(R.color.background)));
    }

    protected void applyEditPadding() {
        // 10 dp in pixels for the left padding only; at density 2.0 that is 20 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        findViewById(R.id.et_country_code).setPadding(padding, 0, 0, 0);
        findViewById(R.id.et_phone).setPadding(padding, 0, 0, 0);
        findViewById(R.id.et_password).setPadding(padding, 0, 0, 0);
    }

    @Override
    protected void onDestroy() {
        // isDestroyed() is already true here, so hideProgress would leave the dialog showing.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (countryCodeWatcher != null) {
            countryCodeEdit.removeTextChangedListener(countryCodeWatcher);
            countryCodeWatcher = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == this.RESULT_OK) {
                String countryCode = data.getStringExtra("extra_country_code");
                // The watcher is detached while the picked code is written, so it neither adds "+"
                // nor runs a lookup; updateCountryName is then called once directly.
                countryCodeEdit.removeTextChangedListener(countryCodeWatcher);
                countryCodeEdit.setText(countryCode);
                countryCodeEdit.addTextChangedListener(countryCodeWatcher);
                String isoCode = CountryManager.getIsoCodeForDialCode(this, countryCode);
                updateCountryName(isoCode);
                // Moves the caret to the end of the phone number so editing resumes there.
                phoneEdit.setSelection(phoneEdit.getText().length());
            }
        } else if (requestCode == 4 ||
                requestCode == 3 ||
                requestCode == 2) {
            // For requests 2, 3 and 4 an OK result is passed on to this activity's caller and the
            // screen closes; other results leave it open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only passwordEdit registers this listener, so the show-password button is visible only
        // while the password field has focus.
        showPasswordButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
    }

    protected void showServiceUnavailable() {
        // Skips the dialog once the activity is destroyed, since its window is gone.
        if (isDestroyed()) {
            return;
        }
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.Service_unavailable);
        // While auth codes cannot be requested the message includes the wait, for example
        // retryMinutes 5 rendered through the minute plural; otherwise a generic description is
        // shown.
        if (!MtcDelegate.canRequestAuthCode()) {
            int retryMinutes = MtcDelegate.getRetryMinutes();
            String msg = getResources().getQuantityString(R.plurals.minute_format, retryMinutes,
                    String.valueOf(retryMinutes));
            d.setMessage(getString(R.string.Service_unavailable_description_format, msg));
        } else {
            d.setMessage(R.string.Service_unavailable_description);
        }
        d.setNegativeButton(R.string.Feedback, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BaseLoginActivity.this, FeedbackActivity.class);
                // The login step value is passed so the feedback screen knows where it was opened
                // from.
                intent.putExtra("extra_login_step", 4);
                startActivity(intent);
            }
        });
        // OK only dismisses the dialog, and a tap outside does the same.
        d.setPositiveButton(R.string.OK, null);
        AlertDialog dlg = d.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    protected void showTryAgainLater() {
        if (isDestroyed()) {
            return;
        }
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.Try_again_later);
        int retryMinutes = MtcDelegate.getRetryMinutes();
        String msg = getResources().getQuantityString(R.plurals.minute_format, retryMinutes,
                String.valueOf(retryMinutes));
        d.setMessage(getString(R.string.Too_frequent_description_format, msg));
        d.setPositiveButton(R.string.OK, null);
        AlertDialog dlg = d.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    protected void showProgress(int msg) {
        if (isDestroyed()) {
            return;
        }
        // Next is disabled so the action cannot be started again while the dialog is up.
        nextButton.setEnabled(false);
        // A dialog that is already showing is reused with the new message instead of stacking a
        // second one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null,
                    getString(msg), true);
        } else {
            progressDialog.setMessage(getString(msg));
        }
    }

    protected void hideProgress() {
        if (isDestroyed()) {
            return;
        }
        // Re-enables next and drops the dialog reference so the next showProgress creates a fresh
        // dialog.
        nextButton.setEnabled(true);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void startAccountKitLogin(Context context, int request) {
        // Any progress dialog is closed before handing off to the Account Kit screen.
        hideProgress();
        String countryCode = countryCodeEdit.getText().toString();
        String phoneNumber = phoneEdit.getText().toString();
        final Intent intent = new Intent(context, AccountKitActivity.class);
        // The phone part is the raw field text, so it may still hold the formatter's separators.
        final PhoneNumber phone = new PhoneNumber(countryCode, phoneNumber);
        AccountKitConfiguration.AccountKitConfigurationBuilder builder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);
        builder.setInitialPhoneNumber(phone);
        builder.setTheme(ThemeHelper.getAccountKitTheme());
        AccountKitConfiguration configuration = builder.build();
        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configuration);
        // The result returns to onActivityResult under this request code, where 2, 3 and 4 close
        // this screen on success.
        startActivityForResult(intent, request);
    }

    protected void hideKeyboard(final View view) {
        // Posted to the view's queue so the keyboard is hidden after pending UI work, once the
        // window token is available.
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager)getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    /**
     * Returns null after a toast on any failure; otherwise the dial code, ")", and the part of the
     * built number after the code's length.
     */
    protected String getValidatedNumber() {
        String countryName = countryNameView.getText().toString();
        String countryCode = countryCodeEdit.getText().toString();
        // A code of length 1 is just "+", so no country has been chosen.
        if (TextUtils.equals(countryName, getString(R.string.Select_your_country_region)) ||
                countryCode.length() == 1) {
            Toast.makeText(BaseLoginActivity.this, R.string.Select_your_country_region, Toast.LENGTH_LONG).show();
            return null;
        } else if (TextUtils.equals(countryName, getString(R.string.Invalid_country_region))) {
            Toast.makeText(BaseLoginActivity.this, R.string.Invalid_country_region, Toast.LENGTH_LONG).show();
            return null;
        } else {
            // Handle full number if it is in E164 format.
            String userName = (phoneEdit.getText().toString().trim().startsWith("+") ? "+" : "") + getPhoneDigits();
            if (userName.length() == 0) {
                Toast.makeText(BaseLoginActivity.this, R.string.Enter_your_phone_number, Toast.LENGTH_LONG).show();
                return null;
            }
            // Strips parts that repeat the code: "+44 0 1234 5678" gives "+44012345678", then
            // "012345678" without the dial code, then "12345678" without the trunk 0.
            if (userName.startsWith(countryCode))
                userName = userName.substring(countryCode.length());
            if (userName.startsWith("+"))
                userName = userName.substring(1);
            if (userName.startsWith("0"))
                userName = userName.substring(1);
            userName = NumberFormatter.buildFullNumber(countryCode, userName);
            int length = userName.length();
            // The built number must be at least five characters longer than the dial code; with
            // "+44" that means 8 or more characters.
            if (length < countryCode.length() + 5) {
                Toast.makeText(BaseLoginActivity.this, R.string.Phone_number_too_short, Toast.LENGTH_LONG).show();
                return null;
            }

            // For +86 the built length decides: 14 must start "+861", 13 "+86574", 12 "+8610", and
            // anything outside 12 to 14 fails.
            if (countryCode.equals("+86")) {
                if ((length < 12 || length > 14 ||
                        (length == 14 && !userName.startsWith("+861")) ||
                        (length == 13 && !userName.startsWith("+86574")) ||
                        (length == 12 && !userName.startsWith("+8610")))) {
                    Toast.makeText(BaseLoginActivity.this, R.string.Phone_number_is_invalid, Toast.LENGTH_LONG).show();
                    return null;
                }
            } else {
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    // "CN" is only the fallback region for a number without a leading "+";
                    // possibility is checked before full validity, and a parse error also counts
                    // as invalid.
                    Phonenumber.PhoneNumber p = phoneUtil.parse(userName, "CN");
                    boolean isValid = phoneUtil.isPossibleNumber(p);
                    if (isValid) {
                        isValid = phoneUtil.isValidNumber(p);
                    }
                    if (!isValid) {
                        Toast.makeText(BaseLoginActivity.this, R.string.Phone_number_is_invalid, Toast.LENGTH_LONG).show();
                        return null;
                    }
                } catch (Exception e) {
                    Toast.makeText(BaseLoginActivity.this, R.string.Phone_number_is_invalid, Toast.LENGTH_LONG).show();
                    return null;
                }
            }
            // The separator ")" goes between the dial code and the rest of the built number.
            return countryCode + ")" + userName.substring(countryCode.length());
        }
    }

    protected String getPhoneDigits() {
        String phoneString = phoneEdit.getText().toString();
        StringBuilder digits = new StringBuilder();
        // Keeps ASCII digits only, so "(01) 23-4" gives "01234".
        for (int i = 0; i < phoneString.length(); ++i) {
            char c = phoneString.charAt(i);
            if (c >= '0' && c <= '9')
                digits.append(phoneString.charAt(i));
        }
        return digits.toString();
    }

    protected boolean canUseAccountKit() {
        Editable country = countryCodeEdit.getText();
        // In test mode any non-empty dial code qualifies; otherwise an empty code never does, and
        // a code contained in "+86" (such as "+86" or "+8") qualifies only when
        // JApplication.isFreecall() returns true.
        return TestModeSettings.isTestMode() ? !TextUtils.isEmpty(country) : !(TextUtils.isEmpty(country)
                || "+86".contains(country) &&
                !JApplication.isFreecall());
    }
}
