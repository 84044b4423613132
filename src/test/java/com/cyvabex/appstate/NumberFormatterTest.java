/*
 * Checks NumberFormatter under Robolectric. normalizeDigits keeps only digits, normalizeNumber
 * yields a plus-prefixed international number or null, and formatNumber shows numbers
 * internationally or in a given country's national style, including partial input and text typed
 * through the PhoneNumberFormatter watcher.
 */
package com.cyvabex.appstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Numbers as the dialpad, call log and login screens read and show them (device in the US).
 */
@RunWith(RobolectricTestRunner.class)
public class NumberFormatterTest {

    @Test
    public void numbersAreNormalizedToPlusAndDigits() {
        assertEquals("15550100000", NumberFormatter.normalizeDigits("+1 (555) 010-0000"));
        assertEquals("+14165551234", NumberFormatter.normalizeNumber(" +1 416-555-1234"));
        // A lone plus survives normalization instead of becoming null.
        assertEquals("+", NumberFormatter.normalizeNumber("+"));
        // Without "+", a number of the device's country.
        assertEquals("+14155550123", NumberFormatter.normalizeNumber("(415) 555-0123"));
        // Text with no digits gives null, and so does null input.
        assertNull(NumberFormatter.normalizeNumber("call me"));
        assertNull(NumberFormatter.normalizeNumber(null));
    }

    @Test
    public void numbersAreFormattedInternationallyOrAsTypedInTheirCountry() {
        assertEquals("+1 415-555-0123", NumberFormatter.formatNumber("+14155550123"));
        assertEquals("+44 7700 900123", NumberFormatter.formatNumber("+447700900123"));
        // Text that formatNumber cannot read comes back unchanged.
        assertEquals("not a number", NumberFormatter.formatNumber("not a number"));
        assertEquals("(201) 555-0123", NumberFormatter.formatNumber("US", "2015550123"));
        // Partial input is formatted as far as it goes: the five US digits 20155 become 201-55.
        assertEquals("201-55", NumberFormatter.formatNumber("US", "20155"));
        assertEquals("07700 900123", NumberFormatter.formatNumber("GB", "07700900123"));

        EditText phone = new EditText(RuntimeEnvironment.getApplication());
        phone.addTextChangedListener(new PhoneNumberFormatter("GB"));
        // The watcher reformats as setText fires, so the field ends up holding the national GB
        // format.
        phone.setText("07700900123");
        assertEquals("07700 900123", phone.getText().toString());
    }
}
