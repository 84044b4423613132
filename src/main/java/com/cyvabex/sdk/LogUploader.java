/*
 * Uploads logs by building a JSON request with an archive name, the device id, a memo and one
 * directory path, and passing it with an archive type to MtcAcv.Mtc_AcvCommitJ. commitLog and
 * commitMemo use the SDK log directory, while commitWithCountry uses a country folder under the
 * app directory. queueMemo sends any nonzero type straight through, but batches type 0 memos on a
 * main-looper handler. The pending memo and the handler are static state guarded by the class
 * lock.
 */
package com.cyvabex.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cyvabex.appstate.AppUtils;
import com.cyvabex.cloud.lemon.Mtc;
import com.cyvabex.cloud.lemon.MtcAcv;
import com.cyvabex.cloud.lemon.MtcDiagConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogUploader implements MtcDiagConstants {
	
	private static String logDirectory = null;
	
	private static Handler commitHandler = null;
	private static String pendingMemo = null;

	// Type 0 memos are collected and committed together after 3 seconds without a new one.
	public static synchronized int queueMemo(int acvType, String memo) {
		if (acvType != 0) {
			return commitLog(acvType, memo);
		}
		if (commitHandler == null) {
			// The handler is created lazily on the main looper, so commits run on the main thread
			// whichever thread queued the memo.
			commitHandler = new Handler(Looper.getMainLooper()) {
				
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						// The lock is needed because queueMemo may append to pendingMemo from
						// another thread while this commit runs.
						synchronized (LogUploader.class) {
							commitLog(0, pendingMemo);
							pendingMemo = null;
						}
					}
				}
			};
		}
		if (pendingMemo != null) {
			// Memos are joined with no separator, so "a" then "b" are committed as "ab".
			pendingMemo += memo;
		}
		else {
			pendingMemo = memo;
		}
		// Removing the pending message restarts the wait: memos queued 2 seconds apart are
		// committed once, 3 seconds after the second.
		commitHandler.removeMessages(1);
		commitHandler.sendEmptyMessageDelayed(1, 3000);
		return Mtc.ZOK;
	}
    
	public static int commitWithCountry(int acvType, String memo) {
		String archiveName = archiveName(acvType != 0, true, "");
		String path = ensureLogDirectory("country");
		
		return commitArchive(acvType, memo, archiveName, path);
	}
	
	public static int commitLog(int acvType, String memo) {
		String archiveName = archiveName(acvType != 0, false, "");
		String path = MtcDelegate.getLogDir();
		
		return commitArchive(acvType, memo, archiveName, path);
	}
	
	public static int commitArchive(int acvType, String memo, String archiveName, String path) {
	    // ZFAILED comes back only when building the JSON throws; otherwise the native commit
	    // result is returned.
	    JSONObject json = new JSONObject();
	    try {
	        json.put("ArchiveName", archiveName);
			json.put("DeviceId", MtcDelegate.getDeviceId());
			json.put("Memo", memo);
			JSONArray paths = new JSONArray();
			paths.put(path);
    		json.put("Paths", paths);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return Mtc.ZFAILED;
	    }
	    return MtcAcv.Mtc_AcvCommitJ(acvType, json.toString());
	}

	/**
	 * A diagnostics request from the server uploads the log directory, with the request as memo.
	 * The commit result goes back to the SDK.
	 */
	public static int onDiagRequestReceived(String name, int cookie, String info) {
		return commitLog(0, info);
	}

	public static int commitMemo(String memo, int type, String action) {
		return commitArchive(type, memo, archiveName(type != 0, false, action), MtcDelegate.getLogDir());
    }
	
	public static String archiveName(boolean isSnapshot, boolean isCountrySnapshot, String archiveSuffix) {
		String appId = MtcDelegate.appId;
		String version = AppUtils.getVersionName(MtcDelegate.appContext);
		String date = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date());
		// The country flag is checked first, so it wins when both flags are set.
		if (isCountrySnapshot)
		{
    		return appId + "_" + version + "_" + date + "_a_manual__country__.tgz";
    	}
    	else if (isSnapshot)
    	{
    		return appId + "_" + version + "_" + date + "_a_manual.tgz";
    	}
    	else
    	{
    		// With suffix "diag" the name ends in "_<yyyyMMdd_HHmm>__diag___a.tgz"; an empty
    		// suffix leaves only "_a.tgz" after the time stamp.
    		return appId + "_" + version + "_" + date + (TextUtils.isEmpty(archiveSuffix) ? "" : String.format("__%s__", archiveSuffix)) + "_a.tgz";
    	}
	}

	private static String ensureLogDirectory(String dirname) {
		// The path is built on the first call and kept, so a different dirname on a later call
		// does not change it.
		if (logDirectory == null) {
            logDirectory = MtcDelegate.getAppDir() + File.separator + dirname;
        }
        File logDir = new File(logDirectory);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return logDirectory;
    }

}
