/*
 * Stands in for the media engine of the cloud calling SDK (native in the original): its observers,
 * told of events on the main thread, and its version.
 */
package com.cyvabex.cloud.zmf;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Zmf {

    private static final List<ZmfObserver> observers = new ArrayList<>();

    public static synchronized void addObserver(ZmfObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static synchronized void removeObserver(ZmfObserver observer) {
        observers.remove(observer);
    }

    public static String getVersion() {
        return "1.0-stand-in";
    }

    static void notifyObservers(final int what, final JSONObject params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<ZmfObserver> current;
                synchronized (Zmf.class) {
                    current = new ArrayList<>(observers);
                }
                for (ZmfObserver observer : current) {
                    observer.handleNotification(what, params);
                }
            }
        });
    }
}
