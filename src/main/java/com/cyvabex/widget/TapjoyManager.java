/*
 * Wraps the Tapjoy SDK behind one shared instance: it connects, requests and shows the "appwall"
 * placement, and forwards SDK callbacks to a single optional TapjoyListener. The placement field
 * is shared by the request, show and failure paths; a failed request clears it so it can be
 * requested again. requestAppWall and showAppWall only start a connect when the SDK is not
 * connected and do not queue the request, so callers must retry after onConnected. Showing or
 * dismissing content starts a currency balance query whose answer reaches the listener through
 * onCurrencyBalance.
 */
package com.cyvabex.widget;

import android.app.Activity;

import com.cyvabex.app.JApplication;
import com.cyvabex.sdk.DebugLog;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import global.juscall.android.util.CreditsStore;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class TapjoyManager {

    /**
     * One listener object, reused for every balance query started from placement callbacks.
     */
    private TapjoyCurrencyListener currencyListener;
    private static TapjoyManager instance;
    private TJPlacement placement;
    private TapjoyListener listener;

    public interface TapjoyListener {
        void onContentReady(TJPlacement placement);
        void onContentShow(TJPlacement placement);
        void onContentDismiss(TJPlacement placement);
        void onConnected();
        void onCurrencyBalance(String currencyName, int balance);
    }

    /**
     * Creates the instance lazily; the second null check inside the lock keeps two threads from
     * each creating one.
     */
    static public TapjoyManager getInstance() {
        if (instance == null) {
            synchronized (TapjoyManager.class) {
                if (instance == null) {
                    instance = new TapjoyManager();
                }
            }
        }
        return instance;
    }

    public TapjoyManager() {
        currencyListener = new TapjoyCurrencyListener(this);
    }

    public void setListener(TapjoyListener listener) {
        this.listener = listener;
    }

    public void connect() {
        log("connect");
        // Connects only when not already connected. The app wall status is reset to 0 whenever a
        // connect is started.
        if(!Tapjoy.isConnected()) {
            Hashtable<String, Object> connectFlags = new  Hashtable<>();
            // SDK logging follows the app's debug flag; the advertising ID check is turned off.
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", DebugLog.debugEnabled);
            connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", true);
            Tapjoy.connect(JApplication.instance, "YOUR_TAPJOY_SDK_KEY",
                    connectFlags, new TapjoyConnectListener(this));
            CreditsStore.setAppWallStatus(JApplication.instance, 0);
        }
    }

    public void requestAppWall(Activity activity) {
        log("requestAppWallContent");
        // When not connected, only a connect starts here, so the placement request is dropped and
        // must be made again.
        if (!Tapjoy.isConnected()) {
            connect();
        }
        else {
            Tapjoy.setActivity(activity);
            placement = Tapjoy.getPlacement("appwall", new TapjoyPlacementListener(this));
            placement.requestContent();
            // Status 1 is recorded as soon as the request is issued, before the SDK reports
            // success or failure.
            CreditsStore.setAppWallStatus(activity, 1);
        }
    }

    public void requestAppWallIfNeeded(Activity activity) {
        log("requestAppWallContentIfNeed");
        // Placement is null only before the first request or after a failed one, so a pending or
        // loaded placement is not requested twice.
        if (placement == null) {
            requestAppWall(activity);
        }
    }

    public void showAppWall() {
        log("showAppWallContentContent");
        if (!Tapjoy.isConnected()) {
            connect();
        }
        else {
            // Content that is not yet ready or available is not shown, and no callback reports
            // this.
            if (placement != null && placement.isContentReady() && placement.isContentAvailable()) {
                placement.showContent();
            }
        }
    }

    private void notifyConnected() {
        // With no listener set, the event is dropped.
        if (listener != null) {
            listener.onConnected();
        }
    }

    private void notifyContentReady(TJPlacement placement) {
        if (listener != null) {
            listener.onContentReady(placement);
        }
    }

    private void notifyContentShow(TJPlacement placement) {
        if (listener != null) {
            listener.onContentShow(placement);
        }
    }

    private void notifyContentDismiss(TJPlacement placement) {
        if (listener != null) {
            listener.onContentDismiss(placement);
        }
    }

    private void notifyCurrencyBalance(String currencyName, int balance) {
        if (listener != null) {
            listener.onCurrencyBalance(currencyName, balance);
        }
    }

    private static void log(String msg) {
        DebugLog.logInfo("TapjoyManager", msg);
    }

    public class TapjoyConnectListener implements TJConnectListener {
        /**
         * Callbacks look up the manager through this reference and do nothing once it has been
         * collected.
         */
        private WeakReference<TapjoyManager> manager;
        public TapjoyConnectListener(TapjoyManager aManager) {
            manager = new WeakReference<>(aManager);
        }

        @Override
        public void onConnectSuccess() {
            log("onConnectSuccess");
            TapjoyManager theManager = manager.get();
            if (theManager != null) {
                theManager.notifyConnected();
            }
        }

        @Override
        public void onConnectFailure() {
            // Failure is only logged; the listener gets no callback, so onConnected simply never
            // arrives.
            log("onConnectFailure");
        }
    }

    public class TapjoyPlacementListener implements TJPlacementListener {
        private WeakReference<TapjoyManager> manager;
        public TapjoyPlacementListener(TapjoyManager aManager) {
            manager = new WeakReference<>(aManager);
        }

        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
            log("onRequestSuccess tjPlacement name:" + tjPlacement.getName());
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            log("onRequestFailure tjPlacement name:" + tjPlacement.getName() + "tjError:" + tjError.message);
            // Clearing the placement lets requestAppWallIfNeeded issue a new request.
            placement = null;
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            log("onContentDismiss tjPlacement name:" + tjPlacement.getName());
            TapjoyManager theManager = manager.get();
            if (theManager != null) {
                theManager.notifyContentReady(tjPlacement);
            }

        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            log("onContentShow tjPlacement name:" + tjPlacement.getName());
            TapjoyManager theManager = manager.get();
            if (theManager != null) {
                theManager.notifyContentShow(tjPlacement);
                // Balance is queried after show and again after dismiss, so the listener can
                // receive onCurrencyBalance twice per display.
                Tapjoy.getCurrencyBalance(currencyListener);
            }
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            log("onContentDismiss tjPlacement name:" + tjPlacement.getName());
            TapjoyManager theManager = manager.get();
            if (theManager != null) {
                theManager.notifyContentDismiss(tjPlacement);
                Tapjoy.getCurrencyBalance(currencyListener);
            }
        }

        /**
         * Purchase and reward requests are only logged.
         */
        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
            log("onContentDismiss tjPlacement name:" + tjPlacement.getName());
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
            log("onContentDismiss tjPlacement name:" + tjPlacement.getName());
        }
    }

    public class TapjoyCurrencyListener implements TJGetCurrencyBalanceListener {

        private WeakReference<TapjoyManager> manager;
        public TapjoyCurrencyListener(TapjoyManager aManager) {
            manager = new WeakReference<>(aManager);
        }

        @Override
        public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
            log("onGetCurrencyBalanceResponse currencyName:" + currencyName + "; balance: " + balance);
            TapjoyManager theManager = manager.get();
            if (theManager != null) {
                theManager.notifyCurrencyBalance(currencyName, balance);
            }
        }

        @Override
        public void onGetCurrencyBalanceResponseFailure(String error) {
            log("onGetCurrencyBalanceResponseFailure error:" + error);
        }
    }
}
