/*
 * Turns stored call-log fields into display text. getStatusText picks a label from the log's state
 * and failure reason, or falls back to a rounded-up duration that formatDuration renders as
 * minutes and seconds from string resources. The remaining helpers render timestamps in the
 * default locale. Resources come from the application-wide context held by JApplication.
 */
package com.cyvabex.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Time;

import com.cyvabex.app.JApplication;
import com.cyvabex.database.CallLog;
import com.cyvabex.resources.R;
import com.cyvabex.sdk.MtcDelegate;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallLogFormatter {
	
	public static String getLogDisplayName(Realm realm, CallLog callLog) {
		return callLog.getName();
	}

	/**
	 * Idle logs give an empty string. Otherwise state 3 reads as missed, and state 2 as a failure
	 * labelled by the reason CallLogManager stored, with unlisted reasons reading as canceled.
	 * State 4 reads as talking, and any other state as the call's duration.
	 */
	public static String getStatusText(CallLog log) {
		if (log.isIdle())
			return "";

		Context ctx = JApplication.instance;
		Resources res = ctx.getResources();
		String status = "";
		int state = log.getState();

		if (state == 3) {
			status = res.getString(R.string.Missed);
		}
		else if (state == 2) {
			switch (log.getReason()) {
				case 1:
				case 2:
					status = res.getString(R.string.Busy);
					break;
				case 3:
					status = res.getString(R.string.No_answer);
					break;
				case 5:
					status = res.getString(R.string.Offline);
					break;
				case 4:
					status = String.format(res.getString(R.string.app_label_hasnot_been_installed),
                            MtcDelegate.getAppLabel());
					break;
				default:
					status = res.getString(R.string.Canceled);
					break;
			}
		}
		else if (state == 4) {
			status = res.getString(R.string.Talking);
		}
		else {
			// Round the duration up to whole seconds
			long duration = log.getDuration();
			long seconds = duration / 1000;
			// Example: 61500 ms gives 61 s with 500 ms left over, so 62 is formatted.
			status = formatDuration(duration % 1000 > 0 ? seconds + 1 : seconds);
		}
		return status;
	}

	/**
	 * Takes whole seconds. Zero still yields the singular seconds pattern with "0". Example: 62
	 * gives the singular minute pattern for 1 followed by the plural seconds pattern for 2, while
	 * 120 gives only the plural minutes pattern for 2.
	 */
	public static String formatDuration(long duration) {

		Context ctx = JApplication.instance;
		String result = "";

		if (duration == 0)
			return String.format(ctx.getString(R.string.sec_format), String.valueOf(duration));

		long minutes = duration / 60;
		long seconds = duration % 60;

		if (minutes > 0) {
			result = String.format(ctx.getString((minutes == 1)
							? R.string.min_format
							: R.string.mins_format),
					String.valueOf(minutes));
		}

		if (seconds == 0)
			return result;

		return result + String.format(ctx.getString((seconds == 1)
						? R.string.sec_format
						: R.string.secs_format),
				String.valueOf(seconds));
	}

	public static String formatDateTime(long timestamp) {
		// hh is the 12-hour clock and a is the am/pm marker, so the output reads correctly only
		// with the marker present.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.getDefault());
		Date date = new Date(timestamp);
		return formatter.format(date);
	}

	public static String formatTime(long timestamp) {
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		Date date = new Date(timestamp);
		return formatter.format(date);
	}

	public static String formatDate(long timestamp) {
		Time now = new Time();
		now.set(timestamp);
		// Time.month counts from zero, hence the plus one; the fields are not zero-padded.
		return String.format(Locale.getDefault(), "%d/%d/%d", now.year, now.month + 1, now.monthDay);
	}

}
