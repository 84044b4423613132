/* Stand-in for Facebook Account Kit (com.facebook.accountkit.PhoneNumber); not the real library. */
package com.facebook.accountkit;

import java.io.Serializable;

/**
 * Serializable in this stub, where Account Kit's PhoneNumber is Parcelable.
 */
public final class PhoneNumber implements Serializable {
    private final String countryCode;
    private final String phoneNumber;

    public PhoneNumber(String countryCode, String phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return "+" + countryCode + phoneNumber;
    }
}
