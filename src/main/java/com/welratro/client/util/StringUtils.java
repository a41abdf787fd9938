package com.welratro.client.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * String checks and conversions, and the relative times shown in lists.
 */
public class StringUtils {
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static boolean isEmpty(String input) {
		// Text that is only whitespace counts as empty.
		return input == null || input.trim().length() == 0;
	}

	public static int toInt(String str, int defValue) {
		try {
			// A null or non-numeric string gives defValue; the NullPointerException from null is
			// caught as well.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
		}
		return defValue;
	}

	public static int toInt(Object obj) {
		if (obj == null) return 0;
		return toInt(obj.toString(), 0);
	}

	/**
	 * "刚刚", "N分钟前", "N小时前", "昨天", "前天", "N天前", else the date itself; "" for a missing
	 * or unreadable date.
	 */
	public static String friendly_time(String sdate) {
		if (isEmpty(sdate)) return "";
		Date time;
		try {
			// A new format per call, since SimpleDateFormat is not thread-safe. The date is read
			// in the device's time zone.
			time = new SimpleDateFormat(DATE_PATTERN).parse(sdate);
		} catch (ParseException e) {
			return "";
		}
		// Minutes are whole and rounded toward zero. A date ahead of the clock gives a negative
		// count and so "刚刚".
		long minutes = (System.currentTimeMillis() - time.getTime()) / 60000;
		if (minutes < 1) return "刚刚";
		if (minutes < 60) return minutes + "分钟前";
		if (minutes < 24 * 60) return (minutes / 60) + "小时前";
		// Days are elapsed 24-hour periods, not calendar days; for example, 2000 minutes is 1 day,
		// so "昨天".
		long days = minutes / (24 * 60);
		if (days == 1) return "昨天";
		if (days == 2) return "前天";
		// From 11 days on, the plain date is shown.
		if (days <= 10) return days + "天前";
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}
}
