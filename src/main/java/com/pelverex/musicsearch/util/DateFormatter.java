/*
 * Formats epoch milliseconds as a yyyy-MM-dd date in the default time zone, returning null if
 * formatting throws.
 */
package com.pelverex.musicsearch.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

	public static String formatDate(long time) {
		return formatDate(time, "yyyy-MM-dd");
	}

	private static String formatDate(long time, String pattern) {
		String result = null;
		try {
			Date date = new Date(time);
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			result = format.format(date);
		} catch (Exception e) {
		}
		return result;
	}

}
