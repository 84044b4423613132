/* Stand-in for Tencent Bugly (com.tencent.bugly.Bugly); not the real library: it only logs that it started. */
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {
    public static void init(Context context, String appId, boolean isDebug, BuglyStrategy strategy) {
        Log.i("Bugly", "init " + appId + " (" + strategy + ")");
    }
}
