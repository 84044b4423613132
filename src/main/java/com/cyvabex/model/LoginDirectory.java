/*
 * Keeps the login country code, number and password in a process-wide singleton backed by the
 * "login_directory" preferences; the verified and locked flags live only in memory.
 */
package com.cyvabex.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Current login status
 */
public class LoginDirectory {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static LoginDirectory instance;

    private String countryCode;

    private String number;

    private String password;

    /**
     * verified and locked start false and are never saved, so they reset in each new process.
     */
    private boolean verified;

    private boolean locked;

    public static LoginDirectory getInstance() {
        if (instance == null) {
            synchronized (LoginDirectory.class) {
                if (instance == null) {
                    instance = new LoginDirectory();
                }
            }
        }

        return instance;
    }

    private LoginDirectory() {

    }

    /**
     * Preferences are read only while the cached value is empty, so a stored "" is read again on
     * every call; a missing key also gives "".
     */
    public String getCountryCode(Context context) {
        if (!TextUtils.isEmpty(countryCode)) {
            return countryCode;
        }

        SharedPreferences account = context.getSharedPreferences("login_directory", Context.MODE_PRIVATE);
        countryCode = account.getString("key_country_code", "");
        return countryCode;
    }

    public String getNumber(Context context) {
        if (!TextUtils.isEmpty(number)) {
            return number;
        }

        SharedPreferences account = context.getSharedPreferences("login_directory", Context.MODE_PRIVATE);
        number = account.getString("key_number", "");
        return number;
    }

    public String getPassword(Context context) {
        if (!TextUtils.isEmpty(password)) {
            return password;
        }

        SharedPreferences account = context.getSharedPreferences("login_directory", Context.MODE_PRIVATE);
        password = account.getString("key_password", "");
        return password;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Each setter updates memory at once and writes with apply, which saves to disk in the
     * background; a null value removes the key, so the getter then returns "".
     */
    public void setCountryCode(Context context, String countryCode) {
        this.countryCode = countryCode;

        SharedPreferences account = context.getSharedPreferences("login_directory", Context.MODE_PRIVATE);
        account.edit().putString("key_country_code", countryCode).apply();
    }

    public void setNumber(Context context, String number) {
        this.number = number;

        SharedPreferences account = context.getSharedPreferences("login_directory", Context.MODE_PRIVATE);
        account.edit().putString("key_number", number).apply();
    }

    public void setPassword(Context context, String password) {
        this.password = password;

        SharedPreferences account = context.getSharedPreferences("login_directory", Context.MODE_PRIVATE);
        account.edit().putString("key_password", password).apply();
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
