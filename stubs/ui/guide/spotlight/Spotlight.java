/*
 * Stand-in for the guide overlay library (ui.guide.spotlight.Spotlight, in the manner of the
 * HighLight library) that no registry serves; a small replacement. Once the activity's content is
 * laid out it calls the layout callback; the caller then adds views to highlight, each with a tip
 * layout placed by a Positioner and a shape cut out of the dim overlay by a ShapePainter.
 */
package ui.guide.spotlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import ui.guide.spotlight.callback.ViewAnchor;
import ui.guide.spotlight.layout.ViewRectUtils;
import ui.guide.spotlight.model.BoundsHolder;

public class Spotlight implements ViewAnchor, ViewTreeObserver.OnGlobalLayoutListener {
    /** Places a tip: the highlighted view's distances to the right and bottom of the overlay, its bounds, and the tip's margins to fill in. */
    public interface Positioner {
        void getPos(float rightMargin, float bottomMargin, RectF anchor, Margins margins);
    }

    /** Draws the highlighted shape into a bitmap; what it draws is cut out of the dim overlay. */
    public interface ShapePainter {
        void apply(Bitmap overlay, Target target);
    }

    /** A tip's margins in the overlay; a non-zero right or bottom margin anchors it to that side. */
    public static class Margins {
        public float top;
        public float left;
        public float right;
        public float bottom;
    }

    /** One highlighted view. */
    public static class Target {
        public int layoutId;
        public RectF bounds;
        public Margins margins;
        public ShapePainter painter;
    }

    private final Context context;
    private final ViewGroup anchor;
    private final List<Target> targets = new ArrayList<>();
    private BoundsHolder holder;
    private boolean autoRemove = true;
    private boolean intercept = true;
    private boolean next;
    private OnLayoutedListener layoutListener;
    private OnRemoveListener removeListener;

    public Spotlight(Context context) {
        this.context = context;
        anchor = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (layoutListener != null) {
            layoutListener.onLayouted();
        }
    }

    public Spotlight autoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    public Spotlight intercept(boolean intercept) {
        this.intercept = intercept;
        return this;
    }

    /** Shows the targets one at a time, moving on with next(). */
    public Spotlight enableNext() {
        next = true;
        return this;
    }

    public Spotlight setOnLayoutCallback(OnLayoutedListener listener) {
        layoutListener = listener;
        return this;
    }

    public Spotlight setOnRemoveCallback(OnRemoveListener listener) {
        removeListener = listener;
        return this;
    }

    public Spotlight addHighLight(View view, int decorLayoutId, Positioner positioner, ShapePainter painter) {
        Rect rect = ViewRectUtils.getRelativeRect(anchor, view);
        Target target = new Target();
        target.layoutId = decorLayoutId;
        target.bounds = new RectF(rect);
        target.margins = new Margins();
        target.painter = painter;
        positioner.getPos(anchor.getWidth() - rect.right, anchor.getHeight() - rect.bottom, target.bounds, target.margins);
        targets.add(target);
        return this;
    }

    public Spotlight show() {
        if (holder == null) {
            holder = new BoundsHolder(context, targets, next);
            holder.setClickable(intercept);
            holder.setOnClickListener(v -> {
                if (autoRemove) {
                    remove();
                }
            });
            anchor.addView(holder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return this;
    }

    public boolean isShowing() {
        return holder != null;
    }

    public boolean isNext() {
        return next;
    }

    /** Moves to the next target, or removes the overlay after the last one. */
    public Spotlight next() {
        if (holder != null && !holder.next()) {
            remove();
        }
        return this;
    }

    public Spotlight remove() {
        if (holder != null) {
            anchor.removeView(holder);
            holder = null;
            targets.clear();
            if (removeListener != null) {
                removeListener.onRemove();
            }
        }
        return this;
    }

    @Override
    public BoundsHolder getHolder() {
        return holder;
    }

    @Override
    public View getView() {
        return anchor;
    }
}
