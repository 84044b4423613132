/*
 * Application base that, in the main process only, picks the release channel from manifest
 * metadata and starts crash reporting, Realm, analytics and the calling SDK. When a user is
 * stored, it opens that profile, rewrites device and version data after an app upgrade, and
 * schedules a login that proceeds only while an activity is started. A lifecycle callback counts
 * started activities: the first start cancels a pending client stop and logs in again if needed,
 * and the last stop posts a delayed client stop. SDK state and network callbacks drive relogin,
 * foreground, background and logout, and static flags hold the login and auto-time state.
 */
package com.cyvabex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.cyvabex.analytics.CompositeTracker;
import com.cyvabex.analytics.EventLogger;
import com.cyvabex.appbase.FacebookHelper;
import com.cyvabex.appstate.AppUtils;
import com.cyvabex.appstate.NotificationHelper;
import com.cyvabex.appstate.NumberFormatter;
import com.cyvabex.calllog.CallLogManager;
import com.cyvabex.cloud.lemon.MtcCallDb;
import com.cyvabex.cloud.lemon.MtcCli;
import com.cyvabex.cloud.lemon.MtcCliCfg;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcProfDb;
import com.cyvabex.cloud.lemon.MtcUeDb;
import com.cyvabex.flags.FlagHolder;
import com.cyvabex.model.CountryManager;
import com.cyvabex.model.StatisticsFlags;
import com.cyvabex.res.R;
import com.cyvabex.sdk.AccountHelper;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.sdk.MtcDelegate;
import com.cyvabex.sdk.SettingObserver;
import com.cyvabex.settings.EnvironmentConfig;
import com.cyvabex.theme.ThemeHelper;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;

import global.juscall.android.util.RemoteConfig;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

public abstract class JApplication extends Application implements MtcDelegate.StateListener, SettingObserver.Listener {
    /**
     * Set before the process check, so it is non-null in every process, even where the SDK is
     * never initialized.
     */
    public static JApplication instance;
    public static int CHANNEL_JUSCALL = 1;
    public static int CHANNEL_CALLU = 2;
    public static int CHANNEL_FREECALL = 3;


    protected FacebookHelper facebookHelper;
    /**
     * Cleared by blockLogin and set again by unblockLogin, and both do so only while a user is
     * stored.
     */
    private static boolean loginAllowed = true;
    private static int autoTimeSetting = 0;
    /**
     * Stays CHANNEL_JUSCALL when APP_CHANNEL metadata is missing or matches none of the three
     * names.
     */
    private static int channel = CHANNEL_JUSCALL;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Any process whose name differs from the package name gets only the instance and skips
        // all SDK setup.
        if (!AppUtils.getProcessName(this).equals(getPackageName())) {
            return;
        }

        String appChannel = AppUtils.getMetaData(this, "APP_CHANNEL");
        if ("juscall".equals(appChannel)) {
            channel = CHANNEL_JUSCALL;
        } else if ("callu".equals(appChannel)) {
            channel = CHANNEL_CALLU;
        } else if ("freecall".equals(appChannel)) {
            channel = CHANNEL_FREECALL;
        }

