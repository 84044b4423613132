/*
 * Central source of theme colors, color state lists and button, ripple and card backgrounds, all
 * derived from one ThemeAttributes loaded in init. init stores the context, its resources and the
 * theme in static fields, and nearly every other method reads them, so init must be called before
 * any of them or they throw NullPointerException on a null field. Most drawables are assembled
 * with BackgroundBuilder: a shape and corner radius first, then per-state colors, with the default
 * state configured last. On Lollipop and later a ripple color replaces the pressed-state color
 * used on older versions.
 */
package com.cyvabex.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;

import com.cyvabex.appstate.DeviceHelper;
import com.cyvabex.appstate.DimenUtil;
import com.cyvabex.res.R;
import com.cyvabex.widget.BackgroundBuilder;
import com.cyvabex.widget.DrawableStates;

public class ThemeHelper implements DrawableStates {
    /**
     * Set once by init and replaced if init is called again; every theme-dependent method reads
     * through this field.
     */
    private static ThemeAttributes theme;
    private static Context context;
    private static Resources resources;

    /**
     * The given context is kept for the life of the class and used by every builder and resource
     * lookup that has no context parameter.
     */
    public static void init(Context context) {
        ThemeHelper.context = context;
        ThemeHelper.resources = context.getResources();
        ThemeHelper.theme = new ThemeAttributes(context, R.style.Theme_Default);
    }

    public static ThemeAttributes getTheme() {
        return theme;
    }

    public static int getHalfWhite() {
        return withAlpha(Color.WHITE, 0.5f);
    }

