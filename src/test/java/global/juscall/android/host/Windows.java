/*
 * Reads the root views held by the window manager, through reflection on the hidden
 * WindowManagerGlobal singleton, and keeps those that are visible, attached and laid out. Callers
 * rely on the bottom-first order and read the last entry as the topmost window.
 */
package global.juscall.android.host;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/** The host's windows, bottom first: activities, dialogs and popups, as the window manager holds them. */
public final class Windows {

    private Windows() {
    }

    public static List<View> visibleRoots() {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Windows.class.getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance");
        List<View> roots = ReflectionHelpers.callInstanceMethod(global, "getWindowViews");
        List<View> visible = new ArrayList<>();
        for (View root : roots) {
            // A zero width marks a root that has not been laid out yet, so it is left out.
            if (root.getVisibility() == View.VISIBLE && root.isAttachedToWindow() && root.getWidth() > 0) {
                visible.add(root);
            }
        }
        return visible;
    }
}
