/*
 * Stands in for the cloud calling SDK (native in the original): payment requests to the server
 * (MtcServer). Each takes the request as JSON and returns ZOK once sent; the answer follows as the
 * Ok notification when the server's reason is 1, else the DidFail one, with the cookie given.
 */
package com.cyvabex.cloud.lemon;

import org.json.JSONException;
import org.json.JSONObject;

public class MtcPayment {

    public static int Mtc_PaymentRecord(int cookie, String info) {
        JSONObject request = parse(info);
        if (request == null) {
            return MtcStore.fail("Mtc.InvParm");
        }
        JSONObject result = MtcServer.record(request);
        answer("MtcPaymentRecord", cookie, result, result);
        return Mtc.ZOK;
    }

    public static int Mtc_GetCredit(int cookie, String info) {
        JSONObject request = parse(info);
        if (request == null) {
            return MtcStore.fail("Mtc.InvParm");
        }
        JSONObject result = MtcServer.credit(request);
        answer("MtcGetCredit", cookie, result, result);
        return Mtc.ZOK;
    }

    public static int Mtc_GetPaymentHistory(int cookie, String info) {
        JSONObject request = parse(info);
        if (request == null) {
            return MtcStore.fail("Mtc.InvParm");
        }
        JSONObject result = MtcServer.paymentHistory(request);
        answer("MtcGetPaymentHistory", cookie, result, result);
        return Mtc.ZOK;
    }

    public static int Mtc_GetConsumeHistory(int cookie, String info) {
        JSONObject request = parse(info);
        if (request == null) {
            return MtcStore.fail("Mtc.InvParm");
        }
        JSONObject result = MtcServer.consumeHistory(request);
        answer("MtcGetConsumeHistory", cookie, result, result);
        return Mtc.ZOK;
    }

    /** Actions "uploadJuscallDeviceId" and "juscallLotteryRecordAd"; the result comes wrapped. */
    public static int Mtc_PaymentCommon(int cookie, String action, String info) {
        JSONObject request = parse(info);
        JSONObject result;
        if (request == null) {
            return MtcStore.fail("Mtc.InvParm");
        } else if ("uploadJuscallDeviceId".equals(action)) {
            result = MtcServer.uploadDeviceId(request);
        } else if ("juscallLotteryRecordAd".equals(action)) {
            result = MtcServer.lotteryAd(request);
        } else {
            return MtcStore.fail("Mtc.InvParm");
        }
        answer("MtcPaymentExecuteAction", cookie, result,
                MtcStore.json("MtcPaymentInformationKey", result));
        return Mtc.ZOK;
    }

    private static void answer(String request, int cookie, JSONObject result, JSONObject info) {
        MtcStore.notify(request + (result.optInt("reason") == 1 ? "OkNotification" : "DidFailNotification"),
                cookie, info);
    }

    private static JSONObject parse(String info) {
        try {
            return info == null ? null : new JSONObject(info);
        } catch (JSONException e) {
            return null;
        }
    }
}
