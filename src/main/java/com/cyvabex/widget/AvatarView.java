/*
 * Circular contact avatar: a background circle colored by a hash of the name, with one of four
 * child views shown on top. Each setter stores its value and calls refresh, which hides every
 * child and then shows exactly one by priority: driving badge, missed badge, name initial or
 * default icon. Thumb mode swaps in a stroked background and a thumb icon and suppresses both
 * badges. Colors come from a resource array cached statically and shared by all instances.
 */
package com.cyvabex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.app.JApplication;
import com.cyvabex.res.R;
import com.cyvabex.theme.ThemeHelper;
import com.cyvabex.util.text.Tokenizer;

import java.util.ArrayList;

public class AvatarView extends FrameLayout {

    private TextView initialsView;
    private ImageView defaultIcon;
    private ImageView missedIcon;
    private ImageView drivingIcon;

    private String name;
    private boolean driving;
    private boolean missed;

    private boolean thumb = false;

    /**
     * Loaded on the first pickAvatarColor call and kept for the life of the process.
     */
    private static int[] avatarColors;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void setName(String name) {
        this.name = name;
        refresh();
    }

    public void setDriving(boolean state) {
        driving = state;
        refresh();
    }

    public void setMissed(boolean state) {
        missed = state;
        refresh();
    }

    public void setIsThumb(boolean thumb) {
        this.thumb = thumb;
        refresh();
    }

    public void setTextSize(float size) {
        // Does not call refresh; it only changes the size of the initial's text.
        initialsView.setTextSize(size);
    }

    private void initViews(Context context) {
        // Inflates the children into this frame; the badge circles are built once here and not
        // rebuilt on refresh. No refresh runs at construction, so child visibility follows the
        // layout until a setter is called.
        LayoutInflater.from(context).inflate(R.layout.avatar_item, this);
        initialsView = (TextView) findViewById(R.id.tv_avatar);
        missedIcon = (ImageView) findViewById(R.id.iv_missed);
        drivingIcon = (ImageView) findViewById(R.id.iv_driving_mode);
        defaultIcon = (ImageView) findViewById(R.id.iv_default_avatar);

        // Reads colors through the application's resources rather than through the view's Context.
        Resources res = JApplication.instance.getResources();
        int primaryColor = res.getColor(R.color.theme_default_primary);
        int strokeWidth = res.getDimensionPixelSize(R.dimen.avatar_driving_mode_stroke_width);
        int strokeColor = res.getColor(R.color.avatar_driving_mode_stroke_color);
        Drawable drawable = ThemeHelper.createCircleDrawableWithSize(primaryColor, strokeColor, strokeWidth);
        drivingIcon.setBackgroundDrawable(drawable);

        int color = res.getColor(R.color.avatar_missed_background_color);
        drawable = ThemeHelper.createCircleDrawable(color);
        missedIcon.setBackgroundDrawable(drawable);
    }

    private void refresh() {
        if (thumb) {
            setBackgroundDrawable(createThumbDrawable(getResources(), name));
            defaultIcon.setImageResource(R.drawable.ic_avatar_thumb);
        } else {
            setBackgroundDrawable(createAvatarDrawable(getResources(), name));
            defaultIcon.setImageResource(R.drawable.ic_avatar);
        }

        // Everything is hidden first so that a state change, such as driving turned off, cannot
        // leave an earlier view showing.
        initialsView.setVisibility(View.INVISIBLE);
        defaultIcon.setVisibility(View.INVISIBLE);
        drivingIcon.setVisibility(View.INVISIBLE);
        missedIcon.setVisibility(View.INVISIBLE);

        // Driving wins over missed; in thumb mode neither badge is shown, and the initial or
        // default icon is used instead.
        if (driving && !thumb) {
            drivingIcon.setVisibility(View.VISIBLE);
        } else if (missed && !thumb) {
            missedIcon.setVisibility(View.VISIBLE);
        } else {
            String initials = getInitials();
            if (!TextUtils.isEmpty(initials)) {
                initialsView.setText(initials);
                initialsView.setVisibility(View.VISIBLE);
            } else {
                defaultIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    private String getInitials() {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String initials;
        ArrayList<Tokenizer.Token> tokens = Tokenizer.getInstance().tokenize(name);
        // If the tokenizer's first token has type 2, the last character is used. Otherwise the
        // first character is used when it is a cased letter. A name starting with a digit or
        // symbol yields "", and refresh falls back to the default icon.
        if (null != tokens && tokens.size() > 0 && tokens.get(0).type == 2) {
            initials = name.substring(name.length() - 1);
        } else if (Character.isUpperCase(name.charAt(0))
                || Character.isLowerCase(name.charAt(0))) {
            initials = name.substring(0, 1);
        } else {
            initials = "";
        }

        return initials;
    }

    private Drawable createAvatarDrawable(Resources res, String name) {
        int color = pickAvatarColor(res, name);
        return ThemeHelper.createCircleDrawable(color);
    }

    private Drawable createThumbDrawable(Resources res, String name) {
        int strokeWidth = res.getDimensionPixelSize(R.dimen.avatar_thumb_stroke_width);
        int strokeColor = res.getColor(R.color.avatar_thumb_stroke_color);
        return ThemeHelper.createCircleDrawableWithSize(pickAvatarColor(res, name), strokeColor, strokeWidth);
    }

    /**
     * The hash is the plain sum of the name's chars, so names with the same letters in any order
     * share a color. Example: "Ab" sums 65 + 98 = 163; with 8 colors the index is 163 % 8 = 3. A
     * null or empty name sums to 0 and takes the first color.
     */
    public static int pickAvatarColor(Resources res, String name) {
        if (null == avatarColors) {
            avatarColors = res.getIntArray(R.array.avatar_colors);
        }

        int hash = 0;
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0; i < name.length(); ++i) {
                hash += name.charAt(i);
            }
        }

        int idx = hash % avatarColors.length;
        return avatarColors[idx];
    }
}
