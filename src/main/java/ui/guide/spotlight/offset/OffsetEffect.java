/*
 * Base for Spotlight.Positioner implementations. getPos runs the subclass's computePos and then
 * the applyExtra hook, both writing into the same Margins object, so applyExtra sees and can
 * change what computePos wrote.
 */
package ui.guide.spotlight.offset;

import android.graphics.RectF;

import ui.guide.spotlight.Spotlight;

public abstract class OffsetEffect implements Spotlight.Positioner {
    /**
     * Extra gap used by subclasses; it stays 0 with the no-argument constructor.
     */
    protected float offset;

    public OffsetEffect() {

    }

    public OffsetEffect(float offset) {
        this.offset = offset;
    }

    @Override
    public void getPos(float xCenter, float yCenter, RectF anchor, Spotlight.Margins callback) {
        computePos(xCenter, yCenter, anchor, callback);
        applyExtra(xCenter, yCenter, anchor, callback);
    }

    /* Hook for subclasses to adjust the computed position; does nothing by default. */
    public void applyExtra(float xCenter, float yCenter, RectF anchor, Spotlight.Margins callback) {

    }

    public abstract void computePos(float x, float y, RectF anchor, Spotlight.Margins callback);

}
