/*
 * Stand-in for the guide overlay library (ui.guide.spotlight.model.BoundsHolder) that no registry
 * serves; a small replacement: the overlay view that dims the screen, cuts out the highlighted shapes
 * and holds the tips.
 */
package ui.guide.spotlight.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import ui.guide.spotlight.Spotlight;

public class BoundsHolder extends FrameLayout {
    private static final int MASK_COLOR = 0xCC000000;

    private final List<Spotlight.Target> targets;
    private final boolean oneByOne;
    private final Paint cutPaint = new Paint();
    private int position;
    private Bitmap shapes;

    public BoundsHolder(Context context, List<Spotlight.Target> targets, boolean oneByOne) {
        super(context);
        this.targets = targets;
        this.oneByOne = oneByOne;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        for (int i = 0; i < targets.size() && (i == 0 || !oneByOne); i++) {
            addTip(targets.get(i));
        }
    }

    /** Shows the next target alone; false when there is none. */
    public boolean next() {
        if (position + 1 >= targets.size()) {
            return false;
        }
        position++;
        removeAllViews();
        addTip(targets.get(position));
        shapes = null;
        invalidate();
        return true;
    }

    private void addTip(Spotlight.Target target) {
        View tip = LayoutInflater.from(getContext()).inflate(target.layoutId, this, false);
        LayoutParams lp = (LayoutParams) tip.getLayoutParams();
        Spotlight.Margins margins = target.margins;
        lp.setMargins((int) margins.left, (int) margins.top, (int) margins.right, (int) margins.bottom);
        lp.gravity = (lp.rightMargin != 0 ? Gravity.RIGHT : Gravity.LEFT) | (lp.bottomMargin != 0 ? Gravity.BOTTOM : Gravity.TOP);
        addView(tip, lp);
    }

    /** Lays each tip out from its margins, then moves it off its target where it would cover it. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            keepClear(getChildAt(i), targets.get(oneByOne ? position : i).bounds);
        }
    }

    /**
     * A tip that starts beside its target keeps to that side, its text wrapped to the room there,
     * while that room is at least half the tip's width; otherwise it moves above or below the
     * target, to the side it starts on.
     */
    private void keepClear(View tip, RectF target) {
        RectF rect = new RectF(tip.getLeft(), tip.getTop(), tip.getRight(), tip.getBottom());
        if (!RectF.intersects(rect, target)) {
            return;
        }
        float x = rect.left;
        float y = rect.top;
        float room = 0;
        if (rect.left < target.left) {
            room = target.left - rect.left;
        } else if (rect.right > target.right) {
            room = rect.right - target.right;
        }
        int width = (int) rect.width();
        if (room * 2 >= rect.width()) {
            x = rect.left < target.left ? rect.left : target.right;
            width = (int) room;
        } else if (rect.top < target.top) {
            y = target.top - rect.height();
        } else {
            y = target.bottom;
        }
        tip.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        y = Math.max(0, Math.min(y, getHeight() - tip.getMeasuredHeight()));
        tip.layout((int) x, (int) y, (int) x + tip.getMeasuredWidth(), (int) y + tip.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (shapes == null) {
            shapes = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            for (int i = oneByOne ? position : 0; i < (oneByOne ? position + 1 : targets.size()); i++) {
                targets.get(i).painter.apply(shapes, targets.get(i));
            }
        }
        canvas.drawColor(MASK_COLOR);
        canvas.drawBitmap(shapes, 0, 0, cutPaint);
    }
}
