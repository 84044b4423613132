/*
 * Stands in for the calling server behind the cloud calling SDK (native in the original, reached
 * over the network): a plain in-process server. It keeps accounts by id (the phone number) with
 * password, uid, properties, credits, payment and call records in server.json under the directory
 * given to Mtc_CliInit, makes and checks auth codes, and logs one account in at a time. Every
 * answer is worked out from what was asked and what was recorded.
 */
package com.cyvabex.cloud.lemon;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class MtcServer {

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Long> codeExpiries = new HashMap<>();
    private static File file;
    private static JSONObject accounts = new JSONObject();
    private static int nextUid;
    private static String session;

    static synchronized void load(File f) {
        file = f;
        JSONObject data = MtcStore.read(f);
        accounts = data.has("accounts") ? data.optJSONObject("accounts") : new JSONObject();
        nextUid = data.optInt("nextUid", 100001);
        codes.clear();
        codeExpiries.clear();
        session = null;
    }

    private static void store() {
        if (file != null) {
            MtcStore.write(file, MtcStore.json("nextUid", nextUid, "accounts", accounts));
        }
    }

    private static JSONObject account(String id) {
        return id == null ? null : accounts.optJSONObject(id);
    }

    static synchronized boolean exists(String id) {
        return account(id) != null;
    }

    /** Makes a six-digit code for the id, replacing any sent before. */
    static synchronized String issueCode(String id, int validSeconds) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(id, code);
        codeExpiries.put(id, System.currentTimeMillis() + validSeconds * 1000L);
        return code;
    }

    /** 0 for the code last sent to the id (used up by this), 2 for another code, 3 once expired. */
    static synchronized int checkCode(String id, String code) {
        if (code == null || !code.equals(codes.get(id))) {
            return 2;
        }
        if (System.currentTimeMillis() > codeExpiries.get(id)) {
            return 3;
        }
        codes.remove(id);
        codeExpiries.remove(id);
        return 0;
    }

    /** 0 when made, 1 when the id has an account already. */
    static synchronized int create(String id, String password) {
        if (exists(id)) {
            return 1;
        }
        MtcStore.put(accounts, id, MtcStore.json("uid", "uid_" + nextUid++, "password", password,
                "credit", 0.0, "inviter", "", "props", new JSONObject(),
                "payments", new JSONArray(), "consumes", new JSONArray()));
        store();
        return 0;
    }

    static synchronized String password(String id) {
        JSONObject acc = account(id);
        return acc == null ? null : acc.optString("password");
    }

    /** 0 when logged in, 57612 for an unknown id, 57603 for a wrong password. */
    static synchronized int login(String id, String password) {
        JSONObject acc = account(id);
        if (acc == null) {
            return 57612;
        }
        if (!acc.optString("password").equals(password)) {
            return 57603;
        }
        session = id;
        return 0;
    }

    static synchronized void logout() {
        session = null;
    }

    static synchronized boolean loggedIn() {
        return session != null;
    }

    static synchronized String uid() {
        return session == null ? "" : account(session).optString("uid");
    }

    /** 0 when changed, -1 when nobody is logged in, 57603 when the old password is wrong. */
    static synchronized int changePassword(String oldPassword, String newPassword) {
        if (session == null) {
            return -1;
        }
        JSONObject acc = account(session);
        if (!acc.optString("password").equals(oldPassword)) {
            return 57603;
        }
        MtcStore.put(acc, "password", newPassword);
        store();
        return 0;
    }

    /** Moves the logged-in account to the id: 0 when done, -1 with nobody logged in, 1 if taken. */
    static synchronized int bind(String id) {
        if (session == null) {
            return -1;
        }
        if (exists(id)) {
            return 1;
        }
        MtcStore.put(accounts, id, accounts.remove(session));
        session = id;
        store();
        return 0;
    }

    static synchronized int setProperty(String name, String value) {
        if (session == null) {
            return -1;
        }
        MtcStore.put(account(session).optJSONObject("props"), name, value);
        store();
        return 0;
    }

    /** The value, or null when unset or nobody is logged in. */
    static synchronized String getProperty(String name) {
        if (session == null) {
            return null;
        }
        JSONObject props = account(session).optJSONObject("props");
        return props.has(name) ? props.optString(name) : null;
    }

    /**
     * Records a payment and adds its cost to the balance. Reason 1 when recorded; 2 for an unknown
     * account, 3 for an order recorded before, 4 for a promotion code that is no other account's
     * referral code or an account that already has its inviter.
     */
    static synchronized JSONObject record(JSONObject request) {
        JSONObject acc = account(MtcUser.Mtc_UserGetId(request.optString("accountId")));
        if (acc == null) {
            return MtcStore.json("reason", 2);
        }
        String orderId = request.optString("orderId");
        JSONArray payments = acc.optJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            if (orderId.equals(payments.optJSONObject(i).optString("orderId"))) {
                return MtcStore.json("reason", 3);
            }
        }
        String product = request.optString("product");
        if ("invite".equals(product)) {
            String code = request.optString("purchaseToken");
            if (!acc.optString("inviter").isEmpty() || !isReferralCodeOfAnother(code, acc)) {
                return MtcStore.json("reason", 4);
            }
            MtcStore.put(acc, "inviter", code);
        }
        long time;
        try {
            time = Long.parseLong(request.optString("orderTime"));
        } catch (NumberFormatException e) {
            time = System.currentTimeMillis();
        }
        double credit = addPayment(acc, product, orderId, time,
                parseCredit(request.optString("cost")), request.optString("platform"));
        return MtcStore.json("reason", 1, "curCredit", credit);
    }

    /** Adds the prize of a lottery won after an ad as an award. */
    static synchronized JSONObject lotteryAd(JSONObject request) {
        JSONObject acc = account(MtcUser.Mtc_UserGetId(request.optString("accountId")));
        if (acc == null) {
            return MtcStore.json("reason", 2);
        }
        double credit = addPayment(acc, request.optString("lotteryName"), UUID.randomUUID().toString(),
                System.currentTimeMillis(), parseCredit(request.optString("prize")), "award");
        return MtcStore.json("reason", 1, "curCredit", String.valueOf(credit));
    }

    static synchronized JSONObject uploadDeviceId(JSONObject request) {
        JSONObject acc = account(MtcUser.Mtc_UserGetId(request.optString("accountId")));
        if (acc == null) {
            return MtcStore.json("reason", 2);
        }
        MtcStore.put(acc, "deviceId", request.optString("deviceId"));
        store();
        return MtcStore.json("reason", 1);
    }

    static synchronized JSONObject credit(JSONObject request) {
        JSONObject acc = account(MtcUser.Mtc_UserGetId(request.optString("accountId")));
        if (acc == null) {
            return MtcStore.json("reason", 2);
        }
        String today = day(System.currentTimeMillis());
        boolean checkin = false;
        JSONArray payments = acc.optJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject p = payments.optJSONObject(i);
            checkin |= "checkin".equals(p.optString("productId")) && today.equals(day(p.optLong("time")));
        }
        return MtcStore.json("reason", 1, "credit", acc.optDouble("credit"), "userType", "1",
                "inviter", acc.optString("inviter"), "checkin", checkin);
    }

    /** The payments recorded, only those of the platform asked for when one is given. */
    static synchronized JSONObject paymentHistory(JSONObject request) {
        JSONObject acc = account(MtcUser.Mtc_UserGetId(request.optString("accountId")));
        if (acc == null) {
            return MtcStore.json("reason", 2);
        }
        String platform = request.optString("platform");
        JSONArray payments = acc.optJSONArray("payments");
        JSONArray list = new JSONArray();
        for (int i = 0; i < payments.length(); i++) {
            JSONObject p = payments.optJSONObject(i);
            if (platform.isEmpty() || platform.equals(p.optString("platform"))) {
                list.put(p);
            }
        }
        return MtcStore.json("reason", 1, "orderList", list);
    }

    static synchronized JSONObject consumeHistory(JSONObject request) {
        JSONObject acc = account(MtcUser.Mtc_UserGetId(request.optString("accountId")));
        if (acc == null) {
            return MtcStore.json("reason", 2);
        }
        return MtcStore.json("reason", 1, "orderList", acc.optJSONArray("consumes"));
    }

    /** Charges the logged-in account for a call that talked for the given seconds. */
    static synchronized void bill(String peer, long startTime, long seconds) {
        if (session == null) {
            return;
        }
        JSONObject acc = account(session);
        double cost = round((seconds + 59) / 60 * rate(peer));
        double credit = round(Math.max(0, acc.optDouble("credit") - cost));
        MtcStore.put(acc, "credit", credit);
        acc.optJSONArray("consumes").put(MtcStore.json("toPhoneNo", peer, "startTime", startTime,
                "cost", cost, "platform", "call", "callDuration", String.valueOf(seconds),
                "curCredit", credit));
        store();
    }

    /**
     * The credits a minute to the number costs, from the price list the operator publishes through
     * remote config: the highest price among the longest carrier prefixes the number starts with.
     */
    private static double rate(String number) {
        String digits = number.replaceAll("\\D", "");
        double rate = 0;
        int matched = 0;
        JSONArray countries;
        try {
            countries = new JSONArray(FirebaseRemoteConfig.getInstance().getString("countryPricesV2"));
        } catch (JSONException e) {
            return rate;
        }
        for (int i = 0; i < countries.length(); i++) {
            String[] prices = countries.optJSONObject(i).optString("carrierPrice").split(";");
            JSONArray carriers = countries.optJSONObject(i).optJSONArray("carrierInfo");
            for (int j = 0; j < carriers.length(); j++) {
                double price = Double.parseDouble(prices[j]);
                for (Iterator<String> names = carriers.optJSONObject(j).keys(); names.hasNext(); ) {
                    for (String prefix : carriers.optJSONObject(j).optString(names.next()).split(";")) {
                        if (digits.startsWith(prefix) && (prefix.length() > matched
                                || prefix.length() == matched && price > rate)) {
                            matched = prefix.length();
                            rate = price;
                        }
                    }
                }
            }
        }
        return rate;
    }

    private static double addPayment(JSONObject acc, String product, String orderId, long time,
            double cost, String platform) {
        double credit = round(acc.optDouble("credit") + cost);
        MtcStore.put(acc, "credit", credit);
        acc.optJSONArray("payments").put(MtcStore.json("productId", product, "orderId", orderId,
                "time", time, "cost", cost, "platform", platform, "curCredit", credit));
        store();
        return credit;
    }

    /** A referral code is the hash of the number in an account's uid that the app shows. */
    private static boolean isReferralCodeOfAnother(String code, JSONObject self) {
        for (Iterator<String> ids = accounts.keys(); ids.hasNext(); ) {
            JSONObject acc = accounts.optJSONObject(ids.next());
            if (acc != self) {
                int n = Integer.parseInt(acc.optString("uid").split("_")[1]);
                if (String.valueOf((n * 313457519 & 0x7FFFFFFF) ^ 916394508).equals(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double parseCredit(String s) {
        try {
            return round(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Credits are kept to four places, as the app counts them (10000 units a credit). */
    private static double round(double credit) {
        return Math.round(credit * 10000) / 10000.0;
    }

    private static String day(long time) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(time);
    }
}