        initSdk();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from secondary dex files are
        // available once onCreate begins.
        android.support.multidex.MultiDex.install(this);
    }

    public void initSdk() {
        // Debug builds log every thread and VM policy violation without crashing.
        if (DebugLog.debugEnabled) {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }

        // Crash reporting runs only in non-debug builds.
        if (!DebugLog.debugEnabled) {
            initBugly();
        }
        // An empty app name falls back to the package name before it is passed to
        // MtcDelegate.init.
        String appName = getString(R.string.app_name);
        if (TextUtils.isEmpty(appName)) {
            appName = getPackageName();
        }
        // Realm must be initialized before anything here can open a Realm.
        Realm.init(this);

        ThemeHelper.init(instance);
        NotificationHelper.createChannel(this);

        EventLogger.setSink(new CompositeTracker(this));
        // Everything below, including the lifecycle callbacks, depends on init returning true. If
        // it fails, activityCount stays 0, isAppOnForeground stays false and no login ever runs.
        if (MtcDelegate.init(this, appName)) {
            AccountHelper.init(this);
            MtcDelegate.addListener(this);
            MtcDelegate.registerReceivers(this);
            String user = MtcDelegate.getLoginedUser();
            if (user != null) {
                // The profile is opened first so that per-profile values such as the stored app
                // version can be read.
                MtcCli.Mtc_CliOpen(user);
                String version = AppUtils.getVersionName(this);
                String savedVersion = MtcProfDb.Mtc_ProfDbGetAppVer();
                // Example: stored "1.2.0" against current "1.3.0" takes the upgrade branch. A
                // missing stored value also lands here because equals(null) is false, and it then
                // skips saveLastVersion.
                if (!version.equals(savedVersion)) {
                    StatisticsFlags.markFlag(this, "user_activate");
                    if (!TextUtils.isEmpty(savedVersion)) {
                        try {
                            // A stored value of "42" is kept as 42 under key_last_version.
                            saveLastVersion(Integer.valueOf(savedVersion));
                        } catch (NumberFormatException e) {
                            // A stored version name such as "1.2.0" is no version code to keep.
                        }
                    }
                    onAppVersionChanged(version);
                } else {
                    // With an unchanged version, only the OS release, the configured app version
                    // and the environment are refreshed, and provisioning is left as it is.
                    MtcCli.Mtc_CliSetDevInfo("DeviceInfo.terminal_sw_version", Build.VERSION.RELEASE);
                    MtcCliCfg.Mtc_CliCfgSetAppVer(version);
                    updateEnvironment();
                }
                // set default password
                if (TextUtils.isEmpty(MtcUeDb.Mtc_UeDbGetPassword())) {
                    // The device id becomes the password only when none is stored.
                    MtcUeDb.Mtc_UeDbSetPassword(MtcCli.Mtc_CliGetDevId());
                }
                // save provisioned configs.
                MtcProf.Mtc_ProfSaveProvision();
                // login
                MtcDelegate.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log("JApplication init");

                        // If no activity has started by the time this runs, nothing logs in here.
                        // The first activity start logs in instead, because needLogin starts true.
                        loginWhenForeground();
                    }
                }, 1);
            }

            // The cached value is refreshed by onSettingChanged whenever the observer reports a
            // change to AUTO_TIME.
            autoTimeSetting = getAutoTime(this);
            SettingObserver settingObserverHelper = new SettingObserver(MtcDelegate.handler);
            settingObserverHelper.setListener(this);
            settingObserverHelper.observeSetting(getContentResolver(), Settings.System.AUTO_TIME);

            AppUtils.workaroundNumberValidation();
            RemoteConfig.getInstance().fetchRemoteConfig();

            // Registered only after a successful SDK init, so the activity counting below exists
            // only then.
            registerActivityLifecycleCallbacks(activityCallbacks);
        }
    }

    /**
     * Stores the dial code without one leading plus, so "+44" is written as "44" to the profile,
     * device info and auth store. A null or empty code changes nothing.
     */
    public static void setCountryCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        if (code.startsWith("+")) {
            code = code.substring(1);
        }
        MtcProfDb.Mtc_ProfDbSetCountryCode(code);
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.cc", code);
        MtcUeDb.Mtc_UeDbSetAuthCountryCode(code);
    }

    /**
     * Logs in only while activityCount is above zero. Otherwise the next first activity start
     * handles login through needLogin.
     */
    private static void loginWhenForeground() {
        log("JApplication login isAppOnForeground = " + isAppOnForeground());
        if (!isAppOnForeground()) {
            return;
        }
        MtcDelegate.login(0);
    }

    public void saveLastVersion(int lastVersion) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt("key_last_version", lastVersion)
                .apply();
    }

    /**
     * An empty router or entry is passed as null rather than as an empty string.
     */
    private static void updateEnvironment() {
        String router = EnvironmentConfig.getRouter(instance);
        MtcUeDb.Mtc_UeDbSetNetwork(TextUtils.isEmpty(router) ? null : router);
        String accessEntry = EnvironmentConfig.getAccessEntry(instance);
        MtcUeDb.Mtc_UeDbSetEntry(TextUtils.isEmpty(accessEntry) ? null : accessEntry);
        log("Environment router: " + router);
    }

    /**
     * Resets provisioning, then takes the country code and phone from a "+cc)phone" user and
     * rewrites device info and the stored app version, so the next start takes the same-version
     * branch.
     */
    public void onAppVersionChanged(String version) {
        String cc = MtcProfDb.Mtc_ProfDbGetCountryCode();
        MtcProf.Mtc_ProfResetProvision();
        String user = MtcProf.Mtc_ProfGetCurUser();
        // Example: user "+44)0123" gives pos 3, phone "123" after the leading zero is dropped, and
        // cc "44". With no ')', the whole user string is stored as the phone and the stored cc is
        // kept.
        if (user != null && user.startsWith("+")) {
            // user is "+<cc>)<phone>"
            int pos = user.indexOf(')');
            String phone = null;
            if (pos != -1) {
                phone = user.substring(pos + 1);
                if (phone.startsWith("0")) {
                    phone = phone.substring(1);
                }
                cc = user.substring(1, pos);
                user = null;
            }
            MtcUeDb.Mtc_UeDbSetPhone(TextUtils.isEmpty(user)
                    ? NumberFormatter.buildFullNumber("+" + cc, phone)
                    : user);
            // Marks the identity as phone-based for both the built number and the raw user string.
            MtcUeDb.Mtc_UeDbSetIdType(1);
        } else if (TextUtils.isEmpty(cc)) {// get cc
            // With neither a phone-style user nor a stored code, the dial code is looked up from
            // the default locale's country.
            String iso = Locale.getDefault().getCountry();
            cc = CountryManager.getDialCodeForIso(instance, iso);
        }
        setCountryCode(cc);
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.lang", Locale.getDefault().toString());
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.terminal_sw_version", Build.VERSION.RELEASE);
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.terminal_model", Build.MODEL);
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.terminal_vendor", Build.MANUFACTURER);

        MtcProfDb.Mtc_ProfDbSetAppVer(version);
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.client_version", version);
        MtcCliCfg.Mtc_CliCfgSetAppVer(version);
        MtcCli.Mtc_CliSetDevInfo("DeviceInfo.client_vendor", AppUtils.getMetaData(instance, "UMENG_CHANNEL"));
        updateEnvironment();

        // Audio NACK is switched off on every version change.
        MtcCallDb.Mtc_CallDbSetAudioNackEnable(false);
}

    private void initBugly() {
        BuglyStrategy strategy = new BuglyStrategy();
        strategy.setAppVersion(AppUtils.getVersionName(this));
        strategy.setAppChannel(AppUtils.getMetaData(this, "UMENG_CHANNEL"));
        Bugly.init(this, getString(R.string.bugly_app_id), false, strategy);
    }

    @Override
    public void onStateChanged(int mtcState, int stateCode) {
        log("mtcDelegateStateChanged:" + mtcState);
        if (mtcState != 1) {
            if (MtcDelegate.getLoginedUser() == null) {
                return;
            }
            if (!MtcDelegate.hasSavedPassword()) {
                return;
            }
            switch (MtcDelegate.getState()) {
                case 15:
                case 18:
                    // These two codes end the active call without a relogin. Any other code
                    // schedules a relogin.
                    if (stateCode != 57612 && stateCode != 57603) {
                        MtcDelegate.scheduleRelogin();
                        break;
                    }
                    AccountHelper.endActiveCall();
                    return;
                case 16:
                    onForeground();
                    break;
                // Ends any active call, then logout clears the stored user, so later callbacks
                // return at their null-user checks.
                case 19:
                    AccountHelper.endActiveCall();
                    logout();
                    break;
                default:
                    break;
            }
            return;
        }
        // Posted, so onBackground runs later on the SDK handler rather than inside this callback.
        MtcDelegate.handler.post(new Runnable() {
            @Override
            public void run() {
                onBackground();
            }
        });
    }

    @Override
    public void onNetworkChanged(int networkType, int networkOwner) {
        if (MtcDelegate.getLoginedUser() == null) {
            return;
        }

        if (networkType != -2) {
            int state = MtcDelegate.getState();
            log("mtcDelegateNetChanged mtcState:" + state);
            switch (state) {
                case 1:
                case 15:
                case 18:
                    loginWhenForeground();
                    return;
                case 16:
                    onLoginRequired();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Wakes the client only when login is allowed and the account is not disabled. The
     * notification helper and the call-log listener attach either way.
     */
    public void onForeground() {
        if (isLoginAllowed() && !AccountHelper.isDisabled()) {
            MtcCli.Mtc_CliWakeup(false);
        }
        NotificationHelper.attach(this, MtcDelegate.getLoginedUser());
        CallLogManager.getInstance().registerListener();
    }

    /**
     * Undoes onForeground: detaches notifications, stops the client and drops the call-log
     * listener.
     */
    public void onBackground() {
        NotificationHelper.detach(this);
        MtcCli.Mtc_CliStop();
        CallLogManager.getInstance().unregisterListener();
    }

    protected void onLoginRequired() {
    }

    protected void onLoginDone() {
    }

    /**
     * The user is cleared before onBackground, so callbacks that arrive meanwhile see no user and
     * return early.
     */
    public void logout() {
        MtcDelegate.setLoginedUser(null);
        onBackground();
    }

    public static boolean isLoginAllowed() {
        return loginAllowed;
    }

    /**
     * Does nothing without a user or when login is already blocked. Otherwise it clears the flag,
     * refreshes the login state, and, if logged in, dispatches stop and calls the onLoginDone
     * hook.
     */
    public static void blockLogin() {
        if (MtcDelegate.getLoginedUser() == null) {
            return;
        }
        if (!loginAllowed) {
            return;
        }
        loginAllowed = false;
        refreshLoginState(false);
        if (MtcDelegate.isLoggedIn()) {
            AppCallbacks.dispatchStop();
            instance.onLoginDone();
        }
    }

    /**
     * Only sets the flag back. No login or refresh is started here.
     */
    public static void unblockLogin() {
        if (MtcDelegate.getLoginedUser() == null) {
            return;
        }
        loginAllowed = true;
    }

    public static boolean isCallu() {
        return channel == CHANNEL_CALLU;
    }

    public static boolean isFreecall() {
        return channel == CHANNEL_FREECALL;
    }

    public abstract Class<? extends Activity> getHomeActivityClass();

    public abstract Class<? extends Activity> getLoginActivityClass();

    public abstract Class<? extends JStickyService> getStickyServiceClass();

    @Override
    public void onSettingChanged(SettingObserver helper) {
        autoTimeSetting = getAutoTime(this);
    }

    /**
     * AUTO_TIME reads 0 when the setting is absent, so only a value above 0, normally 1, counts.
     */
    public static boolean hasAutoTime() {
        return autoTimeSetting > 0;
    }

    private static int getAutoTime(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0);
    }

    /**
     * Started minus stopped activities. It reaches 0 only when every started activity has stopped.
     */
    private static int activityCount = 0;
    /**
     * Posted 5000 ms after activityCount reaches 0 and removed when an activity starts again, so
     * leaving the app briefly does not stop the client. needLogin makes the next first activity
     * start log in again. During a call the stop waits as the pending task until the call ends.
     */
    private static Runnable stopCliRunnable = new Runnable() {
        @Override
        public void run() {
            if (MtcDelegate.getLoginedUser() == null) {
                return;
            }
            AccountHelper.CallListener call = AccountHelper.getListener();
            if (call != null && call.hasActiveCall()) {
                pendingTask = this;
                return;
            }
            // Runs 5s after the last activity stops.
            needLogin = true;
            MtcCli.Mtc_CliStop();
            log("Mtc_CliStop when stopped");
        }
    };
    /**
     * Starts true so the very first activity start logs in. It is set again only when
     * stopCliRunnable actually stops the client.
     */
    private static boolean needLogin = true;
    /**
     * Set only by stopCliRunnable while a call is active, and cleared by the next first activity
     * start or by runPendingTask.
     */
    private static Runnable pendingTask;

    public static boolean hasPendingTask() {
        return pendingTask != null;
    }

    /**
     * Clears the field before running, so a task that defers again can store itself anew. Callers
     * must check hasPendingTask first, or task.run() throws NullPointerException.
     */
    public static void runPendingTask() {
        Runnable task = pendingTask;
        pendingTask = null;
        task.run();
    }

    private static final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Only the 0 to 1 transition acts, so switching between the app's own activities does
            // nothing.
            activityCount++;
            if (activityCount == 1) {
                if (MtcDelegate.getLoginedUser() != null && !AccountHelper.isDisabled()) {
                    // Keep sdk alive whenever there are unfinished activities.
                    MtcDelegate.handler.removeCallbacks(stopCliRunnable);
                    // Drops a stop that was deferred during a call, since the app is visible
                    // again.
                    pendingTask = null;
                    // Logs in again only after a client stop actually ran, not after a stop that
                    // was cancelled within 5 seconds.
                    if (needLogin) {
                        needLogin = false;
                        loginWhenForeground();
                        log("Mtc_CliStart login when started");
                    }
                }
                // The foreground flag is posted on every 0 to 1 transition, even without a user.
                EventBus.getDefault().post(new FlagHolder(true));
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityCount--;
            if (activityCount == 0) {
                if (MtcDelegate.getLoginedUser() != null && !AccountHelper.isDisabled()) {
                    // Removing first keeps at most one stop queued and restarts the 5 second
                    // window.
                    MtcDelegate.handler.removeCallbacks(stopCliRunnable);
                    MtcDelegate.handler.postDelayed(stopCliRunnable, 5000);
                }
                EventBus.getDefault().post(new FlagHolder(false));
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    };

    /**
     * The force argument does not affect the result. Without a user or saved password nothing
     * happens; otherwise the current state picks the action.
     */
    public static void refreshLoginState(boolean force) {
        if (MtcDelegate.getLoginedUser() == null) {
            return;
        }
        if (!MtcDelegate.hasSavedPassword()) {
            return;
        }
        log("JApplication refresh loginState:" + MtcDelegate.getState());
        // States 15 and 18 start a fresh login, 16 refreshes the session, and all others are left
        // alone.
        switch (MtcDelegate.getState()) {
            case 15:
            case 18:
                MtcDelegate.login(0);
                break;
            case 16:
                MtcDelegate.refreshSession();
                break;
            default:
                break;
        }
    }

    /**
     * Created lazily on first request and then reused for the life of the application.
     */
    public FacebookHelper getFacebookHelper() {
        if (facebookHelper == null) {
            facebookHelper = new FacebookHelper();
        }
        return facebookHelper;
    }

    private static boolean isAppOnForeground() {
        return activityCount > 0;
    }

    public abstract AppState getAppState();

    private static final String TAG = JApplication.class.getSimpleName();

    protected static void log(String msg) {
        DebugLog.logInfo(TAG, msg);
    }
}
