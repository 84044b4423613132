/*
 * Records credit-earning payments and fetches balance and histories from a payment backend reached
 * through MtcPayment. Each method builds a JSON request with the current account URI and an app
 * id, registers a one-shot MtcNotify listener, passes that listener's id to the MtcPayment call,
 * and reads the outcome when the named notification arrives. Notification names and payloads are
 * turned into short result words by toResultName and parseReasonResult, and those words decide
 * success. On success the local balance in CreditManager is raised or replaced and the caller's
 * callback is told; on failure the callback gets its failure method. Outcomes are also sent to
 * EventLogger under a per-operation event name.
 */
package global.juscall.android.purchase;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.anjlab.android.iab.v3.PurchaseData;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.app.JApplication;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.Mtc;
import com.cyvabex.cloud.lemon.MtcPayment;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.sdk.MtcNotify;
import com.cyvabex.sdk.DebugLog;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import global.juscall.android.callback.ProductListCallback;
import global.juscall.android.callback.PurchaseListCallback;
import global.juscall.android.callback.PurchaseResultCallback;
import global.juscall.android.main.Models;
import global.juscall.android.util.FeedbackHelper;
import global.juscall.android.util.RemoteConfig;

import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no mutable state of its own; the balance lives in
 * CreditManager and pending listeners live in the MtcNotify registry.
 */
public class PaymentRecorder {

    private static final String LOG_TAG = "PaymentRecorder";

    /**
     * Maps a record notification name to the word used in logs and analytics.
     * "MtcPaymentRecordOkNotification" gives "Ok", "MtcPaymentRecordDidFailNotification" gives
     * "FailNotification", and any other name gives an empty string, so an unexpected name counts
     * as a failure with an empty reason.
     */
    private static String toResultName(String name) {
        switch (name) {
            case "MtcPaymentRecordOkNotification":
                return "Ok";
            case "MtcPaymentRecordDidFailNotification":
                return "FailNotification";
        }
        return "";
    }

    /**
     * True only for the record Ok notification. The history and credit notifications use other
     * names and go through parseReasonResult instead.
     */
    private static boolean isOkNotification(String name) {
        return "Ok".equals(toResultName(name));
    }

    /**
     * Reads the server's numeric reason field from a notification payload. {"reason":1} gives "Ok"
     * and {"reason":2} gives "reasonNot1". A payload with no reason also gives "reasonNot1"
     * because optInt falls back to 0, and text that is not a JSON object gives "json". Callers
     * treat only "Ok" as success, so an Ok-named notification still fails unless its body says
     * reason 1.
     */
    public static String parseReasonResult(String info) {
        // This initial value is what the catch returns, so it labels payloads that could not be
        // parsed.
        String result = "json";
        try {
            JSONObject jsonObject = new JSONObject(info);
            int reason = jsonObject.optInt("reason");
            if (reason == 1) {
                result = "Ok";
            } else {
                result = "reasonNot1";
            }
        } catch (JSONException e) {
            return result;
        }
        return result;
    }

