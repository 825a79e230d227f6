package com.company.traveldaily.utils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Time formats, sizes, network state and file helpers. Server times read "yyyy-MM-dd HH:mm:ss".
 */
public class Utilities {
	private static final String SERVER_TIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * "2026-12-01 08:30:00" gives "12-01 08:30". A time that does not parse is returned as it
	 * is, null as "".
	 */
	public static String FormatTime(String serverTime) {
		return format(serverTime, "MM-dd HH:mm");
	}

	/**
	 * "2026-12-01 08:30:00" gives "08:30", the form of the home screen's list of today.
	 */
	public static String FormatTime2(String serverTime) {
		return format(serverTime, "HH:mm");
	}

	private static String format(String serverTime, String pattern) {
		if (serverTime == null)
			return "";
		try {
			Date d = new SimpleDateFormat(SERVER_TIME, Locale.US).parse(serverTime);
			return new SimpleDateFormat(pattern, Locale.US).format(d);
		} catch (ParseException e) {
			return serverTime;
		}
	}

	/**
	 * The day part of a server time, e.g. "2026-12-01"; never null.
	 */
	public static String ParseDateString(String serverTime) {
		if (serverTime == null)
			return "";
		return serverTime.length() > 10 ? serverTime.substring(0, 10) : serverTime;
	}

	public static String GenerateCurrentTime() {
		return new SimpleDateFormat(SERVER_TIME, Locale.US).format(new Date());
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The active network, or null without one.
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * The size of a file, or of all files below a folder.
	 */
	public static long getFileSize(File f) throws Exception {
		if (!f.isDirectory())
			return f.length();
		long size = 0;
		File[] list = f.listFiles();
		if (list != null) {
			for (File c : list)
				size += getFileSize(c);
		}
		return size;
	}

	public static String formetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024)
			return size + "B";
		if (size < 1048576)
			return df.format((double) size / 1024) + "K";
		if (size < 1073741824)
			return df.format((double) size / 1048576) + "M";
		return df.format((double) size / 1073741824) + "G";
	}

	/**
	 * Deletes everything below the folder, and the folder itself when deleteSelf is true.
	 */
	public static boolean deleteFolder(File folder, boolean deleteSelf) {
		boolean ret = true;
		File[] list = folder.listFiles();
		if (list != null) {
			for (File c : list)
				ret &= c.isDirectory() ? deleteFolder(c, true) : c.delete();
		}
		if (deleteSelf)
			ret &= folder.delete();
		return ret;
	}

	public static boolean deleteFile(String path) {
		File f = new File(path);
		return f.exists() && f.delete();
	}
}