    /**
     * Uses the passed context rather than the stored one, so this method works even before init.
     * The drawable is wrapped first so the tint list can be applied on older platforms.
     */
    public static Drawable tintDrawable(Context context, int drawableResId) {
        ColorStateList colorStateList = AppCompatResources.getColorStateList(context, R.color.call_button_tint);
        Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(drawableResId));
        DrawableCompat.setTintList(drawable, colorStateList);
        return drawable;
    }

    /**
     * For example, alpha 0.26 with theme color 0xFF2196F3 gives alpha byte 66 and color
     * 0x422196F3.
     */
    public static int getThemeColorAlpha(float alpha) {
        return withAlpha(theme.getThemeColor(), alpha);
    }

    /**
     * Replaces the color's own alpha instead of scaling it. alpha is multiplied by 255 and
     * truncated: 0.5 gives 127, 0.26 gives 66, 0.12 gives 30, 1 gives 255.
     */
    public static int withAlpha(int color, float alpha) {
        return Color.argb((int) (alpha * 255), color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF);
    }

    /**
     * Fades from the theme color at the top to a copy with each RGB channel scaled by 0.8 and
     * truncated, alpha forced to 255. For example, red 200 becomes 160 and blue 7 becomes 5.
     */
    public static Drawable createThemeGradient() {
        int startColor = theme.getThemeColor();
        double darken = 0.8;
        int endColor = Color.argb(255, (int) (((startColor >> 16) & 0xFF) * darken),
                (int) (((startColor >> 8) & 0xFF) * darken),
                (int) ((startColor & 0xFF) * darken));
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        return gradientDrawable;
    }

    /**
     * Resolves color_res through the stored context, unlike createRectDrawableColor, which takes a
     * ready color value.
     */
    public static Drawable createRectDrawable(int shape_res, int color_res) {
        BackgroundBuilder builder = new BackgroundBuilder(context);
        builder.setBackgroundResource(shape_res).applyDefault().setColor(context.getResources().getColor(color_res));
        return builder.build();
    }

    public static Drawable createRectDrawableColor(int shape_res, int color) {
        BackgroundBuilder builder = new BackgroundBuilder(context);
        builder.setBackgroundResource(shape_res).applyDefault().setColor(color);
        return builder.build();
    }

    /**
     * ColorStateList uses the first row whose states match, so a selected or disabled view gets
     * the half-alpha theme color and any other state gets the full theme color.
     */
    public static ColorStateList getTintColorStateList() {
        int disabled = getThemeColorAlpha(0.5f);
        int disableTraffic = theme.getThemeColor();
        int[][] states = {STATE_SELECTED, STATE_DISABLED, STATE_EMPTY};
        return new ColorStateList(states, new int[]{disabled, disabled, disableTraffic});
    }

    /**
     * The focused shape is tinted with the theme color while the default shape keeps the colors of
     * its own drawable resource, since no color is set for it.
     */
    public static Drawable createTextFieldFocusBackground() {
        BackgroundBuilder builder = new BackgroundBuilder(context);
        return builder
                .setBackgroundResource(R.drawable.bg_textfield_focused)
                .applyFocused()
                .setColor(getThemeColor())

                .setBackgroundResource(R.drawable.bg_textfield_default)
                .applyDefault()

                .build();
    }

    /**
     * Both the selected and default icons get the theme color; only the drawable resource differs
     * between the two states.
     */
    public static Drawable createPasswordToggleBackground() {
        BackgroundBuilder builder = new BackgroundBuilder(context);
        return builder
                .setBackgroundResource(R.drawable.ic_login_password_show)
                .applySelected()
                .setColor(getThemeColor())

                .setBackgroundResource(R.drawable.ic_login_password_hide)
                .applyDefault()
                .setColor(getThemeColor())

                .build();
    }

    /**
     * Theme color at 26% alpha (alpha byte 66); the same value is used as the ripple or pressed
     * color in several methods below.
     */
    public static int getDisabledColor() {
        return getThemeColorAlpha(0.26f);
    }

    public static int getTransparentColor() {
        return resources.getColor(android.R.color.transparent);
    }

    public static int getThemeBackgroundId() {
        return theme.getThemeBackground();
    }

    public static int getAboutBackgroundId() {
        return theme.getAboutBackground();
    }

    public static int getThemeColor() {
        return theme.getThemeColor();
    }

    /**
     * Falls back to the theme gradient when the theme sets no call background.
     */
    public static Drawable getCallBackground() {
        // 0 is the value ThemeAttributes stores when the theme has no callBackground attribute.
        int id = theme.getCallBackground();
        return id != 0 ? resources.getDrawable(id) : createThemeGradient();
    }

    public static int getListSectionColor() {
        return theme.getListSectionColor();
    }

    public static int getAccountKitTheme() {
        return theme.getAccountKitTheme();
    }

    /**
     * The corner radius comes from a dimension resource in pixels, so it needs no dp conversion
     * here. The press feedback is half-white, so it lightens whatever fill color is given.
     */
    public static Drawable createRaisedButtonBackground(int color) {
        int radius = resources.getDimensionPixelSize(R.dimen.raised_button_corner);
        int rippleColor = withAlpha(Color.WHITE, 0.5f);
        BackgroundBuilder builder = new BackgroundBuilder(context);
        builder.setShape(GradientDrawable.RECTANGLE).setCornerRadius(radius);

        // RippleDrawable exists only from Lollipop on, so older versions get a pressed-state fill
        // of the same color instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.applyPressed().setColor(rippleColor);
        } else {
            builder.setRippleColor(rippleColor);
        }

        builder.applyDefault().setColor(color);
        return builder.build();
    }

    /**
     * White button with a theme-colored press highlight, unlike the raised button, whose highlight
     * is white.
     */
    public static Drawable createVerifyHelpButtonBackground() {
        int radius = resources.getDimensionPixelSize(R.dimen.verifyhelp_button_background_radius_size);
        int rippleColor = getThemeColorAlpha(0.26f);

        BackgroundBuilder builder = new BackgroundBuilder(context);
        builder.setShape(GradientDrawable.RECTANGLE).setCornerRadius(radius);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.applyPressed().setColor(rippleColor);
        } else {
            builder.setRippleColor(rippleColor);
        }

        builder.applyDefault().setColor(Color.WHITE);
        return builder.build();
    }

    /**
     * Same shape as the raised button, but the press feedback is the theme color at 26% alpha,
     * which suits a light fill.
     */
    public static Drawable createFlatButtonBackground(int color) {
        int radius = resources.getDimensionPixelSize(R.dimen.raised_button_corner);
        int rippleColor = getThemeColorAlpha(0.26f);
        BackgroundBuilder builder = new BackgroundBuilder(context);
        builder.setShape(GradientDrawable.RECTANGLE).setCornerRadius(radius);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.applyPressed().setColor(rippleColor);
        } else {
            builder.setRippleColor(rippleColor);
        }

        builder.applyDefault().setColor(color);
        return builder.build();
    }

    /**
     * A disabled button gets black at 12% alpha (alpha byte 30) instead of the theme color.
     */
    public static Drawable createRaisedButtonWithShadow() {
        int radius = resources.getDimensionPixelSize(R.dimen.raised_button_corner);
        int rippleColor = withAlpha(Color.WHITE, 0.5f);
        int shadowColor = withAlpha(Color.BLACK, 0.12f);
        BackgroundBuilder builder = new BackgroundBuilder(context);
        builder.setShape(GradientDrawable.RECTANGLE).setCornerRadius(radius);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.applyPressed().setColor(rippleColor);
        } else {
            builder.setRippleColor(rippleColor);
        }

        builder.applyDisabled().setColor(shadowColor);

        builder.applyDefault().setColor(theme.getThemeColor());
        return builder.build();
    }

    /**
     * The ColorDrawable mask only clips the ripple to the view's bounds; its theme color is never
     * drawn. Before Lollipop, pressed, focused and disabled all show the 26% theme color over a
     * transparent default.
     */
    public static Drawable createRippleBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorDrawable mask = new ColorDrawable(theme.getThemeColor());
            return new RippleDrawable(ColorStateList.valueOf(getThemeColorAlpha(0.26f)), null, mask);
        } else {
            int colorPressed = getDisabledColor();
            BackgroundBuilder builder = new BackgroundBuilder(context)
                    .useSolidColor()
                    .applyPressed().setColor(colorPressed)
                    .applyFocused().setColor(colorPressed)
                    .applyDisabled().setColor(colorPressed)
                    .applyDefault().setColor(getTransparentColor());
            return builder.build();
        }
    }

    /**
     * With neither content nor mask, the ripple is not clipped to this view and spreads over the
     * nearest parent background.
     */
    public static Drawable createRippleBackgroundNoColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new RippleDrawable(ColorStateList.valueOf(getThemeColorAlpha(0.26f)), null, null);
        } else {
            int colorPressed = getDisabledColor();
            BackgroundBuilder builder = new BackgroundBuilder(context)
                    .useSolidColor()
                    .applyPressed().setColor(colorPressed)
                    .applyFocused().setColor(colorPressed)
                    .applyDisabled().setColor(colorPressed)
                    .applyDefault().setColor(getTransparentColor());
            return builder.build();
        }
    }

    /**
     * Returns null below Lollipop, so callers must handle a null drawable on older versions.
     */
    public static Drawable createOptionalRipple() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new RippleDrawable(ColorStateList.valueOf(getThemeColorAlpha(0.26f)), null, null);
        }
        return null;
    }

    /**
     * Same bounded ripple as createRippleBackground but in half-white, for use on dark or colored
     * surfaces.
     */
    public static Drawable createRippleOrShapeDrawable() {
        int rippleColor = withAlpha(Color.WHITE, 0.5f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorDrawable mask = new ColorDrawable(theme.getThemeColor());
            return new RippleDrawable(ColorStateList.valueOf(rippleColor), null, mask);
        } else {
            BackgroundBuilder builder = new BackgroundBuilder(context)
                    .useSolidColor()
                    .applyPressed().setColor(rippleColor)
                    .applyFocused().setColor(rippleColor)
                    .applyDisabled().setColor(rippleColor)
                    .applyDefault().setColor(getTransparentColor());
            return builder.build();
        }
    }

    /**
     * A disabled switch uses black at 26% alpha; every other state uses the theme color.
     */
    public static ColorStateList getSwitchColorStateList() {

        int disableColor = withAlpha(Color.BLACK, 0.26f);
        int normalColor = theme.getThemeColor();

        int[][] states = {STATE_DISABLED, STATE_EMPTY};
        return new ColorStateList(states, new int[]{disableColor, normalColor});
    }

    /**
     * Same disabled color as getSwitchColorStateList, but every other state is white instead of
     * the theme color.
     */
    public static ColorStateList getWhiteSwitchColorStateList() {

        int disableColor = withAlpha(Color.BLACK, 0.26f);
        int[][] states = {STATE_DISABLED, STATE_EMPTY};
        return new ColorStateList(states, new int[]{disableColor, Color.WHITE});
    }

    /**
     * The shape is a rounded rectangle rather than an oval, so the result is round only while the
     * view is no larger than twice the radius on each side.
     */
    public static Drawable createCircleDrawable(int color) {
        int rippleColor = withAlpha(Color.WHITE, 0.5f);
        BackgroundBuilder builder = new BackgroundBuilder(context)
                .setShape(GradientDrawable.RECTANGLE)
                .setCornerRadius(1000); // a big number of corner radius means perfect circle

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.applyPressed().setColor(rippleColor);
        } else {
            builder.setRippleColor(rippleColor);
        }

        builder.applyDefault().setColor(color);
        return builder.build();
    }

    /**
     * strokeWidth is passed to the builder as given, so it must already be in pixels. The stroke
     * is set only on the default state, not on the pressed one used before Lollipop.
     */
    public static Drawable createCircleDrawableWithSize(int color, int strokeColor, int strokeWidth) {
        int rippleColor = withAlpha(Color.WHITE, 0.5f);
        BackgroundBuilder builder = new BackgroundBuilder(context)
                .setShape(GradientDrawable.RECTANGLE)
                .setCornerRadius(1000); // a big number of corner radius means perfect circle

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.applyPressed().setColor(rippleColor);
        } else {
            builder.setRippleColor(rippleColor);
        }

        builder.applyDefault().setColor(color).setStroke(strokeColor, strokeWidth);
        return builder.build();
    }

    /**
     * The fill is transparent in every state; only the selected state shows a 1dp theme-colored
     * border. The default state keeps a transparent border of the same width.
     */
    public static Drawable getWhiteBorderBackground() {
        int radius = resources.getDimensionPixelSize(R.dimen.raised_button_corner);
        int strokeWidth = DimenUtil.dpToPx(1f);
        int accentColor = getThemeColor();

        int rippleColor = getTransparentColor();

        BackgroundBuilder builder = new BackgroundBuilder(context);
        builder.setShape(GradientDrawable.RECTANGLE)
                .setCornerRadius(radius)
        .applySelected().setStroke(accentColor, strokeWidth).setColor(rippleColor)
        .applyDefault().setStroke(rippleColor, strokeWidth).setColor(rippleColor);
        return builder.build();
    }

    /**
     * An unselected tab uses the primary text color and any other tab the theme color, so the
     * first row must stay STATE_UNSELECTED.
     */
    public static ColorStateList getTabTextColorStateList() {
        int textColorPrimary = context.getResources().getColor(R.color.text_color_primary);
        int accentColor = getThemeColor();
        int[][] states = {STATE_UNSELECTED, STATE_EMPTY};
        ColorStateList csl = new ColorStateList(states, new int[]{textColorPrimary, accentColor});

        return csl;
    }


    /**
     * Takes its own context, unlike most methods here, but the disabled color and the half-white
     * ripple color passed by BackgroundUtil still need no theme. radius must already be in pixels.
     */
    public static Drawable createCardBackground(Context context, int radius, int bgColor, int rippleColor) {
        BackgroundBuilder builder = new BackgroundBuilder(context);
        builder.setShape(GradientDrawable.RECTANGLE).setCornerRadius(radius);
        if (! DeviceHelper.isLollipopOrLater()) {
            builder.applyPressed().setColor(rippleColor);
        } else {
            builder.setRippleColor(rippleColor);
        }

        builder.applyDisabled().setColor(ThemeHelper.withAlpha(Color.BLACK, 0.12f));
        builder.applyDefault().setColor(bgColor);
        return builder.build();
    }

    /**
     * Uses the stored context, so init must have run. The stroke is set on the pressed or ripple
     * configuration and again on the default one, so the border appears in both.
     */
    public static Drawable createStrokeBackground(int radius, int strokeWidth, int bgColor, int rippleColor, int strokeColor) {
        BackgroundBuilder builder = new BackgroundBuilder(context);
        builder.setShape(GradientDrawable.RECTANGLE).setCornerRadius(radius);
        if (! DeviceHelper.isLollipopOrLater()) {
            builder.applyPressed().setColor(rippleColor).setStroke(strokeColor, strokeWidth);
        } else {
            builder.setRippleColor(rippleColor).setColor(rippleColor).setStroke(strokeColor, strokeWidth);
        }

        builder.applyDefault().setColor(bgColor).setStroke(strokeColor, strokeWidth);
        return builder.build();
    }

}
