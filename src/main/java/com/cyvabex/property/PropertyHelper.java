/*
 * Sets and reads named properties through the MtcUe calls asynchronously. Each call registers an
 * MtcNotify callback, passes the returned id to the Mtc_Ue call, and reports to a listener when a
 * notification arrives for that id. The callback removes itself after every notification,
 * including ones it does not recognise, so it handles at most one delivery.
 */
package com.cyvabex.property;

import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.sdk.MtcNotify;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyHelper {

    private static final String TAG = "PropertyHelper";

    public static void setProperty(final String name, final String value, final SetPropertyListener listener) {
        // The name is checked before any callback is registered, so a rejected call leaves nothing
        // behind.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("key cannot be null or empty");
        }

        // The callback is registered first because its id has to be passed to Mtc_UeSetProperty.
        int notifyId = MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
            @Override
            public void mtcNotified(String notification, int notifyId, String notifyParam) {
                if ("MtcUeSetPropertyOkNotification".equals(notification)) {
                    DebugLog.logInfo(TAG, "setProperty done: " + notifyParam);
                    // The listener is optional for set, so a null listener only loses the result.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else if ("MtcUeSetPropertyDidFailNotification".equals(notification)) {
                    DebugLog.logInfo(TAG, "setProperty fail: " + notifyParam);
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
                MtcNotify.removeCallback(notifyId, this);
            }
        });
        // A null value is sent as an empty string.
        String v = value;
        if (v == null) {
            v = "";
        }
        // The return code is only logged; the listener learns the outcome only through the
        // notification.
        int ret = MtcUe.Mtc_UeSetProperty(notifyId, name, v);
        DebugLog.logInfo(TAG, "Invoke Mtc_UeSetProperty key:" + name + ", value:" + v
                + ", result: " + ret);
    }

    public static void getProperty(final String name, final GetPropertyListener listener) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("key cannot be null or empty");
        }

        // The listener is required here because the value can only be delivered through it.
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        int notifyId = MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
            @Override
            public void mtcNotified(String notification, int notifyId, String notifyParam) {
                if ("MtcUeGetPropertyOkNotification".equals(notification)) {
                    DebugLog.logInfo(TAG, "getProperty done: " + notifyParam);

                    try {
                        JSONObject jobj = new JSONObject(notifyParam);
                        String responseName = jobj.getString("MtcUePropertyNameKey");
                        // The reply must name the requested property. A different name, a missing
                        // key or unparsable JSON all end in onError(99).
                        boolean isNameRight = responseName != null && responseName.equals(name);
                        if (isNameRight) {
                            String value = jobj.getString("MtcUePropertyValueKey");
                            listener.onValue(value);
                        } else {
                            listener.onError(99);
                        }
                    } catch (JSONException e) {
                        listener.onError(99);
                    }
                } else if ("MtcUeGetPropertyDidFailNotification".equals(notification)) {
                    DebugLog.logInfo(TAG, "getProperty fail: " + notifyParam);
                    try {
                        JSONObject jobj = new JSONObject(notifyParam);
                        int reason = jobj.getInt("MtcUeReasonKey");
                        // Reason 8 is reported as an empty value rather than an error. For
                        // example, {"MtcUeReasonKey":8} gives onValue(""), {"MtcUeReasonKey":3}
                        // gives onError(100), and non-JSON text gives onError(99).
                        if (reason == 8) {
                            listener.onValue("");
                        } else {
                            listener.onError(100);
                        }

                    } catch (JSONException e) {
                        listener.onError(99);
                    }
                }
                // Runs after both branches and after unknown notifications alike.
                MtcNotify.removeCallback(notifyId, this);
            }
        });

        int ret = MtcUe.Mtc_UeGetProperty(notifyId, name);
        DebugLog.logInfo(TAG, "Invoke Mtc_UeGetProperty key: " + name + ", result: " + ret);
    }

    public interface SetPropertyListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * onError receives 99 for parse failures or a name mismatch, and 100 for any failure reason
     * other than 8.
     */
    public interface GetPropertyListener {
        void onValue(String value);

        void onError(int error);
    }
}
