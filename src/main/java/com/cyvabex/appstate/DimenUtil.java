package com.cyvabex.appstate;

import android.content.res.Resources;

public class DimenUtil {

    /**
     * Rounded to whole pixels at the display's density: 8 dp at density 2.0 is 16 px.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
