/*
 * Base Spotlight.ShapePainter for shadows. apply first has the subclass inset the target's bounds
 * in place, then has it draw on the overlay, so drawShadow receives the adjusted bounds. The
 * Target keeps those changed bounds afterwards.
 */
package ui.guide.spotlight.shadow;

import android.graphics.Bitmap;
import android.graphics.RectF;

import ui.guide.spotlight.Spotlight;

public abstract class ShadowEffect implements Spotlight.ShapePainter {
    protected float insetX;
    protected float insetY;
    /**
     * The no-argument constructor leaves a blur of 15 and insets of 0.
     */
    protected float blurRadius = 15;

    public ShadowEffect() {

    }

    public ShadowEffect(float insetX, float insetY, float blurRadius) {
        this.insetX = insetX;
        this.insetY = insetY;
        this.blurRadius = blurRadius;
    }

    @Override
    public void apply(Bitmap overlay, Spotlight.Target callback) {
        inset(callback.bounds, insetX, insetY);
        drawShadow(overlay, callback);
    }

    protected abstract void inset(RectF bounds, float insetX, float insetY);

    protected abstract void drawShadow(Bitmap overlay, Spotlight.Target callback);

}
