/*
 * Runs a phone dialpad screen in which key presses play DTMF tones and reach a digits field as key
 * events. Every edit is normalized and used to pick a country flag and label and to look up a
 * saved contact name. The field starts from a stored default dial code and is kept across pause
 * and resume through savedNumber. A country chosen in PickCountryActivity re-prefixes the number.
 * The call button runs a chain of checks (country, number format, support list, user type, attempt
 * limit) before it offers call options, and dialNumber then opens the call screen, stores the dial
 * code as the new default and resets the field to that code.
 */
package global.juscall.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.cyvabex.appstate.AppUtils;
import com.cyvabex.appstate.DialpadTextWatcher;
import com.cyvabex.appstate.NumberFormatter;
import com.cyvabex.call.CallAttemptLimiter;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.database.SyncRecord;
import com.cyvabex.model.CountryManager;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.AccountHelper;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.widget.DigitsEditText;
import global.juscall.android.purchase.CreditManager;
import global.juscall.android.util.RemoteConfig;
import global.juscall.android.util.TintUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class DialpadFragment extends BaseRealmFragment implements TextWatcher {
    /**
     * Static, so it outlives this fragment instance; it holds the last number passed to dialNumber
     * and lets onClickFab restore it when the field holds only a dial code.
     */
    private static String dialedNumber = "";

    @BindView(R.id.dialpad_txt)
    DigitsEditText mEdtPhoneNumber;
    @BindView(R.id.dialpad_flag)
    ImageView mIvFlag;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.dialpad_delete)
    ImageView mImageViewDelete;
    @BindView(R.id.dialpad_layout_country)
    View mLayoutCountry;
    @BindView(R.id.dialpad_country)
    TextView mTextViewPriceCountry;
    /**
     * Set by updateCountryFlag on every text change; onClickFab goes no further than a toast while
     * it is false.
     */
    private boolean countryValid = false;

    /**
     * Maps numbers to contact names found by updateContactName; entries are only ever added, and
     * dialNumber falls back to the number itself when there is none.
     */
    private HashMap<String, String> displayNames = new HashMap<>();
    /**
     * Null when dialing tones are off in system settings, when creation failed, or after
     * onDestroyView; playTone then does nothing.
     */
    private ToneGenerator toneGenerator;
    /**
     * Field text captured in onPause and in onCountrySelected; it is null until then, in which
     * case onResume shows the default dial code.
     */
    private String savedNumber;
    /**
     * Country label chosen in the picker; while it is non-empty, updateCountryFlag keeps it
     * instead of the detected name. It is cleared when the field drops to a lone "+" or the view
     * is destroyed.
     */
    private String selectedCountryName;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dialpad;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupDefaults();
    }

    @Override
    public void onDestroyView() {
        releaseToneGenerator();
        selectedCountryName = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        String number = savedNumber != null ? savedNumber : loadDefaultNumber();
        setDialedText(number);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The text is read here, before the view can be torn down, so it survives a trip to
        // another screen.
        savedNumber = mEdtPhoneNumber.getText().toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used by startCountryListActivity.
        if (requestCode == 1 && Activity.RESULT_OK == resultCode) {
            onCountrySelected(data);
        }
    }

    private void onCountrySelected(Intent data) {
        CountryManager.Country country = data.getParcelableExtra("extra_country");
        String countryDialCode = country.dialCode;
        selectedCountryName = country.displayName;
        String number = getNormalizedNumber();
        // Without a leading "+" the chosen dial code is prepended. Otherwise the matched code is
        // swapped for the chosen one: if getMatchingDialCode returns "+44" and "+33" was picked,
        // "+44123" becomes "+33123".
        savedNumber = !number.startsWith("+")
                ? countryDialCode + number
                : number.replace(
                CountryManager.getMatchingDialCode(getActivity(), number),
                countryDialCode);
        mTextViewPriceCountry.setText(selectedCountryName);
        mIvFlag.setVisibility(View.VISIBLE);
        mIvFlag.setImageResource(RemoteConfig.getInstance().getCountryFlagResId(country.isoCode));
        // Setting the text triggers afterTextChanged, which refreshes the contact name and,
        // because selectedCountryName is now set, leaves the picked label in place.
        setDialedText(savedNumber);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No-op
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // No-op
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit, including programmatic setText calls, re-derives the flag, the country label,
        // the validity and the contact name from the normalized text.
        String number = NumberFormatter.normalizeNumber(s.toString());
        updateCountryFlag(number);
        updateContactName(number);
        // A bare "+" means the number was cleared back to its prefix, so a manual country pick no
        // longer applies.
        if (isPlusOnly()) {
            selectedCountryName = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DialpadPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnLongClick
    boolean keyPressPlus() {
        // Wired in the view binding to a long press on the 0 key, so it enters "+".
        sendKey(KeyEvent.KEYCODE_PLUS);
        return true;
    }

    @OnLongClick
    boolean clearNumber() {
        // A long press on delete replaces the whole field with the dialpad_add string rather than
        // emptying it.
        String clearText = getResources().getString(R.string.dialpad_add);
        setDialedText(clearText);
        return true;
    }

    @OnClick
    void startCountryListActivity() {
        Intent intent = new Intent(getActivity(), PickCountryActivity.class);
        // An empty extra_country_code is passed, and the result comes back through
        // onActivityResult with request code 1.
        intent.putExtra("extra_country_code", "");
        startActivityForResult(intent, 1);
    }

    @OnClick
    public void onClickDialpad(View view) {
        int id = view.getId();
        if (mEdtPhoneNumber.getEditableText() == null) {
            return;
        }

        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (id == R.id.dialpad_delete) {
            sendKey(KeyEvent.KEYCODE_DEL);
        } else if (id == R.id.dialpad_star) {
            sendKey(KeyEvent.KEYCODE_STAR);
        } else if (id == R.id.dialpad_pound) {
            sendKey(KeyEvent.KEYCODE_POUND);
        } else {
            // Any other id is taken as a digit key whose offset from R.id.dialpad_0 gives the
            // digit. This relies on dialpad_0 to dialpad_9 having consecutive ids in order, e.g.
            // an offset of 4 maps to KEYCODE_4.
            int digitNumber = id - R.id.dialpad_0;
            sendKey(KeyEvent.KEYCODE_0 + digitNumber);
        }
    }

    @OnClick
    void onClickFab() {
        if (countryValid) {
            String number = getNormalizedNumber();
            String dialCode = CountryManager.getMatchingDialCode(getActivity(), number);
            // When the field holds only a dial code and the last dialed number begins with that
            // code and is longer, the press refills that number instead of calling, e.g. a field
            // of "+44" after dialing "+44123" becomes "+44123".
            if (TextUtils.equals(dialCode, number) && dialedNumber.startsWith(dialCode)) {
                if (!dialedNumber.equals(dialCode)) {
                    setDialedText(dialedNumber);
                    return;
                }
            }

            // Checks run in order and stop at the first failure; call options appear only when all
            // of them pass.
            if (!AppUtils.isPhoneNumberValid(number)) {
                Toast.makeText(getActivity(), R.string.Phone_number_is_invalid,
                        Toast.LENGTH_SHORT).show();
            } else if (!isCountrySupported(number)) {
                showCountryNotSupportedDialog();
            } else if (TextUtils.equals("2", CreditManager.getUserType())) {
                CreditManager.showFakeUserDialog(getContext());
            } else if (CallAttemptLimiter.isLimitReached(getActivity())) {
                CallAttemptLimiter.showTooManyAttemptsDialog(getActivity());
            } else {
                // The call option dials through DialpadPermissionHelper; the close option finishes
                // the activity and posts an event that switches to the credits tab.
                CreditManager.showCallOptions(getActivity(), number,
                        view -> onCallClick(number, view),
                        this::onCloseClick);
            }
        } else {
            Toast.makeText(getActivity(), R.string.Invalid_country_region,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void onCallClick(String number, View view) {
        DialpadPermissionHelper.dialWithRecordAudio(this, number);
    }

    private void onCloseClick(View view) {
        finishActivity();
        EventBus.getDefault().post(new Models.ShowCreditsTabEvent());
    }

    private void initViews(View view) {
        // Watchers are attached before setupDefaults sets the first text, so the initial default
        // number already runs through afterTextChanged.
        addTextWatchers();
        mEdtPhoneNumber.setOnSelectionChangedListener(this::onSelectionChanged);

        mImageViewDelete.setImageDrawable(ThemeHelper.createRectDrawableColor(R.drawable.ic_dialpad_delete, ThemeHelper.getThemeColor()));

        Drawable[] d = TextViewCompat.getCompoundDrawablesRelative(mTextViewPriceCountry);
        int mColor = getResources().getColor(R.color.text_color_primary);
        // Index 2 is the end drawable in relative order (start, top, end, bottom), and only that
        // one is tinted with the primary text color.
        d[2] = TintUtils.tintDrawable(d[2], mColor);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(mTextViewPriceCountry, d[0], d[1], d[2], d[3]);

        View[] dialpadNumbers = {
                view.findViewById(R.id.dialpad_0), view.findViewById(R.id.dialpad_1),
                view.findViewById(R.id.dialpad_2), view.findViewById(R.id.dialpad_3),
                view.findViewById(R.id.dialpad_4), view.findViewById(R.id.dialpad_5),
                view.findViewById(R.id.dialpad_6), view.findViewById(R.id.dialpad_7),
                view.findViewById(R.id.dialpad_8), view.findViewById(R.id.dialpad_9),
                view.findViewById(R.id.dialpad_star), view.findViewById(R.id.dialpad_pound),
        };
        for (View mButton : dialpadNumbers) {
            mButton.setBackgroundDrawable(ThemeHelper.createRippleBackgroundNoColor());
        }
        mLayoutCountry.setBackgroundDrawable(ThemeHelper.createFlatButtonBackground(getResources().getColor(R.color.dialpad_bg_color)));
        mImageViewDelete.setBackgroundDrawable(ThemeHelper.createFlatButtonBackground(getResources().getColor(R.color.dialpad_bg_color)));
    }

    private void addTextWatchers() {
        // DialpadTextWatcher is added first, so it sees each change before this fragment's
        // afterTextChanged.
        mEdtPhoneNumber.addTextChangedListener(new DialpadTextWatcher());
        mEdtPhoneNumber.addTextChangedListener(this);
    }

    private void onSelectionChanged(int start, int end) {
        ensureCursorAfterPlus(start);
    }

    private void ensureCursorAfterPlus(int selStart) {
        // Moves the cursor to index 1 whenever it lands at index 0 while focused and the field
        // is not empty, so input is never placed before the leading "+".
        if (selStart == 0 && mEdtPhoneNumber.isFocused() && mEdtPhoneNumber.length() > 0) {
            mEdtPhoneNumber.setSelection(1);
        }
    }

    void dialNumber(String number) {
        dialedNumber = number;
        // The dial code is stored as the default country before the call screen opens, so
        // loadDefaultNumber returns it next time.
        String dialCode = CountryManager.getDialCodeOfNumber(number);
        saveDefaultCountry(dialCode);
        String callUri = MtcUser.Mtc_UserFormUri(1, number);
        String displayName = displayNames.containsKey(number) ? displayNames.get(number) : number;
        AccountHelper.openCallUi(getActivity(), callUri, displayName, false, "Dialpad");

        // 200 ms after the call screen is launched, the field is reset to just the dial code;
        // onClickFab can later bring the full number back from dialedNumber.
        mEdtPhoneNumber.postDelayed(() -> setNumberDelayed(dialCode), 200);
    }

    private void setNumberDelayed(String number) {
        setDialedText(number);
    }

    private boolean isPlusOnly() {
        String rawNumber = mEdtPhoneNumber.getText().toString();
        return "+".equals(rawNumber);
    }

    private void setDialedText(String number) {
        mEdtPhoneNumber.setText(number);
        // The cursor goes to the end so that later key events append.
        mEdtPhoneNumber.setSelection(mEdtPhoneNumber.getText().length());
    }

    private void updateContactName(String number) {
        if (AppUtils.isPhoneNumberValid(number)) {
            // A contact name is only looked up for a valid number, by exact match on the
            // normalized string. A missing record or empty name blanks the name.
            SyncRecord syncRecord = realm.where(SyncRecord.class).equalTo("number", number).findFirst();
            if (syncRecord != null && !TextUtils.isEmpty(syncRecord.getName())) {
                mTvName.setText(syncRecord.getName());
                // Cached so dialNumber can show this name on the call screen.
                displayNames.put(number, syncRecord.getName());
            } else {
                mTvName.setText("");
            }
        } else {
            mTvName.setText("");
        }
    }

    private void updateCountryFlag(String number) {
        // Empty text and a lone "+" both show the select-country prompt and count as invalid.
        if (!TextUtils.isEmpty(number) && !number.equals("+")) {
            String countryCode = findCountryCode(getActivity(), number);
            if (TextUtils.isEmpty(countryCode)) {
                mIvFlag.setVisibility(View.GONE);
                mTextViewPriceCountry.setText(R.string.Invalid_country_region);
                countryValid = false;
            } else {
                // A code is accepted only if CountryManager also has a display name for it.
                String countryName = CountryManager.getCountryDisplayName(getActivity(), countryCode);
                if (TextUtils.isEmpty(countryName)) {
                    mIvFlag.setVisibility(View.GONE);
                    mTextViewPriceCountry.setText(R.string.Invalid_country_region);
                    countryValid = false;
                } else {
                    mIvFlag.setVisibility(View.VISIBLE);
                    mIvFlag.setImageResource(RemoteConfig.getInstance().getCountryFlagResId(countryCode));
                    // A country picked from the list keeps its label, and only the flag follows
                    // the detected code.
                    if (TextUtils.isEmpty(selectedCountryName)) {
                        mTextViewPriceCountry.setText(countryName);
                    }
                    countryValid = true;
                }
            }
        } else {
            mIvFlag.setVisibility(View.GONE);
            mTextViewPriceCountry.setText(R.string.Select_country_region);
            countryValid = false;
        }
    }

    private String findCountryCode(Context context, String number) {
        String dialCode = CountryManager.getMatchingDialCode(context, number);
        // Numbers matched to "+1" are resolved by carrier prefix, because more than one country in
        // the price list may carry that dial code.
        if (TextUtils.equals("+1", dialCode)) {
            // This is for +1 number planning
            String s = number;
            for (CountryManager.Country mCountry : RemoteConfig.getInstance().getCountryPrices(context)) {
                if (TextUtils.equals("+1", mCountry.dialCode)) {
                    // The "+" is stripped and the rest normalized once; later "+1" countries reuse
                    // the already stripped string.
                    if (s.startsWith("+")) {
                        s = NumberFormatter.normalizeDigits(s.substring(1));
                    }
                    ArrayList<CountryManager.Carrier> carriers = mCountry.carriers;
                    // Longest prefix first: for "2125" it tries "2125", "212", "21", then "2". The
                    // first country in list order with any exact carrier-prefix match wins, even
                    // if a later country would match a longer prefix.
                    for (int i = s.length(); i > 0; i--) {
                        String check = s.substring(0, i);
                        for (CountryManager.Carrier carrier : carriers) {
                            for (String prefix : carrier.prefixes) {
                                if (TextUtils.equals(prefix, check)) {
                                    return mCountry.isoCode;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            return CountryManager.getIsoCodeForDialCode(context, dialCode);
        }

        // No "+1" carrier matched; the empty result makes updateCountryFlag mark the country
        // invalid.
        return "";
    }

    private boolean isCountrySupported(String number) {
        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        return remoteConfig.isCountryListed(number);
    }

    private void showCountryNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog message lists the supported country names taken from RemoteConfig.
        String supportedNames = RemoteConfig.getInstance().getCountryNamesText(getActivity());
        builder.setMessage(getString(R.string.Country_not_supported_description, supportedNames));
        builder.setPositiveButton(R.string.OK, null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private String loadDefaultNumber() {
        // A dial code saved by an earlier call wins; otherwise the profile's country code is used
        // with a "+" prefix.
        String code = MtcProfDb.Mtc_ProfDbGetExtParm("dialpad_country_code");
        if (TextUtils.isEmpty(code)) {
            code = "+" + MtcProfDb.Mtc_ProfDbGetCountryCode();
        }
        return code;
    }

    private void saveDefaultCountry(String code) {
        MtcProfDb.Mtc_ProfDbSetExtParm("dialpad_country_code", code);
        MtcProf.Mtc_ProfSaveProvision();
    }

    private String getNormalizedNumber() {
        String rawNumber = mEdtPhoneNumber.getText().toString();
        return NumberFormatter.normalizeNumber(rawNumber);
    }

    private void sendKey(int keyCode) {
        // Digits map straight onto DTMF tones by offset, e.g. KEYCODE_7 gives digit 7 and
        // TONE_DTMF_0 + 7. Digits match no case in the switch below.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            int digit = keyCode - KeyEvent.KEYCODE_0;
            playTone(ToneGenerator.TONE_DTMF_0 + digit);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_PLUS:
                // Plus has no DTMF tone of its own, so tone A is played.
                playTone(ToneGenerator.TONE_DTMF_A);
                break;

            case KeyEvent.KEYCODE_STAR:
                playTone(ToneGenerator.TONE_DTMF_S);
                break;

            case KeyEvent.KEYCODE_POUND:
                playTone(ToneGenerator.TONE_DTMF_P);
                break;
        }

        // Only a key-down event is sent, and DigitsEditText inserts or deletes the character
        // through its onKeyDown.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mEdtPhoneNumber.onKeyDown(keyCode, event);
    }

    private void playTone(int tone) {
        if (toneGenerator == null) {
            return;
        }

        AudioManager audioManager =
                (AudioManager) getActivity().getApplication().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Tones are skipped in silent and vibrate ringer modes; the mode is read on every press,
        // so a change applies at once.
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // Each tone lasts 150 ms.
        toneGenerator.startTone(tone, 150);
    }

    private void setupDefaults() {
        String number = loadDefaultNumber();
        setDialedText(number);

        initToneGenerator();
    }

    private void initToneGenerator() {
        try {
            // The system setting for dialing tones defaults to 1 (on) when unset; any exception
            // here leaves toneGenerator null and the dialpad silent.
            int tempFeedback = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.DTMF_TONE_WHEN_DIALING, 1);
            boolean dialpadTones = tempFeedback == 1;
            if (dialpadTones) {
                // Volume 80 on the 0 to 100 scale of the DTMF stream.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseToneGenerator() {
        if (toneGenerator != null) {
            // Stopped and released when the view is destroyed; nulling the field turns later
            // playTone calls into no-ops.
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
