/* Stand-in for Tencent Bugly's upgrade module (com.tencent.bugly.beta.Beta); not the real library: no upgrade is ever found. */
package com.tencent.bugly.beta;

import android.util.Log;

public class Beta {
    public static void checkUpgrade(boolean isManual, boolean isSilence) {
        Log.i("Beta", "checkUpgrade: no upgrade");
    }
}
