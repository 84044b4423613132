/*
 * Places content to the right of the anchor by offset and aligns its top with the anchor's top.
 */
package ui.guide.spotlight.offset;

import android.graphics.RectF;

import ui.guide.spotlight.Spotlight;

public class RightOffsetEffect extends OffsetEffect {

    public RightOffsetEffect() {
        super();
    }

    public RightOffsetEffect(float offset) {
        super(offset);
    }

    @Override
    public void computePos(float x, float y, RectF anchor, Spotlight.Margins callback) {
        // Example: x 100, anchor width 40 and offset 8 give a left of 148.
        callback.left = x + anchor.width() + offset;
        callback.top = anchor.top;
    }
}
