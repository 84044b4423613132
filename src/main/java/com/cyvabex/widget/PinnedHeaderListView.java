package com.cyvabex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvabex.res.R;

/**
 * A ListView that keeps the header of the top section pinned above its rows. The adapter says
 * for each position whether the header shows, and fills it in.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        /**
         * 0: no pinned header, 1: header visible, 2: header pushed up by the next section.
         */
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    // Drawn over the rows without being a child; its text view is looked up by header_text.
    private final TextView header;
    private boolean headerVisible;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setId(R.id.header_text);
        // A TextView without layout params fails when its text changes.
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        header.setPadding(2 * padding, padding / 2, 2 * padding, padding / 2);
    }

    /**
     * Called from the adapter's onScroll with the first visible position. While the last row of
     * a section scrolls out, the header slides up with it and fades.
     */
    public void updateHeaderForPosition(int position) {
        PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) getAdapter();
        int state = adapter == null ? 0 : adapter.getPinnedHeaderState(position);
        headerVisible = state != 0;
        if (headerVisible) {
            adapter.configurePinnedHeader(header, position, 255);
            header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = header.getMeasuredHeight();
            int y = 0;
            View first = getChildAt(0);
            if (state == 2 && first != null && first.getBottom() < height) {
                y = first.getBottom() - height;
                adapter.configurePinnedHeader(header, position, 255 * (height + y) / height);
            }
            header.layout(0, y, getWidth(), y + height);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            canvas.save();
            canvas.translate(0, header.getTop());
            header.draw(canvas);
            canvas.restore();
        }
    }
}
