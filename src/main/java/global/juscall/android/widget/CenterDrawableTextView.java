/*
 * Draws a text view's single compound drawable and its text as one centered group, instead of
 * pinning the drawable to an edge. Before each draw it takes the first drawable in left, top,
 * right, bottom order and sets gravity to pack the content against that side. It then translates
 * the canvas by half of the space left over, so the packed group lands in the middle.
 */
package global.juscall.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

public class CenterDrawableTextView extends AppCompatTextView {
    public CenterDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The canvas is shifted before super.onDraw, so the text and drawable are drawn at the offset
     * position.
     */
    protected void onDraw(Canvas canvas) {
        centerCompoundDrawables(canvas);
        super.onDraw(canvas);
    }

    // Shifts the canvas so that the drawable and the text are centered together
    private void offsetForCompoundDrawable(Canvas canvas, Drawable dr, int gravity) {
        final int padding = getCompoundDrawablePadding();

        // 1 shifts toward the end/bottom, -1 toward the start/top
        int direction = -1;

        // START and TOP shift forward and END and BOTTOM shift back, because gravity packs the
        // content against the side the drawable is on.
        switch (gravity) {
            case Gravity.START:
                direction = 1;
                // fall through
            case Gravity.END:
                String text = getText().toString();
                // For example, with a view width of 300, text of 100, a drawable of 24, a drawable
                // padding of 8 and side paddings of 16 each, the group is 164 wide, so START
                // shifts right by (300 - 164) / 2 = 68.
                float width = getPaint().measureText(text) + dr.getIntrinsicWidth() + padding + getPaddingLeft() + getPaddingRight();
                canvas.translate(direction*(getWidth() - width)/2f, 0);
                break;
            case Gravity.TOP:
                direction = 1;
                // fall through
            case Gravity.BOTTOM:
                Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
                // The line count estimates wrapping as the full text width divided by the usable
                // width, rounded up; for example, 250 px of text in 100 px makes 3 lines.
                int lineNumbers = (int) Math.ceil(getPaint().measureText(getText().toString())/(getWidth() - getPaddingLeft() - getPaddingRight()));
                float height = (fontMetrics.descent - fontMetrics.ascent)*lineNumbers + dr.getIntrinsicHeight() + padding + getPaddingTop() + getPaddingBottom();
                canvas.translate(0, direction*(getHeight() - height)/2f);
                break;
            default:
                return;
        }
    }

    private void centerCompoundDrawables(Canvas canvas) {
        Drawable[] dr = getCompoundDrawables();

        // center the drawable vertically or horizontally
        if (dr[0] != null) {
            setGravity(android.view.Gravity.START | Gravity.CENTER_VERTICAL);
            offsetForCompoundDrawable(canvas, dr[0], android.view.Gravity.START);
        } else if (dr[1] != null) {
            setGravity(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL);
            offsetForCompoundDrawable(canvas, dr[1], android.view.Gravity.TOP);
        } else if (dr[2] != null) {
            setGravity(android.view.Gravity.END | Gravity.CENTER_VERTICAL);
            offsetForCompoundDrawable(canvas, dr[2], android.view.Gravity.END);
        } else if (dr[3] != null) {
            setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
            offsetForCompoundDrawable(canvas, dr[3], android.view.Gravity.BOTTOM);
        }
    }
}
