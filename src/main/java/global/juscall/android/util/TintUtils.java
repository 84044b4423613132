/*
 * Returns a tinted wrapper of a drawable. Mutating it first keeps the tint from spreading to other
 * drawables that share the same constant state.
 */
package global.juscall.android.util;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class TintUtils {

    public static Drawable tintDrawable(Drawable drawable, int tint) {
        Drawable tintedDrawable = DrawableCompat.wrap(drawable);
        tintedDrawable.mutate();
        DrawableCompat.setTint(tintedDrawable, tint);
        return tintedDrawable;
    }

}
