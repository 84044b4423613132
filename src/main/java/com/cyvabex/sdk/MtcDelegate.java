/*
 * Wraps a native client library in one static controller that drives login, logout, account query
 * and creation, password fetch and verification-code requests, and reports each step as an integer
 * state to registered listeners. Each public request calls into the native layer, sets an
 * in-progress state, and posts any immediate failure to the shared handler. The native layer
 * answers later through local broadcasts. Their receivers, registered once by registerReceivers,
 * turn the JSON info extra into a final state through setState. init must run first: it stores the
 * context and app id the other methods read, loads the native libraries and starts the
 * connectivity receiver. Network changes are cached in sNetworkType and rechecked through delayed
 * message 8 on the handler; they cancel any relogin alarm that scheduleRelogin set with a doubling
 * delay.
 */
package com.cyvabex.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.cyvabex.cloud.avatar.ZpandTimer;
import com.cyvabex.cloud.lemon.Mtc;
import com.cyvabex.cloud.lemon.MtcCli;
import com.cyvabex.cloud.lemon.MtcCliCfg;
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.cloud.lemon.MtcProvDb;
import com.cyvabex.cloud.lemon.MtcString;
import com.cyvabex.cloud.lemon.MtcSts;
import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.cloud.zmf.ZmfAudio;
import com.cyvabex.cloud.zmf.ZmfVideo;
import com.cyvabex.res.R;
import com.cyvabex.settings.EnvironmentConfig;
import com.cyvabex.settings.TrafficSettings;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MtcDelegate {

    /**
     * Callbacks called synchronously from setState and from network-change handling, on whichever
     * thread makes that call.
     */
    public interface StateListener {
        void onStateChanged(int state, int stateCode);
        void onNetworkChanged(int network, int previousNetwork);
    }

    /**
     * The call screen's client-level callbacks: the login state and network of StateListener, and
     * the phone's own calls.
     */
    public interface CallListener extends StateListener {
        void onPhoneCallBegan();
        void onPhoneCallEnded();
    }

    /**
     * Registration is posted to the handler so sListeners is only changed on the handler's thread;
     * a listener added just before a setState from another thread may miss that change.
     */
    public static void addListener(final StateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                addListenerInternal(listener);
            }
        });
    }

    /**
     * A listener already present is skipped, so adding the same object twice still yields one
     * callback per event.
     */
    private static void addListenerInternal(StateListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /**
     * Removal is posted like addListener, so a listener can still receive events that fire before
     * the posted task runs.
     */
    public static void removeListener(final StateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeListenerInternal(listener);
            }
        });
    }

    private static void removeListenerInternal(StateListener listener) {
        if (sListeners.contains(listener)) {
            sListeners.remove(listener);
        }
    }

    /**
     * Listeners are called in registration order on the calling thread; one that throws stops the
     * rest from being notified.
     */
    private static void notifyStateChanged(int state, int stateCode) {
        for (StateListener listener : sListeners) {
            listener.onStateChanged(state, stateCode);
        }
    }

    public static int getState() {
        return sState;
    }

    /**
     * Only a change of state is delivered. When state equals sState the call returns before
     * notifying, so a second event with the same state but a different stateCode is dropped. For
     * example, two login failures that both map to 15 produce a single onStateChanged call.
     */
    public static void setState(int state, int stateCode) {
        log("setState:" + state + " statCode:" + stateCode + " sState:" + sState);
        if (sState == state) {
            return;
        }
        sState = state;
        notifyStateChanged(state, stateCode);
    }

    /**
     * State 16 is the one onLoginOk sets, and the relogin and network code treat it as logged in.
     */
    public static boolean isLoggedIn() {
        return sState == 16;
    }

    public static String getLoginedUser() {
        return sLoginedUser;
    }

    /**
     * Besides the field, the user is persisted under auto_login so init can restore it on the next
     * start; null removes the key, as an active logout does through onLoggedOut.
     */
    public static void setLoginedUser(String user) {
        log("setLoginedUser:" + user + " sLoginedUser:" + sLoginedUser);
        sLoginedUser = user;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (user == null) {
            pref.edit().remove("auto_login").apply();
        } else {
            pref.edit().putString("auto_login", user).apply();
        }
    }

    /**
     * A positive id type from the user database is required before the stored password is looked
     * at; with id type 0 or less the result is false whatever password is stored.
     */
    public static boolean hasSavedPassword() {
        if (MtcUeDb.Mtc_UeDbGetIdType() > 0) {
            return !TextUtils.isEmpty(MtcUeDb.Mtc_UeDbGetPassword());
        }
        return false;
    }

    /**
     * Stores the profile's current user under anonymous_user when true, and removes that key when
     * false.
     */
    public static void saveAnonymousUser(boolean anonymous) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (anonymous) {
            String user = MtcProf.Mtc_ProfGetCurUser();
            pref.edit().putString("anonymous_user", user).apply();
        } else {
            pref.edit().remove("anonymous_user").apply();
        }
    }

    public static boolean isPhoneAccount() {
        return MtcUeDb.Mtc_UeDbGetIdType() == 3;
    }

    /**
     * The literal name Anonymous matches in any letter case. For id type 3 the bare id is
     * extracted first; then any id starting with an underscore counts as anonymous.
     */
    public static boolean isAnonymous(String user) {
        if ("Anonymous".equalsIgnoreCase(user)) {
            return true;
        }

        if (MtcUser.Mtc_UserGetIdType(user) == 3) {
            user = MtcUser.Mtc_UserGetId(user);
        }

        return user != null && user.startsWith("_");
    }

    /**
     * Returns true only on the first successful run. appContext, appId and appLabel are
     * overwritten before the state check, so a repeated call still replaces them but returns false
     * because sState is no longer 0. Failures leave sState negative: -4 when a native library
     * cannot load, -3 without a data directory, -2 when Mtc_CliInit fails. Any negative state
     * blocks later calls too.
     */
    public static boolean init(Context context, String appId) {
        appContext = context;
        MtcDelegate.appId = appId;
        appLabel = context.getString(R.string.app_label);

        if (sState > 0) {
            return false;
        }
        if (sState < 0) {
            return false;
        }

        // zmf is loaded before mtc; an UnsatisfiedLinkError from either ends init with state -4.
        try {
            System.loadLibrary("zmf");
            System.loadLibrary("mtc");
        } catch (UnsatisfiedLinkError e) {
            sState = -4;
            return false;
        }

        String dataDir = StorageDirs.getDataDirectory(context);
        if (dataDir == null) {
            sState = -3;
            return false;
        }

        // Creates the app data directory and an empty .nomedia marker; a failure to create the
        // marker is only printed and does not stop init.
        String appDataDir = dataDir + "/" + appId;
        new File(appDataDir).mkdirs();
        File f = new File(appDataDir, ".nomedia");
        try {
            f.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String profileAppDir = appDataDir + "/profiles";
        // getLogDir needs appContext and appId, which were assigned at the top, and it creates the
        // log folder itself.
        String logDir = getLogDir();
        new File(StorageDirs.getTempDirectory(context)).mkdirs();
        MtcCliCfg.Mtc_CliCfgSetLogDir(logDir);
        MtcCliCfg.Mtc_CliCfgSetContext(context);
        ZmfAudio.initialize(context);
        // A video initialisation failure of any Throwable is only logged and init carries on,
        // while an exception from the audio call above would propagate out of init.
        try {
            ZmfVideo.initialize(context);
        } catch (Throwable e) {
            log("ZmfVideo.initialize failed, e: " + e);
        }

        ZpandTimer.init(context, appId);
        ZpandTimer.setWakeup(false);

        int ret = MtcCli.Mtc_CliInit(profileAppDir, null);
        if (ret != Mtc.ZOK) {
            sState = -2;
            // The crash reporter receives this exception only when debug logging is off.
            if (!DebugLog.debugEnabled) {
                CrashReport.postCatchedException(new Exception("Mtc_CliInit failed, the \"Version expired\" problem"));
            }
            return false;
        }

        // Assigned directly rather than through setState, so listeners are not told that the
        // client reached state 1.
        sState = 1;

        // Results of login, logout and account calls arrive only through these receivers, so they
        // must be registered before any such call.
        registerReceivers(context);

        // The connectivity receiver is created and registered on the handler's thread, once,
        // because of the null check.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sConnectivityReceiver == null) {
                    sConnectivityReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // 忽略注册后收到的第一次广播
                            if (!sFirstNetworkEvent) {
                                sFirstNetworkEvent = true;
                                return;
                            }

                            // A queued recheck is dropped first, so after this broadcast at most
                            // one message 8 is pending.
                            if (handler.hasMessages(8)) {
                                handler.removeMessages(8);
                            }

                            ConnectivityManager connManager = (ConnectivityManager)
                                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeInfo = connManager.getActiveNetworkInfo();

                            if (activeInfo != null && activeInfo.isConnected()) {
                                // Shifting the ConnectivityManager type left by 8 gives the values
                                // isMobileNetwork and isWifiNetwork test: TYPE_MOBILE (0) becomes
                                // 0 and TYPE_WIFI (1) becomes 256.
                                int newType = activeInfo.getType() << 8;
                                // On a real change, for example Wi-Fi 256 to mobile 0, the
                                // data-link flag and traffic mode are updated, any relogin alarm
                                // is cancelled, and both the native client and the listeners get
                                // the new type. A disconnect or an unchanged type falls through to
                                // the delayed recheck.
                                if (sNetworkType != newType) {
                                    int previousType = sNetworkType;
                                    sNetworkType = newType;

                                    MtcSts.Mtc_StsSetDataLink(isMobileNetwork());
                                    TrafficSettings.applyTrafficMode(context);

                                    cancelRelogin();

                                    log("netChange onReceive" + " previousNet:" + previousType
                                            + " sNet:" + sNetworkType
                                            + " state:" + getState());

                                    MtcCli.Mtc_CliNetworkChanged(sNetworkType);
                                    notifyNetChanged(getNetworkType(), previousType);
                                    return;
                                }
                            }

                            // 网络未变化或未连接时延后再检查
                            handler.sendEmptyMessageDelayed(8, 3000);
                        }
                    };
                    // Registered on appContext rather than through LocalBroadcastManager, since
                    // connectivity broadcasts are sent by the system.
                    appContext.registerReceiver(sConnectivityReceiver,
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        });

        MtcProvDb.Mtc_ProvDbSetTempDir(StorageDirs.getCacheDirectory(context));

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored auto_login user is restored only while its profile still exists.
        String autoLoginUser = pref.getString("auto_login", null);
        if (autoLoginUser != null && MtcProf.Mtc_ProfExistUser(autoLoginUser)) {
            sLoginedUser = autoLoginUser;
        }

        // With no usable user in preferences, an auto_login value kept as a provisioning extension
        // parameter is moved into preferences through setLoginedUser. The parameter is removed
        // whether or not that profile exists, so the migration runs at most once per stored value.
        if (sLoginedUser == null) {
            MtcString autoLoginUserString = new MtcString();
            if (MtcProvDb.Mtc_ProvDbGetExtnParm(
                    "auto_login", autoLoginUserString) == Mtc.ZOK) {
                String oldAutoLoginUser = autoLoginUserString.getValue();
                if (MtcProf.Mtc_ProfExistUser(oldAutoLoginUser)) {
                    setLoginedUser(oldAutoLoginUser);
                }
                MtcProvDb.Mtc_ProvDbRmvExtnParm("auto_login");
            }
        }

        log("init:" + sLoginedUser);

        return true;
    }

    /**
     * Applies the device id, session id and app key before starting the client; any non-ZOK result
     * from Mtc_CliStart becomes -8, so callers see one code for start failures.
     */
    private static int startClient() {
        MtcCli.Mtc_CliApplyDevId(getDeviceId());
        MtcCli.Mtc_CliApplySessId(appContext.getString(R.string.app_session_id));
        MtcUeDb.Mtc_UeDbSetAppKey(EnvironmentConfig.getAppKey(appContext));
        int ret = MtcCli.Mtc_CliStart();
        return ret == Mtc.ZOK ? ret : -8;
    }

    /**
     * Starts the client, then logs in; a start failure keeps -8 and a login failure becomes -1.
     * The failure is posted rather than handled inline, so when the caller is on the handler's
     * thread setState(14, 0) runs first and the failure state (15 or 19 from onLoginFailed) is not
     * overwritten by 14.
     */
    public static void login(int expires) {
        log("login:" + expires);

        int ret = startClient();
        if (ret == Mtc.ZOK) {
            ret = MtcCli.Mtc_CliLogin(expires, getDefaultAddress());
            if (ret != Mtc.ZOK) {
                ret = -1;
            }
        }
        if (ret != Mtc.ZOK) {
            final int finalRet = ret;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    postLoginFailure(finalRet);
                }
            });
        }

        setState(14, 0);
    }

    private static void postLoginFailure(int ret) {
        onLoginFailed(ret);
    }

    /**
     * Refreshes only when a network is connected and the account's id type is not 3;
     * isNetworkConnected also updates the cached network type as a side effect.
     */
    public static void refreshSession() {
        if (!isNetworkConnected()) {
            return;
        }

        if (isPhoneAccount()) {
            return;
        }

        MtcCli.Mtc_CliRefresh();
    }

    /**
     * Session cleanup runs before the native logout. If Mtc_CliLogout fails at once, the posted
     * handler still finishes an active logout: state 1, saved user cleared. Otherwise the logout
     * broadcast does the same later. State 17 covers the time in between.
     */
    public static void logout() {
        log("logout");
        SessionCleanup.onLogout();
        if (MtcCli.Mtc_CliLogout() != Mtc.ZOK) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleLogoutFail();
                }
            });
        }

        setState(17, 0);
    }

    private static void handleLogoutFail() {
        onLoggedOut(true, 0);
    }

    /**
     * Minutes until the oldest recorded request leaves the 3,900,000 ms window, never below 1.
     * Example: the oldest request was 20 minutes ago, so elapsed is 1,200,000 and (3,900,000 −
     * 1,200,000) / 60,000 = 45. With no recorded requests the result is 1.
     */
    public static int getRetryMinutes() {
        int retryMinutes = 1;
        List<Long> requestTimes = getAuthRequestTimes();
        int size = requestTimes.size();
        if (size > 0) {
            Long oldest = requestTimes.get(0);
            long elapsed = (Long.valueOf(System.currentTimeMillis())) - oldest;
            retryMinutes = Math.max((int)((3900000-elapsed)/1000/60), 1);
        }
        return retryMinutes;
    }

    /**
     * A request is allowed while fewer than five requests fall inside the window kept by
     * getAuthRequestTimes.
     */
    public static boolean canRequestAuthCode() {
        return getAuthRequestTimes().size() < 5;
    }

    /**
     * Sequence numbers sent with each SMS or call code request; they are reset after account
     * creation, after a password fetch, or by resetAuthCodeCounters.
     */
    public static int smsCodeCount = 0;
    public static int callCodeCount = 0;

    /**
     * Writes back only the pruned list plus the new time, each value followed by a semicolon, for
     * example 1000;2000; so expired entries are dropped from storage here.
     */
    private static void recordAuthCodeRequest() {
        List<Long> requestTimes = getAuthRequestTimes();
        requestTimes.add(System.currentTimeMillis());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        StringBuilder v = new StringBuilder();
        for (Long t : requestTimes) {
            v.append(t);
            v.append(";");
        }
        sp.edit().putString("key_request", v.toString()).apply();
    }

    /**
     * Keeps stored times that are neither in the future nor older than the window, and sorts them
     * ascending so index 0 is the oldest, which getRetryMinutes relies on. Empty pieces of the
     * split are skipped.
     */
    private static List<Long> getAuthRequestTimes() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        String[] times = sp.getString("key_request", "").split(";");

        List<Long> result = new ArrayList<>();
        Long current = System.currentTimeMillis();
        for (String s : times) {
            if (!TextUtils.isEmpty(s)) {
                Long t = Long.valueOf(s);

                if(t>current || current - t > 3900000){
                    //超过1小时5分
                    continue;
                }else{
                    result.add(t);
                }
            }
        }

        Collections.sort(result);
        return result;
    }

    public static void resetAuthCodeCounters() {
        smsCodeCount = 0;
        callCodeCount = 0;
    }

    /**
     * The phone comes from the user database. With no method or sms, the message format is a
     * localised resource that leaves %s in place for the code; any other method uses a fixed
     * English format. The counter is passed before it is incremented, so the first SMS request
     * sends 0. Only a successful call is recorded against the rate window; a failure is posted and
     * ends in state 7 with reason -5.
     */
    public static void requestAuthCode(String method) {
        String phone = MtcUeDb.Mtc_UeDbGetPhone();
        log("requestAuthCode:pcBy:" + method + " phone:" + phone);

        final int ret;
        String format;

        if (TextUtils.isEmpty(method) || TextUtils.equals(method, "sms")) {
            format = appContext.getString(R.string.Verification_code_received_description_format, "%s", getAppLabel());
            ret = MtcUe.Mtc_UeRequestAuthCode(0, 0, 1, phone, 2000,
                    smsCodeCount++, method, format);
        } else {
            format = "Your code is %s. Back to " + getAppLabel() + " and enter it to login.";
            ret = MtcUe.Mtc_UeRequestAuthCode(0, 0, 1, phone, 2000,
                    callCodeCount++, method, format);
        }

        if (ret != Mtc.ZOK) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleRequestAuthCodeFail();
                }
            });
        } else {
            recordAuthCodeRequest();
        }

        setState(5, 0);
    }

    private static void handleRequestAuthCodeFail() {
        onAuthCodeFailed(-5);
    }

    /**
     * retryCount is zeroed so each query starts a new retry sequence; retryLogin saves and
     * restores it around this call. The native query is posted to the handler rather than run
     * inline, and a start failure is posted as well.
     */
    public static void queryAccount(final int idType, final String id) {
        log("queryAccount:type:" + idType + " accountId:" + id);

        retryCount = 0;

        int ret = startClient();
        if (ret == Mtc.ZOK) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doQueryAccount(idType, id);
                }
            });
        }

        if (ret != Mtc.ZOK) {
            final int finalRet = ret;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleQueryAccountFail(finalRet);
                }
            });
        }

        setState(2, 0);
    }

    /**
     * Any immediate error from the native query is reported as -2, whatever code it returned; on
     * success the result comes from a query broadcast.
     */
    private static void doQueryAccount(final int idType, final String id) {
        final int ret = MtcUe.Mtc_UeQueryAccount(0, idType, id);
        if (Mtc.ZOK != ret) {
            onQueryAccountFailed(-2);
            return;
        }
    }

    private static void handleQueryAccountFail(int ret) {
        onQueryAccountFailed(ret);
    }

    /**
     * The password is masked in the log. An immediate error is posted and reported as -3;
     * otherwise state 11 stands until a create broadcast arrives.
     */
    public static void createAccount(String authCode, int type, String id, String password) {
        log("createWithAuthCode:authCode:" + authCode + " type:" + type + " accountId:" + id + " password:***");

        final int ret = MtcUe.Mtc_UeCreateWithAuthCode(0, authCode, type, id, password);
        if (Mtc.ZOK != ret) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleCreateFail();
                }
            });
        }

        setState(11, 0);
    }

    private static void handleCreateFail() {
        onCreateFailed(-3);
    }

    /**
     * An immediate error is posted and reported as -6; otherwise state 8 stands until a fetch
     * broadcast arrives.
     */
    public static void fetchPassword(String authCode, int type, String id) {
        log("fetchPassword:authCode:" + authCode + " type:" + type + " accountId:" + id);

        final int ret = MtcUe.Mtc_UeFetchPassword(0, authCode, type, id);
        if (Mtc.ZOK != ret) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFetchPasswordFail();
                }
            });
        }

        setState(8, 0);
    }

    private static void handleFetchPasswordFail() {
        onFetchPasswordFailed(-6);
    }

    /**
     * Unlike requestAuthCode, this request is not recorded against the rate window; an immediate
     * failure gives reason -5 and state 7.
     */
    public static void requestClientAuthCode(int type, int idType, String id) {
        log("requestClientAuthCode:type:" + idType + " accountId:" + id);

        final int ret = MtcUe.Mtc_UeRequestClientAuthCode(type, 0, idType, id, 1800);
        if (Mtc.ZOK != ret) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleClientAuthCodeFail();
                }
            });
        }

        setState(5, 0);
    }

    private static void handleClientAuthCodeFail() {
        onAuthCodeFailed(-5);
    }

    /**
     * Holds the code from the last client auth code broadcast; a server auth code success sets it
     * back to null.
     */
    public static String getAuthCode() {
        return authCode;
    }

    /**
     * Each receiver is created and registered once, guarded by its null field, so calling this
     * again only re-sends the notify target. Results carry a JSON info extra. When it cannot be
     * read, each receiver falls back to its own negative code: -1001 for login and logout, -1002
     * to -1007 for the account calls.
     */
    public static void registerReceivers(Context context) {
        // The native layer is given the class name in JNI slash form, com/cyvabex/sdk/MtcNotify,
        // and the method to call.
        MtcCli.Mtc_CliSetJavaNotify(MtcNotify.class.getName().replace('.', '/'), "notified");

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);

        if (sLoginOkReceiver == null) {
            sLoginOkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onLoginOk();
                }
            };
            bm.registerReceiver(sLoginOkReceiver, new IntentFilter("MtcCliServerLoginOkNotification"));
        }

        if (sLoginFailedReceiver == null) {
            sLoginFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int stateCode;
                    try {
                        String infoStr = intent.getStringExtra("info");
                        JSONObject info = (JSONObject)new JSONTokener(infoStr).nextValue();
                        stateCode = info.getInt("MtcCliStatusCodeKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        stateCode = -1001;
                    }
                    onLoginFailed(stateCode);
                }
            };
            bm.registerReceiver(sLoginFailedReceiver,
                    new IntentFilter("MtcCliServerLoginDidFailNotification"));
        }

        if (sLogoutReceiver == null) {
            sLogoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The server's logout confirmation is handled as an active logout, the same
                    // path handleLogoutFail takes.
                    onLoggedOut(true, 0);
                }
            };
            bm.registerReceiver(sLogoutReceiver, new IntentFilter("MtcCliServerDidLogoutNotification"));
        }

        if (sLoggedOutReceiver == null) {
            sLoggedOutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int stateCode;
                    try {
                        String infoStr = intent.getStringExtra("info");
                        JSONObject info = (JSONObject)new JSONTokener(infoStr).nextValue();
                        stateCode = info.getInt("MtcCliStatusCodeKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        stateCode = -1001;
                    }
                    // A logout the client did not request keeps the saved user and ends in state
                    // 18 or 19.
                    onLoggedOut(false, stateCode);
                }
            };
            bm.registerReceiver(sLoggedOutReceiver, new IntentFilter("MtcCliServerLogoutedNotification"));
        }

        if (sAuthCodeOkReceiver == null) {
            sAuthCodeOkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This success path carries no code, so the stored authCode is cleared.
                    onAuthCodeOk(null);
                }
            };
            bm.registerReceiver(sAuthCodeOkReceiver, new IntentFilter("MtcUeRequestAuthCodeOkNotification"));
        }

        if (sAuthCodeFailReceiver == null) {
            sAuthCodeFailReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int reason;
                    try {
                        String infoStr = intent.getStringExtra("info");
                        JSONObject info = (JSONObject)new JSONTokener(infoStr).nextValue();
                        reason = info.getInt("MtcUeReasonKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        reason = -1004;
                    }
                    onAuthCodeFailed(reason);
                }
            };
            bm.registerReceiver(sAuthCodeFailReceiver,
                    new IntentFilter("MtcUeRequestAuthCodeDidFailNotification"));
        }

        if (sQueryAccountOkReceiver == null) {
            sQueryAccountOkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int reason;
                    try {
                        String infoStr = intent.getStringExtra("info");
                        JSONObject info = (JSONObject)new JSONTokener(infoStr).nextValue();
                        reason = info.getInt("MtcUeReasonKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        onQueryAccountFailed(-1006);
                        return;
                    }

                    // Only reasons 0 and 1 count as success and become the stateCode of state 3;
                    // any other value is reported as failure -1007.
                    if (reason != 0 && reason != 1) {
                        reason = -1007;
                        onQueryAccountFailed(reason);
                    } else {
                        onQueryAccountOk(reason);
                    }
                }
            };
            bm.registerReceiver(sQueryAccountOkReceiver, new IntentFilter("MtcUeQueryAccountOkNotification"));
        }

        if (sQueryAccountFailReceiver == null) {
            sQueryAccountFailReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Starts from -1002 and prefers MtcUeReasonKey over MtcCliStatusCodeKey; if
                    // the JSON cannot be read, -1002 stays.
                    int reason = -1002;
                    try {
                        String infoStr = intent.getStringExtra("info");
                        JSONObject info = (JSONObject)new JSONTokener(infoStr).nextValue();
                        if (info.has("MtcUeReasonKey")) {
                            reason = info.getInt("MtcUeReasonKey");
                        } else if (info.has("MtcCliStatusCodeKey")) {
                            reason = info.getInt("MtcCliStatusCodeKey");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onQueryAccountFailed(reason);
                }
            };
            bm.registerReceiver(sQueryAccountFailReceiver,
                    new IntentFilter("MtcUeQueryAccountDidFailNotification"));
        }

        if (sCreateOkReceiver == null) {
            sCreateOkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onCreateOk();
                }
            };
            bm.registerReceiver(sCreateOkReceiver, new IntentFilter("MtcUeCreateOkNotification"));
        }

        if (sCreateFailReceiver == null) {
            sCreateFailReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int reason;
                    try {
                        String infoStr = intent.getStringExtra("info");
                        JSONObject info = (JSONObject)new JSONTokener(infoStr).nextValue();
                        reason = info.getInt("MtcUeReasonKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        reason = -1003;
                    }
                    onCreateFailed(reason);
                }
            };
            bm.registerReceiver(sCreateFailReceiver, new IntentFilter("MtcUeCreateDidFailNotification"));
        }

        if (sFetchPasswordOkReceiver == null) {
            sFetchPasswordOkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onFetchPasswordOk();
                }
            };
            bm.registerReceiver(sFetchPasswordOkReceiver, new IntentFilter("MtcUeFetchPasswordOkNotification"));
        }

        if (sFetchPasswordFailReceiver == null) {
            sFetchPasswordFailReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int reason;
                    try {
                        String infoStr = intent.getStringExtra("info");
                        JSONObject info = (JSONObject)new JSONTokener(infoStr).nextValue();
                        reason = info.getInt("MtcUeReasonKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        reason = -1005;
                    }
                    onFetchPasswordFailed(reason);
                }
            };
            bm.registerReceiver(sFetchPasswordFailReceiver,
                    new IntentFilter("MtcUeFetchPasswordDidFailNotification"));
        }

        if (sClientAuthCodeOkReceiver == null) {
            sClientAuthCodeOkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String authCode;
                    try {
                        String infoStr = intent.getStringExtra("info");
                        JSONObject info = (JSONObject)new JSONTokener(infoStr).nextValue();
                        // A success without a readable MtcUeAuthCodeKey is turned into a failure
                        // with reason -5.
                        authCode = info.getString("MtcUeAuthCodeKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        onAuthCodeFailed(-5);
                        return;
                    }
                    onAuthCodeOk(authCode);
                }
            };
            bm.registerReceiver(sClientAuthCodeOkReceiver,
                    new IntentFilter("MtcUeRequestClientAuthCodeOkNotification"));
        }

        if (sClientAuthCodeFailReceiver == null) {
            sClientAuthCodeFailReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int reason;
                    try {
                        String infoStr = intent.getStringExtra("info");
                        JSONObject info = (JSONObject)new JSONTokener(infoStr).nextValue();
                        reason = info.getInt("MtcUeReasonKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        reason = -1004;
                    }
                    onAuthCodeFailed(reason);
                }
            };
            bm.registerReceiver(sClientAuthCodeFailReceiver,
                    new IntentFilter("MtcUeRequestClientAuthCodeDidFailNotification"));
        }
    }

    /**
     * setState(16) must come before clearPhoneNotVerified, which returns early unless isLoggedIn
     * is already true.
     */
    private static void onLoginOk() {
        log("loginOk");
        cancelRelogin();
        setState(16, 0);
        clearPhoneNotVerified();
    }

    /**
     * Status codes 57612 and 57603 map to state 19, any other to 15. The relogin receiver retries
     * only states 15 and 18, so state 19 is not retried automatically.
     */
    private static void onLoginFailed(int stateCode) {
        log("loginFailed:" + stateCode);
        int state = stateCode == 57612 ||
                stateCode == 57603 ?
                19 :
                15;
        setState(state, stateCode);
    }

    /**
     * An active logout returns to state 1 and clears the saved user; a passive one keeps the user
     * and maps 57612 or 57603 to 19, anything else to 18.
     */
    private static void onLoggedOut(boolean active, int stateCode) {
        if (active) {
            log("logouted active");
            setState(1, 0);
            setLoginedUser(null);
        } else {
            log("logouted passive:" + stateCode);
            int state = stateCode == 57612 ||
                    stateCode == 57603 ?
                    19 :
                    18;
            setState(state, stateCode);
        }
    }

    /**
     * The code is stored before the state change so listeners reacting to state 6 can read it
     * through getAuthCode.
     */
    private static void onAuthCodeOk(String authCode) {
        log("mtcUeCbRequestAuthCodeOk");
        MtcDelegate.authCode = authCode;
        setState(6, 0);
    }

    private static void onAuthCodeFailed(int reason) {
        log("mtcUeCbRequestAuthCodeFailed:" + reason);
        setState(7, reason);
    }

    private static void onQueryAccountOk(int status) {
        log("mtcUeCbQueryAccountOk:" + status);
        setState(3, status);
    }

    private static void onQueryAccountFailed(int reason) {
        log("mtcUeCbQueryAccountFailed:" + reason);
        setState(4, reason);
    }

    /**
     * Both request counters are reset before state 12 is announced, as onFetchPasswordOk does
     * before state 9.
     */
    private static void onCreateOk() {
        callCodeCount = 0;
        smsCodeCount = 0;
        setState(12, 0);
    }

    private static void onCreateFailed(int reason) {
        setState(13, reason);
    }

    private static void onFetchPasswordOk() {
        log("mtcUeCbFetchOk");
        callCodeCount = 0;
        smsCodeCount = 0;
        setState(9, 0);
    }

    private static void onFetchPasswordFailed(int reason) {
        log("mtcUeCbFetchFailed:" + reason);
        setState(10, reason);
    }

    /**
     * Sends a locally stored phone_not_verified value to the server once logged in. The callback
     * clears the local value only on MtcUeSetPropertyOkNotification and removes itself on any
     * event for its cookie, so after a failure the value is tried again at the next login.
     */
    private static void clearPhoneNotVerified() {
        if (!isLoggedIn()) {
            return;
        }

        String phoneNotVerified = MtcProfDb.Mtc_ProfDbGetExtParm("phone_not_verified");
        if (TextUtils.isEmpty(phoneNotVerified)) {
            return;
        }

        MtcUe.Mtc_UeSetProperty(MtcNotify.addCallback(new MtcNotify.NotifyCallback() {
            @Override
            public void mtcNotified(String event, int cookie, String info) {
                if ("MtcUeSetPropertyOkNotification".equals(event)) {
                    MtcProfDb.Mtc_ProfDbSetExtParm("phone_not_verified", null);
                }
                MtcNotify.removeCallback(cookie, this);
            }
        }), "phone_not_verified", phoneNotVerified);
    }

    /**
     * The receiver and its action name, which contains appId, are created once. Each call doubles
     * the delay from 2000 ms until it reaches 160000 or more: 2000, 4000, 8000 and so on to
     * 128000, then 256000, which stays. Setting the alarm with an equal PendingIntent replaces a
     * pending one instead of adding another.
     */
    public static void scheduleRelogin() {
        if (sReloginReceiver == null) {
            sReloginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    log("sReloginReceiver onReceive");
                    boolean schedule = false;
                    // When the alarm fires, login is retried only if no network recheck (message
                    // 8) is queued and the state is 15 or 18. Otherwise cancelRelogin resets the
                    // delay, so the next schedule starts again at 2000 ms. After a retry the delay
                    // is kept, so a further scheduleRelogin keeps doubling.
                    if (!hasPendingRelogin()) {
                        int state = getState();
                        if (state == 15
                                || state == 18) {
                            login(0);
                            schedule = true;
                        }
                    }

                    if (!schedule) {
                        cancelRelogin();
                    }
                }
            };
            sReloginAction = "com.example.relogin_action." + appId;
            appContext.registerReceiver(sReloginReceiver, new IntentFilter(sReloginAction));
        }

        AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(
                Context.ALARM_SERVICE);

        if (sReloginDelay == 0) {
            sReloginDelay = 2000;
        } else if (sReloginDelay < 160000) {
            sReloginDelay *= 2;
        }

        log("sReloginTrigger:" + sReloginDelay);

        // ELAPSED_REALTIME_WAKEUP counts time since boot including sleep and can wake the device,
        // so the retry fires even while it sleeps.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + sReloginDelay,
                reloginIntent(appContext));
    }

    /**
     * Does nothing while the delay is 0, its value before any schedule; otherwise it cancels the
     * alarm and resets the backoff.
     */
    public static void cancelRelogin() {
        log("cancelRelogin:" + sReloginDelay);

        if (sReloginDelay > 0) {
            AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(
                    Context.ALARM_SERVICE);
            alarmManager.cancel(reloginIntent(appContext));
            sReloginDelay = 0;
        }
    }

    /**
     * Request code 0 and the same action make each call yield a matching PendingIntent, which lets
     * cancel find the alarm set earlier.
     */
    private static PendingIntent reloginIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(sReloginAction),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static int getNetworkType() {
        return sNetworkType;
    }

    /**
     * Reads the active network and caches its type, -2 when nothing is connected. The data-link
     * flag and traffic mode are updated only when the type changes to a connected one.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();

        int newType = activeInfo != null && activeInfo.isConnected() ?
                activeInfo.getType() << 8 :
                -2;

        if (sNetworkType != newType) {
            sNetworkType = newType;

            if (newType != -2) {
                MtcSts.Mtc_StsSetDataLink(isMobileNetwork());
                TrafficSettings.applyTrafficMode(appContext);
            }
        }

        return newType != -2;
    }

    /**
     * Reads the cached type without refreshing it. Only 0 to 255 counts as mobile, so -1 before
     * the first check and -2 when disconnected are both not mobile.
     */
    public static boolean isMobileNetwork() {
        return MtcDelegate.sNetworkType >= 0 && MtcDelegate.sNetworkType < 256;
    }

    /**
     * Refreshes the cached type first, then matches 256, which is TYPE_WIFI shifted left by 8.
     */
    public static boolean isWifiNetwork() {
        isNetworkConnected();
        return MtcDelegate.sNetworkType == 256;
    }

    /**
     * Runs from message 8, three seconds after a connectivity broadcast that showed no new
     * connected type. Listeners and the native client are told unless the device is still
     * connected on the same type while logged in. A disconnect (-2) is always reported, and
     * reporting also cancels any relogin alarm.
     */
    private static void handleNetChanged() {
        int previousNetworkType = getNetworkType();
        isNetworkConnected();
        log("netChanged previousNet:" + previousNetworkType
                + " sNet:" + sNetworkType
                + " state:" + getState());

        if (sNetworkType == -2
                || sNetworkType != previousNetworkType
                || getState() != 16) {
            cancelRelogin();
            MtcCli.Mtc_CliNetworkChanged(sNetworkType);
            notifyNetChanged(getNetworkType(), previousNetworkType);
        }
    }

    /**
     * Passes the current type first and the earlier one second, for example (0, 256) for a move
     * from Wi-Fi to mobile.
     */
    private static void notifyNetChanged(int newType, int previousType) {
        for (StateListener listener : sListeners) {
            listener.onNetworkChanged(newType, previousType);
        }
    }

    /**
     * Serves both as the queue for listener updates and as the timer for the network recheck;
     * message 8 is the only code it handles.
     */
    private static class NetChangeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 8) {
                handleNetChanged();
            }
        }
    }

    /**
     * True while a delayed network recheck is queued, in which case the relogin receiver does not
     * log in.
     */
    private static boolean hasPendingRelogin() {
        return handler.hasMessages(8);
    }

    /**
     * Built on each call and not created on disk, unlike the folder init makes.
     */
    public static String getAppDir() {
        return StorageDirs.getDataDirectory(appContext) + File.separatorChar + MtcDelegate.appId;
    }

    /**
     * Computed and created once, then cached in logDir; it needs appContext and appId from init.
     */
    public static String getLogDir() {
        if (logDir == null) {
            logDir = StorageDirs.getDataDirectory(appContext)
                    .concat(File.separator)
                    .concat(MtcDelegate.appId)
                    .concat("/log");
            File logDirFile = new File(logDir);
            logDirFile.mkdirs();
            // 屏蔽媒体扫描器
            File f = new File(logDirFile, ".nomedia");
            try {
                f.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return logDir;
    }

    /**
     * A subfolder of the log directory; it is not created here, and the same holds for
     * getScreenshotDir.
     */
    public static String getCrashDir() {
        return getLogDir().concat("/crash");
    }

    public static String getScreenshotDir() {
        return getLogDir().concat("/screenshot");
    }

    public static String getAppLabel() {
        return appLabel;
    }

    /**
     * Read from preferences; only when none is stored is one taken from the native client and
     * saved, so later calls return the same value.
     */
    public static String getDeviceId() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String deviceId = pref.getString("device_id", null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = MtcCli.Mtc_CliGetDevIdX();
            pref.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Allows five retries. From retryCount 0, calls one to five re-run queryAccount with the
     * stored id and leave retryCount at 1 to 5. The sixth call finds 5, resets it to 0 and returns
     * ZFAILED without querying.
     */
    public static int retryLogin() {
        int count = retryCount;
        if (count < 5) {
            ++count;
            // queryAccount 会把 retryCount 清零，所以之后再写回
            queryAccount(MtcUeDb.Mtc_UeDbGetIdType(), MtcUeDb.Mtc_UeDbGetId());
            retryCount = count;
            return MtcConstants.ZOK;
        } else {
            retryCount = 0;
            return MtcConstants.ZFAILED;
        }
    }

    private static void log(String content) {
        DebugLog.logInfo("MtcDelegate", content);
    }

    /**
     * Passed to Mtc_CliLogin by login.
     */
    private static String getDefaultAddress() {
        return "0.0.0.0";
    }

    private static ArrayList<StateListener> sListeners = new ArrayList<StateListener>();
    /**
     * 0 before init, 1 after a successful init, negative when init failed; the other values are
     * the request and result states set above.
     */
    private static int sState = 0;
    private static String sLoginedUser = null;
    private static String authCode = null;
    /**
     * Current relogin backoff in milliseconds; 0 means cancelRelogin has nothing to cancel.
     */
    private static long sReloginDelay = 0;

    /**
     * False until the connectivity receiver has skipped its first broadcast.
     */
    private static boolean sFirstNetworkEvent = false;
    /**
     * -1 before the first check, -2 when disconnected, otherwise the connection type shifted left
     * by 8.
     */
    private static int sNetworkType = -1;
    private static BroadcastReceiver sConnectivityReceiver;

    private static BroadcastReceiver sLoginOkReceiver;
    private static BroadcastReceiver sLoginFailedReceiver;
    private static BroadcastReceiver sLogoutReceiver;
    private static BroadcastReceiver sLoggedOutReceiver;

    private static BroadcastReceiver sAuthCodeOkReceiver;
    private static BroadcastReceiver sAuthCodeFailReceiver;

    private static BroadcastReceiver sQueryAccountOkReceiver;
    private static BroadcastReceiver sQueryAccountFailReceiver;

    private static BroadcastReceiver sCreateOkReceiver;
    private static BroadcastReceiver sCreateFailReceiver;

    private static BroadcastReceiver sFetchPasswordOkReceiver;
    private static BroadcastReceiver sFetchPasswordFailReceiver;
    private static BroadcastReceiver sClientAuthCodeOkReceiver;
    private static BroadcastReceiver sClientAuthCodeFailReceiver;

    private static String sReloginAction;
    private static BroadcastReceiver sReloginReceiver;

    /**
     * Set by init; methods that read preferences, system services or resources through it need
     * init to have run first.
     */
    static Context appContext;
    public static String appId;
    private static String appLabel;
    private static String logDir;

    /**
     * Number of retryLogin attempts in the current sequence; queryAccount resets it to 0.
     */
    private static int retryCount = 0;

    /**
     * Created when the class is first initialised, so it is bound to the looper of that thread,
     * and that thread must have a looper or class initialisation fails.
     */
    public static Handler handler = new NetChangeHandler();
}
