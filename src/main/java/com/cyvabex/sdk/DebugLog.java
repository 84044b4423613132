/*
 * Sends tagged info log lines to the native SDK logger.
 */
package com.cyvabex.sdk;

import com.cyvabex.cloud.lemon.MtcUtil;

public class DebugLog {
	
	public static boolean debugEnabled = false;
    
    public static void logInfo(String tag, String string) {
    	MtcUtil.Mtc_AnyLogInfoStr(tag, string);
    }

}