    /**
     * Outcome hook for the record methods. Each notification leads to exactly one of the two
     * calls. A call can also come synchronously from the method itself when JSON building fails or
     * the MtcPayment call returns something other than Mtc.ZOK.
     */
    public interface ResultCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Reports a completed Google Play purchase to the backend and, once the server confirms it,
     * adds the product's credit to the local balance.
     */
    public static void recordGooglePlayPayment(PurchaseData purchaseData, ResultCallback callback) {
        logInfo("recordPayment start");
        logPurchaseData(purchaseData);
        EventLogger.logEvent("recordGooglePlayPayment");
        JSONObject json = new JSONObject();
        // The credit amount is looked up once from the product id and captured as final. The
        // amount sent as cost and the amount added on success are therefore the same value.
        final float cost = CreditManager.getProductCredit(purchaseData.productId);
        try {
            // The account is identified by the URI built from the stored id type and id, and every
            // request in this class uses the same expression.
            json.put("accountId", MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId()));
            json.put("appName", getAppId());
            json.put("cost", String.valueOf(cost));
            // Null purchase fields become empty strings, so these keys are always present in the
            // request.
            json.put("orderId", purchaseData.orderId != null ? purchaseData.orderId : "");
            // purchaseTime is sent as epoch milliseconds in string form; for example, a Date 1.5
            // seconds past the epoch becomes "1500".
            json.put("orderTime", String.valueOf(purchaseData.purchaseTime.getTime()));
            json.put("platform", "googleplay");
            json.put("product", purchaseData.productId != null ? purchaseData.productId : "");
            json.put("purchaseToken", purchaseData.purchaseToken != null ? purchaseData.purchaseToken : "");
            // Every record method in this class sends redundancy empty.
            json.put("redundancy", "");
        } catch (JSONException e) {
            // JSON building failed, so no listener is registered and no request is sent; the
            // failure is reported to the caller at once.
            if (callback != null) callback.onFailure();
            return;
        }
        // addCallback returns the id under which the listener is registered and that id is passed
        // as the first argument. The same id later arrives as cbid in mtcNotified, where it is
        // used to remove the listener.
        int recordRet = MtcPayment.Mtc_PaymentRecord(
            MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
                @Override
                public void mtcNotified(String name, int cbid, String info) {
                    logInfo("recordPaymentResult " +
                        toResultName(name) + "; " +
                        info);
                    if (PaymentRecorder.isOkNotification(name)) {
                        // Result analytics are skipped on the dev channel. The start event and the
                        // Api failure event below are still logged there.
                        if (!AppUtils.isDevChannel(JApplication.instance)) {
                            EventLogger.logEvent("recordGooglePlayPaymentResult", "result", "Ok");
                        }
                        // The balance is raised locally only after server confirmation, and only
                        // by the captured product cost.
                        CreditManager.addCredit(cost);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (!AppUtils.isDevChannel(JApplication.instance)) {
                            EventLogger.logEvent("recordGooglePlayPaymentResult", "result", "Fail", "reason", PaymentRecorder.toResultName(name));
                        }
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                    // Removal happens after the callback has run, so the listener stays registered
                    // until one notification has been fully handled.
                    MtcNotify.removeCallback(cbid, this);
                }
            }),
            json.toString());
        // A return other than Mtc.ZOK is treated as an immediate failure. It is logged with reason
        // Api and reported to the callback on the calling thread.
        if (Mtc.ZOK != recordRet) {
            EventLogger.logEvent("recordGooglePlayPaymentResult", "reason", "Api");
            if (callback != null) callback.onFailure();
        }
        logInfo("recordPayment invoked: result:" + recordRet);
    }

    /**
     * Follows the same flow as the Google Play method, for a PayPal confirmation. The product SKU
     * selects the credit amount. The accountId parameter is sent in the purchaseToken field, while
     * the account key still carries the stored user URI.
     */
    public static void recordPaypalPayment(PaymentConfirmation confirmation, String accountId, final String productSKU, ResultCallback callback) {
        logInfo("recordPayment");
        logInfo(confirmation.toJSONObject().toString());
        EventLogger.logEvent("recordPaypalPayment");
        JSONObject json = new JSONObject();
        final float cost = CreditManager.getProductCredit(productSKU);
        try {
            String paymentId = confirmation.getProofOfPayment().getPaymentId();
            // Environment "sandbox" makes the platform "paypal-sandbox"; any other environment
            // gives plain "paypal".
            boolean development = "sandbox".equals(confirmation.getEnvironment());
            json.put("accountId", MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId()));
            json.put("appName", getAppId());
            json.put("cost", String.valueOf(cost));
            // An empty or null payment id becomes the fixed text "no-payment-id", so orderId is
            // never empty.
            json.put("orderId", TextUtils.isEmpty(paymentId) ? "no-payment-id" : paymentId);
            // The recording time is sent as orderTime because this method reads no purchase time
            // from the confirmation.
            json.put("orderTime", String.valueOf(System.currentTimeMillis()));
            json.put("platform", "paypal" + (development ? "-sandbox" : ""));
            json.put("product", productSKU);
            json.put("purchaseToken", accountId);
            json.put("redundancy", "");
        } catch (JSONException e) {
            if (callback != null) callback.onFailure();
            return;
        }
        int recordRet = MtcPayment.Mtc_PaymentRecord(
            MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
                @Override
                public void mtcNotified(String name, int cbid, String info) {
                    logInfo("recordPaymentResult " +
                        toResultName(name) +
                        " info " + info);

                    if (PaymentRecorder.isOkNotification(name)) {
                        if (!AppUtils.isDevChannel(JApplication.instance)) {
                            EventLogger.logEvent("recordPaypalPaymentResult", "result", "Ok");
                        }
                        CreditManager.addCredit(cost);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (!AppUtils.isDevChannel(JApplication.instance)) {
                            EventLogger.logEvent("recordPaypalPaymentResult", "result", "Fail", "reason", PaymentRecorder.toResultName(name));
                        }
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                    MtcNotify.removeCallback(cbid, this);
                }
            }),
            json.toString());
        if (Mtc.ZOK != recordRet) {
            EventLogger.logEvent("recordPaypalPaymentResult", "result", "Fail", "reason", "Api");
            if (callback != null) callback.onFailure();
        }
        logInfo("recordPayment invoked: result:" + recordRet);
    }

    /**
     * Records credit granted without payment under platform "award", with a fresh random order id.
     * The caller chooses both the product SKU and the amount, and the same amount is added locally
     * on success.
     */
    public static void recordFreePayment(String productSKU, final float awardCredit, ResultCallback callback) {
        logInfo("recordPayment start");
        EventLogger.logEvent("recordFreePayment");
        // A new random UUID per call means repeated calls always create separate order ids.
        final String orderId = UUID.randomUUID().toString();
        final String orderTime = String.valueOf(System.currentTimeMillis());
        final String accountId = MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId());
        final String platform = "award";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("accountId", accountId);
            jsonObject.put("appName", getAppId());
            jsonObject.put("cost", String.valueOf(awardCredit));
            jsonObject.put("orderId", orderId);
            jsonObject.put("orderTime", orderTime);
            jsonObject.put("platform", platform);
            jsonObject.put("product", productSKU);
            jsonObject.put("purchaseToken", "");
            jsonObject.put("redundancy", "");
        } catch (JSONException e) {
            if (callback != null) callback.onFailure();
            return;
        }
        int recordRet = MtcPayment.Mtc_PaymentRecord(
            MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
                @Override
                public void mtcNotified(String name, int cbid, String info) {
                    logInfo("unityads mtcNotified name:" + name + " info:" + info);
                    // This listener removes itself before handling the result, so removal happens
                    // even if the caller's callback throws.
                    MtcNotify.removeCallback(cbid, this);
                    boolean isOk = PaymentRecorder.isOkNotification(name);
                    if (isOk) {
                        // Award outcomes are logged on every channel, including dev.
                        EventLogger.logEvent("recordFreePaymentResult", "result", "Ok");
                        CreditManager.addCredit(awardCredit);
                    } else {
                        EventLogger.logEvent("recordFreePaymentResult", "result", "Fail", "reason", PaymentRecorder.toResultName(name));
                    }
                    if (callback != null) {
                        if (isOk) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            }),
            jsonObject.toString());
        if (Mtc.ZOK != recordRet) {
            EventLogger.logEvent("recordFreePaymentResult", "result", "Fail", "reason", "Api");
            if (callback != null) callback.onFailure();
        }
        logInfo("recordPayment invoked: result:" + recordRet);
    }

    /**
     * Records an invite reward under product "invite", with the amount taken from remote config.
     * The other user's id goes in the purchaseToken field.
     */
    public static void recordPromotionCodePayment(String toUserId, ResultCallback callback) {
        logInfo("recordPayment start");
        EventLogger.logEvent("recordPromotionCodePayment");
        final String orderId = UUID.randomUUID().toString();
        final String orderTime = String.valueOf(System.currentTimeMillis());
        final String accountId = MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId());
        String productId = "invite";
        // The amount is read once, so the value sent as cost matches the value later reported in
        // the event.
        final float awardCredit = RemoteConfig.getInstance().getInviteFriendsCredits();
        final String platform = "award";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("accountId", accountId);
            jsonObject.put("appName", getAppId());
            jsonObject.put("cost", String.valueOf(awardCredit));
            jsonObject.put("orderId", orderId);
            jsonObject.put("orderTime", orderTime);
            jsonObject.put("platform", platform);
            jsonObject.put("product", productId);
            jsonObject.put("purchaseToken", toUserId);
            jsonObject.put("redundancy", "");
        } catch (JSONException e) {
            if (callback != null) callback.onFailure();
            return;
        }
        int recordRet = MtcPayment.Mtc_PaymentRecord(
            MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
                @Override
                public void mtcNotified(String name, int cbid, String info) {
                    logInfo("mtcNotified name: " + name + " info:" + info);
                    MtcNotify.removeCallback(cbid, this);
                    boolean isOk = PaymentRecorder.isOkNotification(name);

                    // The Ok branch makes no addCredit call. It only announces the amount through
                    // InviteCreditsDoneEvent, converted to scaled units by CreditManager.toScaled,
                    // together with the owner's phone.
                    if (isOk) {
                        EventLogger.logEvent("recordPromotionCodePaymentResult", "result", "Ok");
                        // The invitation page hears of the recorded invite (getInviteCreditsDone).
                        Models.InviteCreditsDoneEvent record = new Models.InviteCreditsDoneEvent();
                        record.type = productId;
                        record.credits = CreditManager.toScaled(awardCredit);
                        record.ownerPhone = MtcUeDb.Mtc_UeDbGetPhone();
                        EventBus.getDefault().post(record);
                    } else {
                        EventLogger.logEvent("recordPromotionCodePaymentResult", "result", "Fail", "reason", PaymentRecorder.toResultName(name));
                    }
                    if (callback != null) {
                        if (isOk) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            }),
            jsonObject.toString());
        if (Mtc.ZOK != recordRet) {
            EventLogger.logEvent("recordPromotionCodePaymentResult", "result", "Fail", "reason", "Api");
            if (callback != null) callback.onFailure();
        }
        logInfo("recordPayment invoked: result:" + recordRet);
    }

    /**
     * Records an award whose product is the caller's awardType. A null or empty setOrderId falls
     * back to a random UUID; a non-empty one is sent unchanged, so passing the same id twice sends
     * the same orderId.
     */
    public static void recordAwardPayment(final float awardCredit, String awardType, String setOrderId, ResultCallback callback) {
        logInfo("recordPayment start");
        EventLogger.logEvent("recordAwardPayment");
        final String orderId = TextUtils.isEmpty(setOrderId) ? UUID.randomUUID().toString() : setOrderId;
        final String orderTime = String.valueOf(System.currentTimeMillis());
        final String accountId = MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId());
        String productId = awardType;
        final String platform = "award";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("accountId", accountId);
            jsonObject.put("appName", getAppId());
            jsonObject.put("cost", String.valueOf(awardCredit));
            jsonObject.put("orderId", orderId);
            jsonObject.put("orderTime", orderTime);
            jsonObject.put("platform", platform);
            jsonObject.put("product", productId);
            jsonObject.put("purchaseToken", "");
            jsonObject.put("redundancy", "");
        } catch (JSONException e) {
            if (callback != null) callback.onFailure();
            return;
        }
        int recordRet = MtcPayment.Mtc_PaymentRecord(
            MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
                @Override
                public void mtcNotified(String name, int cbid, String info) {
                    logInfo("mtcNotified name: " + name + " info:" + info);
                    // reason is the mapped word ("Ok", "FailNotification" or empty) and goes into
                    // the analytics event in both branches.
                    String reason = toResultName(name);
                    MtcNotify.removeCallback(cbid, this);
                    if ("Ok".equals(reason)) {
                        EventLogger.logEvent("recordAwardPaymentResult", "result", "Ok", "reason", reason);
                        CreditManager.addCredit(awardCredit);
                    } else {
                        EventLogger.logEvent("recordAwardPaymentResult", "result", "Fail", "reason", reason);
                    }
                    if (callback != null) {
                        // isOkNotification gives the same answer as the reason check above, so
                        // credit is added exactly when onSuccess is called.
                        if (PaymentRecorder.isOkNotification(name)) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            }),
            jsonObject.toString());
        if (Mtc.ZOK != recordRet) {
            EventLogger.logEvent("recordAwardPaymentResult", "result", "Fail", "reason", "Api");
            if (callback != null) callback.onFailure();
        }
        logInfo("recordPayment invoked: result:" + recordRet);
    }

    /**
     * Records a share as an award with product "share" and cost "0.0". On success it still calls
     * addCredit with zero and then onSuccess, so the caller learns that the record was accepted.
     */
    public static void recordSharePayment(ResultCallback callback) {
        logInfo("recordPayment start");
        EventLogger.logEvent("recordSharePayment");
        final String orderId = UUID.randomUUID().toString();
        final String orderTime = String.valueOf(System.currentTimeMillis());
        final String accountId = MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId());
        String productId = "share";
        final float awardCredit = 0.0f;
        final String platform = "award";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("accountId", accountId);
            jsonObject.put("appName", getAppId());
            jsonObject.put("cost", String.valueOf(awardCredit));
            jsonObject.put("orderId", orderId);
            jsonObject.put("orderTime", orderTime);
            jsonObject.put("platform", platform);
            jsonObject.put("product", productId);
            jsonObject.put("purchaseToken", "");
            jsonObject.put("redundancy", "");
        } catch (JSONException e) {
            if (callback != null) callback.onFailure();
            return;
        }
        int recordRet = MtcPayment.Mtc_PaymentRecord(
            MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
                @Override
                public void mtcNotified(String name, int cbid, String info) {
                    DebugLog.logInfo("ShareWithFriendsActivity", "mtcNotified name: " + name + " info:" + info);
                    String reason = toResultName(name);
                    MtcNotify.removeCallback(cbid, this);
                    if ("Ok".equals(reason)) {
                        EventLogger.logEvent("recordSharePaymentResult", "result", "Ok");
                        CreditManager.addCredit(awardCredit);
                    } else {
                        EventLogger.logEvent("recordSharePaymentResult", "result", "Fail", "reason", reason);
                    }
                    if (callback != null) {
                        if ("Ok".equals(reason)) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            }),
            jsonObject.toString());
        if (Mtc.ZOK != recordRet) {
            EventLogger.logEvent("recordSharePaymentResult", "result", "Fail", "reason", "Api");
            if (callback != null) callback.onFailure();
        }
        logInfo("recordPayment invoked: result:" + recordRet);
    }

    /**
     * One row of a history list, filled from a server JSON object. Fields that the chosen
     * constructor does not read stay null or zero.
     */
    public static class OrderRecord {
        public String productId;
        public String orderId;
        public String phoneNo;
        public String callDuration;
        public long time;
        public float cost;
        public String platform;
        public float curCredit;

        /**
         * Used for purchase and award history. A missing key gives "" from optString, 0 from
         * optLong and NaN from optDouble, so a row without cost has cost NaN rather than 0.
         */
        OrderRecord(JSONObject json) {
            this.productId = json.optString("productId");
            this.orderId = json.optString("orderId");
            this.time = json.optLong("time");
            this.cost = (float) json.optDouble("cost");
            this.platform = json.optString("platform");
            this.curCredit = (float) json.optDouble("curCredit");
        }

        /**
         * Used for consume history, where rows describe calls: the phone number comes from
         * toPhoneNo and the time from startTime. The boolean only selects this overload; its value
         * is not read.
         */
        public OrderRecord(JSONObject json, boolean isCallHistory) {
            this.phoneNo = json.optString("toPhoneNo");
            this.time = json.optLong("startTime");
            this.cost = (float) json.optDouble("cost");
            this.platform = json.optString("platform");
            this.callDuration = json.optString("callDuration");
            this.curCredit = (float) json.optDouble("curCredit");
        }
    }

    /**
     * Fetches the account's consume history. The rows go to onPurchasesLoaded, or the server's
     * reason text goes to onMessage.
     */
    public static void getConsumeHistory(PurchaseListCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("accountId", MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId()));
            json.put("appName", getAppId());
        } catch (JSONException e) {
            // A JSON failure here is only printed, and the request is still sent with whatever
            // keys were added.
            e.printStackTrace();
        }
        EventLogger.logEvent("getConsumeHistory");
        int recordRet = MtcPayment.Mtc_GetConsumeHistory(MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
                @Override
                public void mtcNotified(String name, int cbid, String info) {
                    ArrayList<OrderRecord> orders = new ArrayList<>();
                    String reason = null;
                    // Rows are parsed before the outcome is known, and if parsing stops partway
                    // the rows already read are kept. For example, a payload with no orderList
                    // gives optString "", and new JSONArray("") throws. The list is then empty,
                    // but reason has already been read.
                    try {
                        JSONObject jsonObject = new JSONObject(info);
                        String orderList = jsonObject.optString("orderList");
                        reason = jsonObject.optString("reason");
                        JSONArray jsonArray = new JSONArray(orderList);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            orders.add(new OrderRecord(jsonArray.getJSONObject(i), true));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    boolean isOk = false;
                    String result = "";
                    // Success needs both the Ok notification name and reason 1 in the body. A name
                    // not listed here leaves result empty and isOk false.
                    switch (name) {
                        case "MtcGetConsumeHistoryOkNotification":
                            result = PaymentRecorder.parseReasonResult(info);
                            isOk = "Ok".equals(result);
                            break;
                        case "MtcGetConsumeHistoryDidFailNotification":
                            isOk = false;
                            result = "Fail";
                            break;
                    }
                    if (isOk) {
                        EventLogger.logEvent("getConsumeHistoryResult", "result", "Ok");
                        if (callback != null) callback.onPurchasesLoaded(orders);
                    } else {
                        EventLogger.logEvent("getConsumeHistoryResult", "result", "Fail", "reason", result);
                        // reason is the raw server text: null when the payload was not JSON, and
                        // "" when the key is missing.
                        if (callback != null) callback.onMessage(reason);
                    }
                    MtcNotify.removeCallback(cbid, this);
                }
            }),
            json.toString());
        // On an Api failure this method only logs; the callback is not called.
        if (Mtc.ZOK != recordRet) {
            EventLogger.logEvent("getConsumeHistoryResult", "result", "Fail", "reason", "Api");
        }
        logInfo("recordPayment invoked: result:" + recordRet);
    }

    /**
     * Fetches the balance, user type, inviter and check-in flag. On success it stores the first
     * three in CreditManager and hands them to the callback.
     */
    public static void getCredit(PurchaseResultCallback callback) {
        JSONObject json = new JSONObject();

        try {
            json.put("accountId", MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId()));
            json.put("appName", getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventLogger.logEvent("getCredit");
        int ret = MtcPayment.Mtc_GetCredit(MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
            @Override
            public void mtcNotified(String name, int cbid, String info) {
                String balance = null;
                String reason = null;
                String userType = null;
                String inviterId = null;
                boolean checkin = false;
                // Catching Exception covers any parse failure of the payload, and the variables
                // then keep their null and false defaults.
                try {
                    JSONObject jsonObject = new JSONObject(info);
                    balance = jsonObject.optString("credit");
                    reason = jsonObject.optString("reason");
                    userType = jsonObject.optString("userType");
                    inviterId = jsonObject.optString("inviter");
                    checkin = jsonObject.optBoolean("checkin");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean isOk = false;
                String result = "";
                switch (name) {
                    case "MtcGetCreditOkNotification":
                        result = PaymentRecorder.parseReasonResult(info);
                        isOk = "Ok".equals(result);
                        break;
                    case "MtcGetCreditDidFailNotification":
                        isOk = false;
                        result = "Fail";
                        break;
                }
                // isOk implies parseReasonResult parsed the same text as a JSON object, so the
                // parse above also succeeded. balance, userType and inviterId are therefore
                // non-null, though any of them may be empty.
                if (isOk) {
                    EventLogger.logEvent("getCreditResult", "result", "Ok");
                    // The server balance replaces the local balance rather than being added to it.
                    CreditManager.setCredit(CreditManager.parseCredit(balance));
                    CreditManager.setUserType(userType);
                    CreditManager.setInviter(inviterId);
                    // This check runs only on a successful fetch, after CreditManager has been
                    // updated.
                    if (FeedbackHelper.needsFeedback()) {
                        FeedbackHelper.reportFakeUser();
                    }
                    // The callback receives the balance as the server's string, not as the parsed
                    // float.
                    if (callback != null) callback.onPurchaseResult(balance, userType, checkin);
                } else {
                    EventLogger.logEvent("getCreditResult", "result", "Fail", "reason", result);
                    if (callback != null) callback.onFailure(reason);
                }
                MtcNotify.removeCallback(cbid, this);
            }
        }), json.toString());
        if (Mtc.ZOK != ret) {
            EventLogger.logEvent("getCreditResult", "reason", "Api");
        }
    }

    /**
     * Fetches the account's payment history with no platform filter. Rows are built with the
     * package-private constructor and passed to onProductsLoaded.
     */
    public static void getPurchaseHistory(ProductListCallback callback) {
        JSONObject json = new JSONObject();

        try {
            json.put("accountId", MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId()));
            json.put("appName", getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventLogger.logEvent("getPurchaseHistory");
        int ret = MtcPayment.Mtc_GetPaymentHistory(MtcNotify.addCallback(
            new MtcNotify.NotifyCallback() {
                @Override
                public void mtcNotified(String name, int cbid, String info) {
                    ArrayList<OrderRecord> orders = new ArrayList<>();
                    String reason = null;
                    try {
                        JSONObject jsonObject = new JSONObject(info);
                        String orderList = jsonObject.optString("orderList");
                        reason = jsonObject.optString("reason");
                        JSONArray jsonArray = new JSONArray(orderList);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            orders.add(new OrderRecord(jsonArray.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    boolean isOk = false;
                    String result = "";
                    // Only the Ok notification name is listed, so any other name reaches the
                    // failure branch with an empty result.
                    switch (name) {
                        case "MtcGetPaymentHistoryOkNotification":
                            result = PaymentRecorder.parseReasonResult(info);
                            isOk = "Ok".equals(result);
                            break;
                    }
                    if (isOk) {
                        EventLogger.logEvent("getPurchaseHistoryResult", "result", "Ok");
                        if (callback != null) callback.onProductsLoaded(orders);
                    } else {
                        EventLogger.logEvent("getPurchaseHistoryResult", "result", "Fail", "reason", result);
                        if (callback != null) callback.onError(reason);
                    }
                    MtcNotify.removeCallback(cbid, this);
                }
            }
        ), json.toString());
        if (Mtc.ZOK != ret) {
            EventLogger.logEvent("getPurchaseHistoryResult", "reason", "Api");
        }
    }

    /**
     * Sends the same request as getPurchaseHistory plus platform "award", so only award records
     * are requested. The reply comes under the same notification names and is parsed the same way.
     */
    public static void getAwardHistory(ProductListCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("accountId", MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId()));
            json.put("appName", getAppId());
            json.put("platform", "award");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventLogger.logEvent("getAwardHistory");
        int ret = MtcPayment.Mtc_GetPaymentHistory(MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
            @Override
            public void mtcNotified(String name, int cbid, String info) {
                ArrayList<OrderRecord> orders = new ArrayList<>();

                String reason = null;
                try {
                    JSONObject jsonObject = new JSONObject(info);
                    String orderList = jsonObject.optString("orderList");
                    reason = jsonObject.optString("reason");
                    JSONArray jsonArray = new JSONArray(orderList);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        orders.add(new OrderRecord(jsonArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                boolean isOk = false;
                String result = "";
                switch (name) {
                    case "MtcGetPaymentHistoryOkNotification":
                        result = PaymentRecorder.parseReasonResult(info);
                        isOk = "Ok".equals(result);
                        break;
                    case "MtcGetPaymentHistoryDidFailNotification":
                        isOk = false;
                        result = "Fail";
                        break;
                }

                if (isOk) {
                    EventLogger.logEvent("getAwardHistoryResult", "result", "Ok");
                    if (callback != null) callback.onProductsLoaded(orders);
                } else {
                    EventLogger.logEvent("getAwardHistoryResult", "result", "Fail", "reason", result);
                    if (callback != null) callback.onError(reason);
                }
                MtcNotify.removeCallback(cbid, this);
            }
        }), json.toString());
        if (Mtc.ZOK != ret) {
            EventLogger.logEvent("getAwardHistoryResult", "reason", "Api");
        }
    }

    /**
     * Joins the package name and version name with an underscore; for example, "a.b" and "3.1"
     * give "a.b_3.1". Every payment request sends this as appName.
     */
    private static String getAppId() {
        return JApplication.instance.getPackageName() + '_' + AppUtils.getVersionName(JApplication.instance);
    }

    private static void logInfo(String msg) {
        DebugLog.logInfo(LOG_TAG, msg);
    }

    /**
     * Writes every field of the Google Play purchase to the debug log, including the purchase
     * token.
     */
    private static void logPurchaseData(PurchaseData purchaseData) {
        logInfo("OrderId: " + purchaseData.orderId +
            " PurchaseState: " + purchaseData.purchaseState +
            " DeveloperPayload: " + purchaseData.developerPayload +
            " PackageName: " + purchaseData.packageName +
            " ProductId: " + purchaseData.productId +
            " PurchaseToken: " + purchaseData.purchaseToken +
            " PurchaseTime: " + purchaseData.purchaseTime);
    }

    /**
     * Sends the device id and account URI through the generic Mtc_PaymentCommon action
     * "uploadJuscallDeviceId". The callback id is 0 and the return value is ignored, so no result
     * is handled here.
     */
    public static void uploadDeviceId() {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", MtcDelegate.getDeviceId());
            json.put("accountId", MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MtcPayment.Mtc_PaymentCommon(0, "uploadJuscallDeviceId", json.toString());
    }

    /**
     * Reports an ad-linked lottery prize and lets the reply update the balance. The prize arrives
     * in scaled integer units and is converted by scaledToCredit before it is sent as a string.
     */
    public static void recordLotteryAd(Context context, String lotteryName, int scaledPrize) {
        logInfo("lotteryRecordAd lotteryName:" + lotteryName + " awardCredits:" + scaledPrize);
        JSONObject json = new JSONObject();
        try {
            String accountId = MtcUser.Mtc_UserFormUriX(MtcUeDb.Mtc_UeDbGetIdTypeX(), MtcUeDb.Mtc_UeDbGetId());
            json.put("accountId", accountId);
            json.put("lotteryName", lotteryName);
            json.put("prize", String.valueOf(CreditManager.scaledToCredit(scaledPrize)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The lambda carries the context into handleLotteryAdResult, which needs it to show the
        // toast.
        int cbid = MtcNotify.addCallback((String name, int cbid1, String info) -> handleLotteryAdResult(context, name, cbid1, info));
        int recordRet = MtcPayment.Mtc_PaymentCommon(cbid, "juscallLotteryRecordAd", json.toString());
        if (Mtc.ZOK != recordRet) {
            EventLogger.logEvent("juscallLotteryRecordAdResult", "reason", "Api");
        }
    }

    /**
     * Handles the lottery reply. Success needs the ExecuteActionOk name, reason 1 inside the
     * MtcPaymentInformationKey object, and a non-empty curCredit that parses to zero or more. That
     * value replaces the local balance and a toast confirms it. A negative parse result falls
     * through to the failure event.
     */
    private static void handleLotteryAdResult(final Context context, String name, int cbid, String info) {
        logInfo("juscallLotteryRecordAd name:" + name + " info:" + info);
        try {
            if ("MtcPaymentExecuteActionOkNotification".equals(name)) {
                JSONObject jsonObject = new JSONObject(info);
                JSONObject jsonInfo = jsonObject.optJSONObject("MtcPaymentInformationKey");
                if (jsonInfo.optInt("reason") == 1) {
                    String credit = jsonInfo.optString("curCredit");
                    if (!TextUtils.isEmpty(credit)) {
                        float fCredit = CreditManager.parseCredit(credit);
                        if (fCredit >= 0.0f) {
                            CreditManager.setCredit(fCredit);
                            Toast.makeText(context, R.string.Add_free_credits_successfully, Toast.LENGTH_SHORT).show();
                            // Returning here skips the failure event below; every other path under
                            // the Ok name reaches that event.
                            return;
                        }
                    }
                }
                // The failure reason is the whole information object as text.
                EventLogger.logEvent("juscallLotteryRecordAdResult", "result", "Fail", "reason", jsonInfo.toString());
            } else {
                EventLogger.logEvent("juscallLotteryRecordAdResult", "result", "Fail", "reason", name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
