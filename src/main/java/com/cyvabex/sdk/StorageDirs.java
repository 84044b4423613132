/*
 * Picks the app's data and cache directories and remembers the data directory in a private shared
 * preference. A stored "external" or "data" marker is replaced by the matching absolute path, an
 * empty value selects a default, and any other stored value is treated as a path and used only if
 * its storage is mounted or its state is unknown. Both lookups prefer external storage and fall
 * back to internal storage when it is missing or has fewer than 100 free blocks.
 */
package com.cyvabex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;

import java.io.File;

public class StorageDirs {
	
	@SuppressLint("NewApi")
    public static String getDataDirectory(Context cx) {
		String dir = null;
        
        SharedPreferences pref = cx.getSharedPreferences("mtc_data_directory", Context.MODE_PRIVATE);
        String dataDirectory = pref.getString("mtc_data_directory_key", null);
        
        if ("external".equals(dataDirectory)) {
        	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        		dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        		pref.edit().putString("mtc_data_directory_key", dir).apply();
        	}
        	else {
        		// External was requested but is not mounted, so null is returned and the marker is
        		// kept for a later call.
        		return null;
        	}
        }
        else if ("data".equals(dataDirectory)) {
        	dir = cx.getFilesDir().getAbsolutePath();
        	pref.edit().putString("mtc_data_directory_key", dir).apply();
        }
        else if (TextUtils.isEmpty(dataDirectory)) {
        	
        	// Default to app external files.
        	
        	String state = Environment.getExternalStorageState();
            // Before API 11 isExternalStorageEmulated does not exist, so older devices count as
            // emulated.
            boolean isEmulated = (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
                    ? Environment.isExternalStorageEmulated()
                    : true);
            // External files are used only when mounted and either emulated or not removable.
            boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state))
                    && (isEmulated || !Environment.isExternalStorageRemovable());
            File dirFile = (externalStorageAvailable
                    ? cx.getExternalFilesDir(null)
                    : null);
            
            // Fewer than 100 free blocks sends the default to internal storage.
            if (dirFile != null && !hasFreeSpace(dirFile.getPath(), 100)) {
            	dirFile = null;
            }
            if (dirFile == null) {
            	dirFile = cx.getFilesDir();
            }
            
            if (dirFile != null) {
            	dir = dirFile.getAbsolutePath();
            	// The chosen path is stored, so later calls take the stored-path branch and only
            	// recheck its mount state.
            	pref.edit().putString("mtc_data_directory_key", dir).apply();
            }
        }
        else {
        	String state = EnvironmentCompat.getStorageState(new File(dataDirectory));
        	// If the stored path's storage is neither mounted nor unknown, null is returned.
        	if (state.equals(Environment.MEDIA_MOUNTED) || state.equals("unknown")) {
        		dir = dataDirectory;
        	}
        }
        
        return dir;
    }
	
	public static String getTempDirectory(Context cx) {
        return getDataDirectory(cx) + File.separator + "temp";
	}
	
    public static String getCacheDirectory(Context cx) {
    	File dirFile = null;
        try {
        	dirFile = cx.getExternalCacheDir();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        // A missing external cache or one with fewer than 100 free blocks falls back to the
        // internal cache.
        if (dirFile == null || !hasFreeSpace(dirFile.getPath(), 100)) {
            return cx.getCacheDir().getAbsolutePath();
        }
        
        String dir = dirFile.getAbsolutePath();
        String state = EnvironmentCompat.getStorageState(dirFile);
        // The internal cache is also used when the external cache's storage is neither mounted nor
        // unknown.
        if (!state.equals(Environment.MEDIA_MOUNTED) && !state.equals("unknown")) {
        	dir = cx.getCacheDir().getAbsolutePath();
        }
        
        return dir;
    }
    
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
	private static boolean hasFreeSpace(String dir, int blocks) {
    	boolean hasFree = false;
    	try {
    		StatFs statFs = new StatFs(dir);
        	// getAvailableBlocksLong exists from API 18, so older devices use the int version.
        	if (Build.VERSION.SDK_INT >= 18) {
        		hasFree = statFs.getAvailableBlocksLong() >= blocks;
        	}
        	else {
        		hasFree = statFs.getAvailableBlocks() >= blocks;
        	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return hasFree;
    }

}
