/*
 * Wraps a message in a RuntimeException and posts it to Bugly as a caught exception.
 */
package com.cyvabex.crash;

import com.tencent.bugly.crashreport.CrashReport;

public class CrashReporter {
    public static void reportException(String log) {
        CrashReport.postCatchedException(new RuntimeException(log));
    }
}
