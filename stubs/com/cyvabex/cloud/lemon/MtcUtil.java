/*
 * Stands in for the cloud calling SDK (native in the original): its log, written to the Android
 * log and, once Mtc_CliCfgSetLogDir has named a directory, to mtc.log there; and the error the
 * last failed call left.
 */
package com.cyvabex.cloud.lemon;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MtcUtil {

    public static void Mtc_AnyLogInfoStr(String tag, String info) {
        Log.i(tag, info);
        String dir = MtcStore.logDir;
        if (dir != null) {
            try (FileWriter out = new FileWriter(new File(dir, "mtc.log"), true)) {
                out.write(System.currentTimeMillis() + " " + tag + ": " + info + "\n");
            } catch (IOException e) {
                Log.w("MtcUtil", e);
            }
        }
    }

    public static String Mtc_GetLastError() {
        return MtcStore.lastError;
    }
}
