/*
 * Turns a named event with flat string key/value pairs into a Bundle and a HashMap that hold the
 * same entries, then hands both to one process-wide EventTracker set through setSink. The many log
 * methods only fix an event name and its keys, convert their arguments to strings and call
 * logEvent. Until setSink is called, or after it is given null, every event is silently dropped.
 */
package com.cyvabex.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.cyvabex.cloud.lemon.MtcUeDb;

import java.util.HashMap;

public class EventLogger {

    /**
     * Arguments alternate key, value, key, value, so logEvent("x", "a", "1", "b", "2") yields a
     * bundle and a map that both hold a=1 and b=2.
     */
    public static void logEvent(String eventName, String... keyAndValues) {
        // With no pairs, both the bundle and the map are passed as null, and FlurryTracker uses
        // that null map to choose its call without parameters.
        if (keyAndValues == null || keyAndValues.length == 0) {
            dispatch(eventName, null, null);
            return;
        }

        // An odd count would leave the last key without a value, so it is rejected before anything
        // is dispatched.
        if (keyAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("keyAndValues must appear in pairs");
        }

        HashMap<String, String> dict = new HashMap<>();
        BundleBuilder builder = new BundleBuilder();
        for (int i = 0; i < keyAndValues.length; i += 2) {
            String key = keyAndValues[i];
            String value = keyAndValues[i + 1];
            builder.put(key, value);
            // A repeated key overwrites its earlier value in both the bundle and the map, so the
            // last pair wins.
            dict.put(key, value);
        }

        dispatch(eventName, builder.build(), dict);
    }

    public static void logCallConnected() {
        logEvent("call_connected");
    }

    public static void logCallEnd(long time, double fee, String country) {
        // The first character of a non-empty country is dropped, so "+44" is sent as "44", and
        // null or empty becomes an empty string.
        logEvent("callEndInfo",
                 "country", TextUtils.isEmpty(country) ? "" : country.substring(1),
                 "cost", String.valueOf(fee),
                 "duration", String.valueOf(time));
    }

    public static void logUnknownCountryCode(String countryCode) {
        logEvent("unknown_country_code", "info", countryCode);
    }

    public static void logBuyCredit(float amount) {
        logEvent("buy_credit", "amount", String.valueOf(amount));
    }

    public static void logBuyPaypalCredit(float amount) {
        logEvent("buy_paypal_credit",
                 "amount", String.valueOf(amount),
                 "phone", MtcUeDb.Mtc_UeDbGetPhone());
    }

    public static void logRemoteConfigResult(boolean result) {
        logEvent("remote_config_result", "Result", result ? "1" : "0");
    }

    public static void logMoreCountries(String country) {
        logEvent("more_countries", "country", country);
    }

    public static void logHackApp(String appName) {
        logEvent("hack_app",
                "PackageName", appName,
                "Phone", MtcUeDb.Mtc_UeDbGetPhone());
    }

    public static void logSuspiciousUser() {
        logEvent("suspicious_user",
                 "Phone", MtcUeDb.Mtc_UeDbGetPhone());
    }

    public static void logSafetyNetCheck(boolean patchfMatch, boolean basicIntegrity) {
        logEvent("safety_net_check",
                "ctsProfileMatch", String.valueOf(patchfMatch),
                "basicIntegrity", String.valueOf(basicIntegrity));
    }

    public static void logRecordPaymentResult(String type, boolean result) {
        logEvent("record_payment_result",
                "platform", type,
                "phone", MtcUeDb.Mtc_UeDbGetPhone(),
                "result", result ? "1" : "0");
    }

    public static void logPaypalPaymentCanceled() {
        logEvent("paypal_payment_canceled");
    }

    public static void logPaypalPaymentOk() {
        logEvent("paypal_payment_ok");
    }

    public static void logPaypalPaymentExtraInvalid() {
        logEvent("paypal_payment_extra_invalid");
    }

    public static void logFreeCredits() {
        logEvent("free_credits");
    }

    public static void logFreeCreditsStep1() {
        logEvent("free_credits_step1");
    }

    public static void logFreeCreditsStep2() {
        logEvent("free_credits_step2");
    }

    public static void logFreeCreditsSubmit() {
        logEvent("free_credits_submit");
    }

    public static void logBuyPaypalProduct(String productId) {
        logEvent("buy_paypal_product", "productId", productId);
    }

    public static void logCallEndedRate(String countryCode, int rating) {
        logEvent("call_ended_rate", "countryCode", countryCode, "rate", String.valueOf(rating));
    }

    private static EventTracker sink;

    private static void dispatch(String eventName, Bundle data, HashMap<String, String> dict) {
        // Reading the field once into a local means the null check and the call use the same
        // tracker, even if setSink runs in between.
        EventTracker tracker = sink;
        if (tracker != null) {
            tracker.track(eventName, data, dict);
        }
    }

    public static void setSink(EventTracker sink) {
        EventLogger.sink = sink;
    }
}
