/*
 * Holds one tab's icon, title and mode, and builds the tab's view once, on first request.
 * createView makes a vertical layout with the icon above the title, while createGetFreeView
 * inflates the layout_tab_get_free layout instead. Both fill the same rootLayout, so whichever is
 * called first decides the view, and later calls to either method return it. titleView is set only
 * while the view is built, so setTitleColor does nothing before then.
 */
package global.juscall.android.main;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvabex.res.R;

public class TabItemView {
    private int iconRes;
    private int titleRes;
    private TextView titleView;
    private LinearLayout rootLayout;
    private boolean enabled;
    /**
     * A mode of 1 marks a tab that is not plain; any other value is plain.
     */
    private int mode;

    public TabItemView(int mode, int iconRes, int titleRes) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        // Starts enabled, and nothing in this class changes it.
        this.enabled = true;
        this.mode = mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTitleColor(int color) {
        if (titleView != null)
            titleView.setTextColor(color);
    }

    public boolean isPlainTab() {
        return (mode != 1);
    }

    View createView(Context context) {
        // Once built, the cached view is returned and the context passed to later calls is
        // ignored.
        if (rootLayout != null) {
            return rootLayout;
        }
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(iconRes);
        // Lets the icon and title follow the layout's pressed and selected states, so state-based
        // drawables and colours change with the tab.
        iconView.setDuplicateParentStateEnabled(true);
        rootLayout.addView(iconView);

        titleView = new TextView(context);
        titleView.setText(titleRes);
        titleView.setMaxLines(1);
        titleView.setTextSize(10.0F);
        // The default title colour is black with alpha 0x61, about 38% opacity, until
        // setTitleColor replaces it.
        titleView.setTextColor(Color.parseColor("#61000000"));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        titleView.setLayoutParams(lp);
        titleView.setDuplicateParentStateEnabled(true);
        rootLayout.addView(titleView);
        return rootLayout;
    }

    View createGetFreeView(Context context) {
        if (rootLayout != null) {
            return rootLayout;
        }
        rootLayout = new LinearLayout(context);
        rootLayout.setGravity(Gravity.CENTER);
        View view = ViewGroup.inflate(context, R.layout.layout_tab_get_free, null);
        // titleView points into the inflated layout, so setTitleColor recolours that layout's text
        // view with the id text.
        titleView = (TextView) view.findViewById(R.id.text);
        rootLayout.addView(view);
        return rootLayout;
    }
}
