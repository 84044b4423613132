/*
 * Reports whether each of a fixed set of sharing apps is on the device. Each method passes one
 * hard-coded package name and the caller's context to AppUtils.isPackageInstalled.
 */
package com.cyvabex.appstate;

import android.content.Context;

/**
 * Whether the apps the share sheet offers are installed.
 */
public class AppInstallChecker {

    /**
     * The class holds no state, so every call checks again and an app installed since the last
     * check is seen at once.
     */
    public static boolean isWhatsAppInstalled(Context context) {
        return AppUtils.isPackageInstalled(context, "com.whatsapp");
    }

    public static boolean isMessengerInstalled(Context context) {
        return AppUtils.isPackageInstalled(context, "com.facebook.orca");
    }

    public static boolean isFacebookInstalled(Context context) {
        return AppUtils.isPackageInstalled(context, "com.facebook.katana");
    }

    public static boolean isInstagramInstalled(Context context) {
        return AppUtils.isPackageInstalled(context, "com.instagram.android");
    }

    public static boolean isTwitterInstalled(Context context) {
        return AppUtils.isPackageInstalled(context, "com.twitter.android");
    }
}
