/*
 * Draws a circular avatar in three layers: an optional filled circle, then either a bitmap clipped
 * to a circle or a single character, then an optional ring border. Attributes give the starting
 * colors and sizes, and each setter stores its value and calls refreshPaints, which copies the
 * fields into the paints, rebuilds the bitmap shader and asks for a redraw. onLayout takes the
 * largest centered square inside the padding as the outer rect and insets it by the border to get
 * the inner rect. The shader matrix centers the bitmap in that inner rect at its natural size.
 */
package global.juscall.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvabex.resources.R;

public class CircleAvatarView extends ImageView {
    /**
     * outerRect bounds the border ring; innerRect, inset by the border, bounds the fill and the
     * bitmap.
     */
    private RectF innerRect, outerRect;

    private Paint avatarPaint;
    private Paint borderPaint;
    private Paint fillPaint;

    private Paint textPaint;

    private int borderColor;
    private int fillColor;
    private int borderWidth;


    private int characterColor;
    private int characterSize;

    private float outerRadius;
    private float innerRadius;
    private BitmapShader avatarShader;
    private Bitmap avatarBitmap;
    private String nameCharacter;

    public CircleAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleAvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleAvatarView, defStyle, 0);

        borderWidth = a.getDimensionPixelSize(R.styleable.CircleAvatarView_cav_border_width, 0);
        borderColor = a.getColor(R.styleable.CircleAvatarView_cav_border_color, Color.BLACK);
        fillColor = a.getColor(R.styleable.CircleAvatarView_cav_fill_color, Color.TRANSPARENT);

        // The fallback is 96 raw pixels, not dp, because it is passed straight to
        // getDimensionPixelSize as its default.
        int defaultCharacterSize = 96;
        characterSize = a.getDimensionPixelSize(R.styleable.CircleAvatarView_cav_character_size, defaultCharacterSize);
        characterColor = a.getColor(R.styleable.CircleAvatarView_cav_character_color, Color.WHITE);

        a.recycle();

        // init runs after the attributes are read, because refreshPaints copies those values into
        // the new paints.
        init();
    }

    public void setName(final String name) {
        String characterName = AvatarTextUtil.getAvatarCharacter(name);
        // A name that yields no character leaves the previous character in place rather than
        // clearing it.
        if (!TextUtils.isEmpty(characterName)) {
            setNameCharacter(characterName);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The geometry is recomputed only when the bounds have changed.
        if (changed) {
            outerRect.set(computeDrawRect());
            // For example, on a 100 px square with a border width of 4, the outer radius is (100 -
            // 4) / 2 = 48; the stroke is centered on that circle, so it spans 46 to 50 and stays
            // inside the rect.
            outerRadius = Math.min((outerRect.height() - borderWidth) / 2, (outerRect.width() - borderWidth) / 2);

            innerRect.set(outerRect);
            if (borderWidth > 0) {
                // The inset is one pixel less than the border, so the content slightly overlaps
                // the ring and no gap shows; a 100 px rect with a border of 4 gives a 94 px inner
                // square.
                innerRect.inset(borderWidth - 1.0F, borderWidth - 1.0F);
            }
            innerRadius = Math.min(innerRect.height() / 2, innerRect.height() / 2);

            updateShaderMatrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the fill circle
        if (fillColor != Color.TRANSPARENT) {
            canvas.drawCircle(innerRect.centerX(), innerRect.centerY(), innerRadius, fillPaint);
        }

        // Draw the contact
        if (avatarBitmap != null) {
            // A bitmap, when set, takes priority over the character.
            canvas.drawCircle(innerRect.centerX(), innerRect.centerY(), innerRadius, avatarPaint);
        } else if (!TextUtils.isEmpty(nameCharacter)) {
            // x is the canvas middle because textPaint aligns text to the center; y moves the
            // baseline by minus half of (descent + ascent), which puts the glyphs in the vertical
            // center.
            canvas.drawText(nameCharacter, canvas.getWidth() / 2, (canvas.getHeight() / 2) - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }

        // Draw border
        if (borderWidth > 0) {
            canvas.drawCircle(outerRect.centerX(), outerRect.centerY(), outerRadius, borderPaint);
        }
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        // The rects and radii depend on the border width, so they are computed again at once.
        onLayout(true, getLeft(), getTop(), getRight(), getBottom());
        refreshPaints();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        refreshPaints();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        refreshPaints();
    }

    private void setNameCharacter(String nameCharacter) {
        validateCharacter(nameCharacter);
        // The value is validated before it is stored, so a string longer than one character throws
        // and the old value stays.
        this.nameCharacter = nameCharacter;
        refreshPaints();
    }

    public void setCharacterSize(int characterSize) {
        this.characterSize = characterSize;
        refreshPaints();
    }

    public void setCharacterColor(int characterColor) {
        this.characterColor = characterColor;
        refreshPaints();
    }

    public void setAvatarBitmap(Bitmap bitmap) {
        this.avatarBitmap = bitmap;

        refreshPaints();
    }

    private void init() {
        innerRect = new RectF();
        outerRect = new RectF();

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        avatarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        refreshPaints();
    }

    private void refreshPaints() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(characterSize);
        textPaint.setColor(characterColor);

        if (avatarBitmap != null) {
            // CLAMP repeats the bitmap's edge pixels wherever the circle is larger than the
            // bitmap.
            avatarShader = new BitmapShader(avatarBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            avatarPaint.setShader(avatarShader);

            updateShaderMatrix();
        }

        // postInvalidate schedules the redraw and can be called from threads other than the UI
        // thread.
        postInvalidate();
    }

    private RectF computeDrawRect() {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // For example, a 120x80 content area gives an 80 px square placed 20 px in from the left
        // padding.
        int diameter = Math.min(contentWidth, contentHeight);
        float offsetLeft = getPaddingLeft() + (contentWidth - diameter) / 2F;
        float offsetTop = getPaddingTop() + (contentHeight - diameter) / 2F;
        return new RectF(offsetLeft, offsetTop, offsetLeft + diameter, offsetTop + diameter);
    }

    private void validateCharacter(String character) {
        // Null and empty strings pass; only lengths other than one throw.
        if (!TextUtils.isEmpty(character) && character.length() != 1) {
            throw new RuntimeException("CircleAvatarView only support single character text.");
        }
    }

    private void updateShaderMatrix() {

        if (avatarBitmap == null) {
            return;
        }

        int bitmapWidth = avatarBitmap.getWidth();
        int bitmapHeight = avatarBitmap.getHeight();

        Matrix shaderMatrix = new Matrix();
        shaderMatrix.set(null);

        // The bitmap is not scaled, so these offsets center it; a 94 px inner rect and a 60 px
        // bitmap give an offset of 17, and a bitmap larger than the rect gets a negative offset
        // and is clipped by the circle.
        float offsetX = (innerRect.width() - bitmapWidth * 1.0F) * 0.5F;
        float offsetY = (innerRect.height() - bitmapHeight * 1.0F) * 0.5F;

        shaderMatrix.setScale(1.0F, 1.0F);
        shaderMatrix.postTranslate((int) (offsetX + 0.5F) + innerRect.left, (int) (offsetY + 0.5F) + innerRect.top);

        avatarShader.setLocalMatrix(shaderMatrix);
    }

}
