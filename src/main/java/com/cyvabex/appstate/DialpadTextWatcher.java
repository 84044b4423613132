package com.cyvabex.appstate;

import android.telephony.PhoneNumberFormattingTextWatcher;

/**
 * Formats the dialpad's number as it is typed. The number starts with "+", so it is formatted in
 * international form whatever the device's country.
 */
public class DialpadTextWatcher extends PhoneNumberFormattingTextWatcher {
}
