package global.juscall.android.host;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

/** What a person sees and taps: views found by their text in the windows on screen, top first. */
public final class Views {

    private Views() {
    }

    /** The shown view with this text in the topmost window that has one, or null. */
    public static View find(String text) {
        List<View> roots = Windows.visibleRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text shown in the topmost window that has it. */
    public static void click(String text) {
        View view = find(text);
        assertNotNull("no \"" + text + "\" on screen", view);
        click(view);
    }

    /** Taps the view: the row of a list it sits in, else the nearest clickable view holding it. */
    public static void click(View view) {
        View target = view;
        while (target.getParent() instanceof View) {
            View parent = (View) target.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = parent;
        }
        target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    public static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
