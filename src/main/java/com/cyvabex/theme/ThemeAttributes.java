/*
 * Reads a fixed set of theme values once from a theme style resource and keeps them for later
 * lookups. ThemeHelper.init builds one instance from the default style and reads colors and
 * drawable ids through the getters. Values missing from the style are stored as 0, or as null for
 * the name, so callers can test for 0.
 */
package com.cyvabex.theme;

import android.content.Context;
import android.content.res.TypedArray;

import com.cyvabex.res.R;

public class ThemeAttributes {
    /**
     * Only some of these fields have getters; the rest are read and stored but not exposed.
     */
    private int themeId;
    private int themeColor;
    private String themeName;
    private int callIconColor;
    private int themeBackground;
    private int themeBackgroundThumbnail;
    private int aboutBackground;
    private int callBackground;
    private int listSectionColor;
    private int appTheme;
    private int loginBackground;
    private int loginMaskBackground;
    private int accountKitTheme;
    private int accentColor;
    private int accentIconColor;
    private int accentTextColor;

    /**
     * Every color and resource id uses 0 as its default, so a style that leaves out an attribute
     * yields 0 rather than an exception. For example, a style with no callBackground gives
     * callBackground 0, and ThemeHelper.getCallBackground then uses its gradient.
     */
    public ThemeAttributes(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, R.styleable.Theme);

        themeId = array.getInt(R.styleable.Theme_themeId, 0);
        themeColor = array.getColor(R.styleable.Theme_themeColor, 0);
        themeName = array.getString(R.styleable.Theme_themeName);
        callIconColor = array.getColor(R.styleable.Theme_callIconColor, 0);
        themeBackground = array.getResourceId(R.styleable.Theme_themeBackground, 0);
        themeBackgroundThumbnail = array.getResourceId(R.styleable.Theme_themeBackgroundThumbnail, 0);
        aboutBackground = array.getResourceId(R.styleable.Theme_aboutBackground, 0);
        callBackground = array.getResourceId(R.styleable.Theme_callBackground, 0);
        listSectionColor = array.getColor(R.styleable.Theme_listSectionColor, 0);
        appTheme = array.getResourceId(R.styleable.Theme_appTheme, 0);
        loginBackground = array.getResourceId(R.styleable.Theme_loginBackground, 0);
        loginMaskBackground = array.getResourceId(R.styleable.Theme_loginMaskBackground, 0);
        accountKitTheme = array.getResourceId(R.styleable.Theme_accountKitTheme, 0);
        accentColor = array.getColor(R.styleable.Theme_accentColor, 0);
        accentIconColor = array.getColor(R.styleable.Theme_accentIconColor, 0);
        accentTextColor = array.getColor(R.styleable.Theme_accentTextColor, 0);

        // The TypedArray is released after the last read, so any further attribute reads have to
        // come before this call.
        array.recycle();
    }

    public int getThemeColor() {
        return themeColor;
    }

    public int getThemeBackground() {
        return themeBackground;
    }

    public int getAboutBackground() {
        return aboutBackground;
    }

    public int getCallBackground() {
        return callBackground;
    }

    public int getListSectionColor() {
        return listSectionColor;
    }

    public int getAppTheme() {
        return appTheme;
    }

    public int getAccountKitTheme() {
        return accountKitTheme;
    }
}
