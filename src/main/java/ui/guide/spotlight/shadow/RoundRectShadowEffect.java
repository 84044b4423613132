/*
 * Paints a rounded-rectangle shadow onto the overlay bitmap at the target's bounds, after
 * ShadowEffect.apply has already shrunk those bounds by insetX and insetY.
 */
package ui.guide.spotlight.shadow;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import ui.guide.spotlight.Spotlight;

public class RoundRectShadowEffect extends ShadowEffect {
    /**
     * The corner radii are fixed at 6 and have no constructor or setter.
     */
    private float cornerRadiusX = 6;
    private float cornerRadiusY = 6;

    public RoundRectShadowEffect() {
        super();
    }

    public RoundRectShadowEffect(float insetX, float insetY, float blurRadius) {
        super(insetX, insetY, blurRadius);
    }

    @Override
    protected void drawShadow(Bitmap overlay, Spotlight.Target callback) {
        Canvas canvas = new Canvas(overlay);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setAntiAlias(true);
        // A radius of 0 or less draws a hard-edged shape with no mask filter. SOLID keeps the
        // interior opaque and blurs only outside the edge.
        if (blurRadius > 0) {
            paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID));

        }
        canvas.drawRoundRect(callback.bounds, cornerRadiusX, cornerRadiusY, paint);
    }


    @Override
    protected void inset(RectF bounds, float insetX, float insetY) {
        // Each edge moves inward by the given amount, and negative values grow the rectangle. For
        // example, bounds (0, 0, 100, 50) inset by (10, 5) become (10, 5, 90, 45).
        bounds.inset(insetX, insetY);
    }
}
