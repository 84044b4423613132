/*
 * Drives a two-step phone check over HTTP and reports each step to registered listeners.
 * callInform sends the phone, the device id and a sequence number. A 200 reply supplies the number
 * and cmc_ssid values, which are kept in static fields. callCheckReceive later sends the phone
 * with that cmc_ssid and reports only the HTTP status. Each request runs on a background thread,
 * and onPostExecute handles its outcome and passes it to listeners through the notify methods;
 * scheduleReceiveCheck delays a check through a handler.
 */
package com.cyvabex.login;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cyvabex.app.JApplication;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.res.R;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.sdk.MtcDelegate;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CallInformManager {

    private static final String TAG = CallInformManager.class.getSimpleName();

    /**
     * Changed only by the runnables that addListener and removeListener post, and read by the
     * notify methods.
     */
    private static ArrayList<CallInformListener> listeners = new ArrayList<>();

    /**
     * Set from the last inform reply with status 200 and sent by every receive check; it stays
     * null until such a reply arrives.
     */
    private static String cmcSsid = null;

    /**
     * Set when callInform starts, not when it succeeds; zero means no inform has been sent yet.
     */
    private static long lastInformTime = 0;

    public static String informNumber;

    /**
     * Returns to 0 whenever an inform reply parses, whatever its status: three informs that each
     * end in -1 send 1, 2 and 3, and the inform after a 500 reply sends 1.
     */
    public static int requestSequence;

    public static boolean hasTelephony() {
        return AppUtils.hasTelephony(JApplication.instance);
    }

    public static String getNumber() {
        return CallInformManager.informNumber;
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that first loads
     * this class; any message it gets starts a receive check.
     */
    private static Handler handler = new CallReceiveHandler();

    public static void scheduleReceiveCheck() {
        // Dropping pending code-12 messages keeps at most one check queued, so calls at 0 s and 10
        // s give a single check at 40 s.
        Message message = Message.obtain(handler, 12);
        handler.removeMessages(12);
        handler.sendMessageDelayed(message, 30 * 1000);
    }

    /**
     * The network text wins whenever getNetworkType returns -2. After that, 420 maps to the
     * invalid-number text, and any other code, such as -1, maps to the generic text ending in
     * "(code:-1)".
     */
    public static String getInformErrorMessage(int what) {
        String informMessage = JApplication.instance.getString(R.string.Please_check_the_network_and_try_again);
        if (MtcDelegate.getNetworkType() == -2) { // not available
            return informMessage;
        }
        if (what == 420) {
            return JApplication.instance.getString(R.string.Phone_number_is_invalid);
        } else {
            return JApplication.instance.getString(R.string.Verify_number_failed) + " (code:" + what + ")";
        }
    }

    /**
     * The network check again comes before every code. 430 puts the given number into its text,
     * 431 gives the expired-code text, and other codes, such as -2, get the generic text with the
     * code.
     */
    public static String getCallErrorMessage(int what, String number) {
        String informMessage = JApplication.instance.getString(R.string.Please_check_the_network_and_try_again);
        if (MtcDelegate.getNetworkType() == -2) { // not available
            return informMessage;
        }
        String callMessage;
        switch (what) {
            case 430:
                callMessage = JApplication.instance.getString(R.string.No_call_description_format, number);
                break;
            case 431:
                callMessage = JApplication.instance.getString(R.string.Verification_code_expired_description);
                break;
            default:
                callMessage = JApplication.instance.getString(R.string.Verify_number_failed) + " (code:" + what + ")";
                break;
        }
        return callMessage;
    }

    /**
     * The comparison is strict: an inform started at t = 0 is still fresh at exactly 60 s and
     * expired at 60.001 s.
     */
    public static boolean isInformExpired() {
        if (lastInformTime == 0) { // no inform
            return false;
        }
        return System.currentTimeMillis() - lastInformTime > 60 * 1000;
    }

    @SuppressLint("StaticFieldLeak")
    public static void callInform() {
        log("callInform");
        lastInformTime = System.currentTimeMillis();
        // Counted here on the main thread, where onCallInformOk resets it, so overlapping requests
        // never share a number.
        final String sequence = String.valueOf(++requestSequence);

        // Hands onPostExecute null after an exception or an empty 200 body. Otherwise it hands
        // over a JSON object with the status under "response" plus, on 200, the number and
        // cmc_ssid fields.
        AsyncTask asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void ... voids) {
                HttpURLConnection connection = null;
                String response = null;
                try {
                    String callerPhone = MtcUeDb.Mtc_UeDbGetPhone();
                    // The phone loses its first character before it fills the URL template; a null
                    // or empty phone throws here and ends as onInformFailed(-1).
                    String inform_url = JApplication.instance.getString(R.string.call_inform_url,
                            callerPhone.substring(1),
                            MtcDelegate.getDeviceId(),
                            sequence);
                    connection = (HttpURLConnection) new URL(inform_url).openConnection();
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    connection.setRequestProperty("Content-type", "application/json");
                    connection.setRequestMethod("GET");
                    connection.connect();
                    int code = connection.getResponseCode();
                    // Built for every status, so once a code is read onPostExecute gets a
                    // non-empty string, and non-200 codes reach listeners through onCallInformOk.
                    JSONObject result = new JSONObject();
                    result.put("response", code);
                    if (code == 200) {
                        InputStream in = connection.getInputStream();
                        String body = AppUtils.readStream(in);
                        // an empty body counts as a failed request
                        if (TextUtils.isEmpty(body)) {
                            return null;
                        }
                        JSONObject reply = (JSONObject) new JSONTokener(body).nextValue();
                        String number = reply.optString("number");
                        // Shadows the static cmcSsid, which is set only on the main thread in
                        // onCallInformOk.
                        String cmcSsid = reply.optString("cmc_ssid");
                        result.put("number", number);
                        result.put("cmc_ssid", cmcSsid);
                    }

                    response = result.toString();
                    return response;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                log(result);
                if (!TextUtils.isEmpty(result)) {
                    onCallInformOk(result);
                } else {
                    onCallInformFailed();
                }
            }
        };
        // A new cached pool per call lets overlapping informs run in parallel rather than queue on
        // the default serial AsyncTask executor.
        asyncTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
    }
    
    private static void onCallInformFailed() {
        log("onCallInformFailed");
        notifyInformFailed(-1);
    }
    
    private static void onCallInformOk(String jsonString) {
        log("onCallInformOk jsonString: " + jsonString);
        // Reset before the status is checked, so a non-200 reply also restarts the count.
        requestSequence = 0; // restart sequence
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the string does not parse as an object, no listener hears about this inform.
        if (jsonObject != null) {
            int response = jsonObject.optInt("response");
            if (response == 200) {
                String number = jsonObject.optString("number");
                String cmcSsid = jsonObject.optString("cmc_ssid");
                CallInformManager.informNumber = number;
                CallInformManager.cmcSsid = cmcSsid;
                notifyInformSucceeded();
            } else {
                notifyInformFailed(response);
            }
        }
    }
    
    @SuppressLint("StaticFieldLeak")
    public static void callCheckReceive() {
        log("callCheckReceive");
        // Yields the HTTP status as a decimal string, or null after any exception; onPostExecute
        // turns null into onReceiveFailed(-2).
        AsyncTask asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void ... voids) {
                HttpURLConnection connection = null;
                String response = null;
                try {
                    // A null or empty phone throws in substring, and the catch turns that into a -2
                    // failure.
                    String callerPhone = MtcUeDb.Mtc_UeDbGetPhone();
                    String check_url = JApplication.instance.getString(R.string.check_receive_url,
                            callerPhone.substring(1),
                            cmcSsid);
                    connection = (HttpURLConnection) new URL(check_url).openConnection();
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    connection.setRequestProperty("Content-type", "application/json");
                    connection.setRequestMethod("GET");
                    connection.connect();
                    int code = connection.getResponseCode();
                    response = String.valueOf(code);
                    return response;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!TextUtils.isEmpty(result)) {
                    onCallReceiveOk(result);
                } else {
                    onCallReceiveFailed();
                }
            }
        };
        asyncTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
    }

    /**
     * Ignores the message code: any message it receives starts callCheckReceive.
     */
    private static class CallReceiveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            callCheckReceive();
        }
    }

    private static void onCallReceiveFailed() {
        log("onCallReceiveFailed");
        notifyReceiveFailed(-2);
    }

    private static void onCallReceiveOk(String respOfStr) {
        log("onCallReceiveOk response: " + respOfStr);
        // The string always comes from String.valueOf on an int, so the parse cannot fail; any
        // status other than 200, such as 404, goes to listeners unchanged.
        int responseCode = Integer.parseInt(respOfStr);
        if (responseCode == 200) {
            notifyReceiveSucceeded();
        } else {
            notifyReceiveFailed(responseCode);
        }
    }

    /**
     * The add happens inside a runnable posted to MtcDelegate.handler rather than directly. A
     * listener already present is skipped, so it is not notified twice per event.
     */
    public static void addListener(final CallInformListener listener) {
        MtcDelegate.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener) == false) {
                    listeners.add(listener);
                }
            }
        });
    }

    public static void removeListener(final CallInformListener listener) {
        MtcDelegate.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listeners.remove(listener);
                }
            }
        });
    }

    /**
     * The notify methods are reached only from onPostExecute, so callbacks run on the main thread,
     * in the order the listeners were added.
     */
    private static void notifyInformSucceeded() {
        for (CallInformListener listener : listeners) {
            listener.onInformSucceeded();
        }
    }

    private static void notifyInformFailed(int ret) {
        for (CallInformListener listener : listeners) {
            listener.onInformFailed(ret);
        }
    }

    private static void notifyReceiveSucceeded() {
        for (CallInformListener listener : listeners) {
            listener.onReceiveSucceeded();
        }
    }

    private static void notifyReceiveFailed(int ret) {
        for (CallInformListener listener: listeners) {
            listener.onReceiveFailed(ret);
        }
    }

    private static void log(String content) {
        DebugLog.logInfo(TAG, content);
    }

    /**
     * Failure codes are an HTTP status, -1 for an inform request that failed, or -2 for a check
     * request that failed.
     */
    public interface CallInformListener {

        void onInformSucceeded();

        void onInformFailed(int ret);

        void onReceiveSucceeded();

        void onReceiveFailed(int ret);
    }
}
