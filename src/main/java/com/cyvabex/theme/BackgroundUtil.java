/*
 * Applies rounded backgrounds to a view by converting dp sizes to pixels and passing them to
 * ThemeHelper, which builds the state-aware drawable that ViewCompat sets on the view. The stroke
 * variant reads the theme color, so ThemeHelper.init must have run first.
 */
package com.cyvabex.theme;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.cyvabex.appstate.DimenUtil;

public class BackgroundUtil {
    public static void applyThemeBackground(View view, int normalColor) {
        // 100dp is used as the corner radius, so on most views it is larger than half the height
        // and the ends come out fully round.
        int radius = DimenUtil.dpToPx(100.0F);
        Drawable bgDrawable = ThemeHelper.createCardBackground(view.getContext(), radius, normalColor, ThemeHelper.getHalfWhite());
        ViewCompat.setBackground(view, bgDrawable);
    }

    public static void applyThemeBackgroundRadius(View view, int normalColor, int radiusDp) {
        int radius = DimenUtil.dpToPx(radiusDp);
        Drawable bgDrawable = ThemeHelper.createCardBackground(view.getContext(), radius, normalColor, ThemeHelper.getHalfWhite());
        ViewCompat.setBackground(view, bgDrawable);
    }

    /**
     * Unlike the other two methods, the fill is always white and strokeColor is given at its full
     * alpha; the press highlight is the theme color at 26% alpha.
     */
    public static void applyThemeBackgroundAlpha(View view, int strokeColor, float strokeWidthDp) {
        int radius = DimenUtil.dpToPx(100.0F);
        int strokeWidth = DimenUtil.dpToPx(strokeWidthDp);
        int radialColor = Color.WHITE;
        Drawable bgDrawable = ThemeHelper.createStrokeBackground(radius, strokeWidth, radialColor, ThemeHelper.getThemeColorAlpha(0.26f), strokeColor);
        ViewCompat.setBackground(view, bgDrawable);
    }
}
