/*
 * Static helpers shared across the app for package and process lookups, window and status-bar
 * styling, toolbar setup, locale, phone-number checks and screen metrics. Each method stands alone
 * and takes whatever Context, Activity or View it needs, so there is no call order to follow. Two
 * lazily filled static caches hold state: the launcher icon bitmap and the default display
 * metrics. Both are filled on first use and never refreshed afterwards. Many lookups swallow their
 * exceptions and return 0, empty text, null or false instead of throwing.
 */
package com.cyvabex.appstate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cyvabex.res.R;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.sdk.DebugLog;
import com.cyvabex.settings.LanguageSettings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class AppUtils {

    /**
     * Returns the versionCode from this package's PackageInfo, or 0 if the package manager cannot
     * find its own package.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Gives pi.versionCode rendered as decimal text, and an empty string instead of null when the
     * lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = null;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = Integer.toString(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (versionName == null) {
            versionName = "";
        }

        return versionName;
    }

    /**
     * Reads the current attributes, flips only FLAG_FULLSCREEN and writes them back; the change
     * takes effect only once setAttributes runs.
     */
    public static void setFullscreen(Activity activity, boolean fullscreen) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attrParams = window.getAttributes();
        if (fullscreen) {
            attrParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attrParams);
        } else {
            attrParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attrParams);
        }
    }

    /**
     * Falls back to the system dimension only when getNavigationBarHeight() gives 0,
     * hasNavigtionBar() is false and the dev_force_show_navbar secure setting is nonzero;
     * otherwise returns it as is.
     */
    public static int getNavigationBarHeight(Activity context) {
        SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager(context).getConfig();
        int result = config.getNavigationBarHeight();
        if (result == 0) {
            // Fall back to the system dimension when the navigation bar is forced on
            if (!config.hasNavigtionBar()
                    && Settings.Secure.getInt(context.getContentResolver(), "dev_force_show_navbar", 0) != 0) {
                Resources res = context.getResources();
                int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    result = res.getDimensionPixelSize(id);
                }
            }
        }
        return result;
    }

    /**
     * Scans the running app processes for this pid and falls back to reading /proc when no entry
     * matches.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo proc : am.getRunningAppProcesses()) {
            if (proc.pid == pid) {
                return proc.processName;
            }
        }

        return readProcessCmdline(pid);
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline and trims it. It gives "" on any error and null
     * if the file has no line to read.
     */
    private static String readProcessCmdline(int pid) {
        BufferedReader reader = null;
        String cmdline = "";
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            cmdline = reader.readLine();
            if (!TextUtils.isEmpty(cmdline)) {
                cmdline = cmdline.trim();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            cmdline = "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cmdline;
    }

    /**
     * Looks up a string from the application's manifest meta-data. It returns null when the key,
     * the meta-data bundle or the lookup is missing, or when any exception occurs.
     */
    public static String getMetaData(Context context, String key) {
        String potName = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                potName = ai.metaData.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return potName;
    }

    public static boolean isDevChannel(Context context) {
        // True when debug logging is on or the UMENG_CHANNEL meta-data is exactly "dev"; a missing
        // value counts as not dev.
        return DebugLog.debugEnabled || TextUtils.equals(getMetaData(context, "UMENG_CHANNEL"), "dev");
    }

    public static boolean hasTelephony(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Deletes children depth-first before the directory itself, because a non-empty directory
     * cannot be deleted. It stops at the first failure, so some entries may already be gone.
     */
    public static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                if (!deleteRecursive(f)) {
                    return false;
                }
            }
        }

        return file.delete();
    }

    /**
     * Presence is judged only by whether getApplicationInfo throws; any exception reads as not
     * installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getActivityCount(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads the activity count of the top task only, the single entry requested from
        // getRunningTasks(1).
        return am.getRunningTasks(1).get(0).numActivities;
    }

    public static void setupToolbar(AppCompatActivity activity) {
        setupToolbarWithTitle(activity, null);
    }

    /**
     * The activity's layout must contain R.id.toolbar, which becomes the support action bar with
     * the up arrow shown. A null title keeps whatever title is already set.
     */
    public static void setupToolbarWithTitle(AppCompatActivity activity, String title) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (title != null) {
                actionBar.setTitle(title);
            }
        }
    }

    public static void tintNavigationIcon(Activity activity, int color) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        final Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            // The icon is wrapped and mutated first so the tint stays on this drawable instead of
            // the state it shares with other instances of the same resource.
            Drawable tinted = DrawableCompat.wrap(navigationIcon);
            tinted.mutate();
            DrawableCompat.setTint(tinted, color);
            toolbar.setNavigationIcon(tinted);
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // On API 21+ the flag must be set for setStatusBarColor to take effect. API 19–20 use a
        // translucent status bar plus SystemBarTintManager. Below 19 nothing changes.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatusFlag(activity, true);
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(color);
        }
    }

    @SuppressWarnings("deprecation")
    public static void setTranslucentWindow(Activity activity, int id) {
        Window window = activity.getWindow();

        if (Build.VERSION.SDK_INT >= 19) {
            // Lay the content out behind the status and navigation bars.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        setStatusBarColor(activity, activity.getResources().getColor(R.color.status_bar_color));

        window.setBackgroundDrawableResource(id);
    }

    @TargetApi(19)
    private static void setTranslucentStatusFlag(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Flag indicating that this window requests that the status bar be translucent.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Overwrites the locale in the shared Resources configuration with getAppLocale(), so strings
     * loaded through these resources afterwards use that language.
     */
    public static void applyLocale(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        config.locale = AppUtils.getAppLocale();
        resources.updateConfiguration(config, dm);
    }

    /**
     * The saved language is either empty or "auto", meaning the device default, or
     * "language;country", as in "en;US" becoming new Locale("en", "US"). A value without a ';' has
     * no second part to index.
     */
    public static Locale getAppLocale() {
        Locale locale;
        String lang = LanguageSettings.getLanguage();
        if (TextUtils.isEmpty(lang) || lang.equals("auto")) {
            locale = Locale.getDefault();
        } else {
            String[] strings = lang.split(";");
            locale = new Locale(strings[0], strings[1]);
        }

        return locale;
    }

    public static boolean isPhoneNumberValid(String phoneNumber) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // With a null default region, libphonenumber can parse only numbers written in
            // international form with a leading '+'. Any other input throws and ends up as false.
            return phoneUtil.isValidNumber(phoneUtil.parse(phoneNumber, null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies the stream in 1 KB chunks and decodes the bytes with the platform default charset.
     * After an IOException it returns whatever was read so far, and it does not close the stream.
     */
    public static String readStream(InputStream is) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int cnt = 0;
        try {
            while ((cnt = is.read(buf)) != -1) {
                bytes.write(buf, 0, cnt);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toString();
    }

    /**
     * Decoded once on the first getLauncherIcon call and then reused for every later call.
     */
    private static Bitmap launcherIcon;

    public static Bitmap getLauncherIcon(Context context) {
        if (launcherIcon == null) {
            launcherIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        }

        return launcherIcon;
    }

    /**
     * Only leaf views get setEnabled. A ViewGroup passes the flag to its children but its own
     * enabled state is left unchanged, and null views are skipped.
     */
    public static void setViewEnabledRecursive(View v, boolean enabled) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setViewEnabledRecursive(vg.getChildAt(i), enabled);
            }
        } else if (v != null) {
            v.setEnabled(enabled);
        }
    }

    public static void setViewsEnabled(boolean enabled, View... views) {
        for (View v : views) {
            setViewEnabledRecursive(v, enabled);
        }
    }

    /**
     * Throwing and catching an exception captures the current call stack. That stack is then
     * logged as text at info level under the tag "StackTrace".
     */
    public static void logStackTrace(String msg) {
        try {
            throw new IllegalArgumentException(msg);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            DebugLog.logInfo("StackTrace", sw.toString());
        }
    }

    /**
     * Filled from the default display on the first getScreenDensity call and not refreshed after,
     * so later display changes are not reflected.
     */
    static private DisplayMetrics displayMetrics;

    public static float getScreenDensity(Context context) {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }

        return displayMetrics.density;
    }

    /**
     * An invalid URI is reported to the crash-report service as a caught exception; the caller
     * continues without an exception being thrown.
     */
    public static void checkCallUri(String uri) {
        if (!MtcUser.Mtc_UserIsValidUri(uri)) {
            CrashReport.postCatchedException(new IllegalArgumentException("Uri passed to call is invalid: " + uri));
        }
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isPad);
    }

    public static void workaroundNumberValidation() {
        // Runs one phone number validation on a background thread and logs how long it took.
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        long start = System.currentTimeMillis();
                        // Elapsed time is logged only when the sample number validates; a false
                        // result logs nothing.
                        if (isPhoneNumberValid("+12015550123")) {
                            long elapsed = System.currentTimeMillis() - start;
                            DebugLog.logInfo("MtcUtils", "workaroundForNumberValidation: " + elapsed);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            };

            thread.start();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Scales the size by the short-to-long screen ratio and rounds down to a multiple of 16, using
     * integer division from left to right. For example, 640 on a 1080×1920 screen gives
     * 640*1080/1920 = 360, then 360/16 = 22, and 22*16 = 352.
     */
    public static int getAdaptiveSize(Context context, int originSize) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int a = Math.max(dm.widthPixels, dm.heightPixels);
        int b = Math.min(dm.widthPixels, dm.heightPixels);

        originSize = originSize * b / a / 16 * 16;
        return originSize;
    }
}
