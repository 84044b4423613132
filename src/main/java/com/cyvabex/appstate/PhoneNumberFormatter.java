package com.cyvabex.appstate;

import android.telephony.PhoneNumberFormattingTextWatcher;

/**
 * Formats a phone number field as it is typed, in the way of the country isoCode.
 */
public class PhoneNumberFormatter extends PhoneNumberFormattingTextWatcher {

    public PhoneNumberFormatter(String isoCode) {
        super(isoCode);
    }
}
