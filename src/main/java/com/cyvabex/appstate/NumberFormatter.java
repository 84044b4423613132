package com.cyvabex.appstate;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;

import java.util.Locale;

/**
 * Phone numbers as shown, and in the "+" and digits form they are stored and called in.
 */
public class NumberFormatter {

    /**
     * Keeps the digits only: "+1 (555) 010-0000" gives "15550100000".
     */
    public static String normalizeDigits(String number) {
        return PhoneNumberUtil.normalizeDigitsOnly(number);
    }

    /**
     * A number written with a leading "+" keeps the "+" before its digits, so "+1 416-555-1234"
     * gives "+14165551234" and "+" alone stays "+". Any other number is read as a number of the
     * device's country and given as "+" and digits, or null when it cannot be read as one.
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }
        if (number.trim().startsWith("+")) {
            return "+" + normalizeDigits(number);
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse(number, Locale.getDefault().getCountry()), PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * The number in international form, "+14155550123" gives "+1 415-555-0123". A number that
     * cannot be read is returned as it is.
     */
    public static String formatNumber(String number) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse(number, Locale.getDefault().getCountry()), PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }

    /**
     * Formats national digits the way they are typed in the country isoCode, so a partial number
     * is formatted as far as it goes: ("US", "2015550123") gives "(201) 555-0123".
     */
    public static String formatNumber(String isoCode, String digits) {
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(isoCode);
        String formatted = digits;
        for (int i = 0; i < digits.length(); i++) {
            formatted = formatter.inputDigit(digits.charAt(i));
        }
        return formatted;
    }

    /**
     * ("+44", "7700900123") gives "+447700900123".
     */
    public static String buildFullNumber(String countryCode, String number) {
        return countryCode + number;
    }
}
