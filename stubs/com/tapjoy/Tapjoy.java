/*
 * Stand-in for the Tapjoy SDK (com.tapjoy.Tapjoy); not the real library. Connecting succeeds on the
 * main looper; no offer can be completed here, so the virtual currency balance never changes.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public final class Tapjoy {
    private static final String CURRENCY_NAME = "Credits";

    private static boolean connected;
    private static int balance;

    private Tapjoy() {
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        Log.i("Tapjoy", "connect " + flags);
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            if (listener != null) listener.onConnectSuccess();
        });
        return true;
    }

    public static void setActivity(Activity activity) {
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onGetCurrencyBalanceResponse(CURRENCY_NAME, balance));
    }
}
