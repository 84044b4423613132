/*
 * Static checks on the running build and device. The channel comes from the application object and
 * the debug flag from DebugLog. Layout direction comes from the app's locale, and the OS level
 * from Build.VERSION.SDK_INT compared with named version codes.
 */
package com.cyvabex.appstate;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.cyvabex.app.JApplication;
import com.cyvabex.sdk.DebugLog;

public class DeviceHelper {

    /**
     * Internal builds are the dev channel's.
     */
    public static boolean isInternalBuild() {
        return AppUtils.isDevChannel(JApplication.instance);
    }

    public static boolean isDebugBuild() {
        return DebugLog.debugEnabled;
    }

    /**
     * True when the app's language is written right to left.
     */
    public static boolean isRtl() {
        // TextUtils derives the direction from the locale that AppUtils.getAppLocale returns, so
        // an Arabic or Hebrew locale gives true.
        return TextUtils.getLayoutDirectionFromLocale(AppUtils.getAppLocale()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isJellyBeanOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
