package com.raldanex.client.components;

import com.talnotix.conceptlib.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Converts a server date "yyyy-MM-dd HH:mm:ss" in UTC to the same format in the device's time
	 * zone, e.g. "2024-01-15 10:30:00" gives "2024-01-15 12:30:00" in Bucharest. A date that
	 * cannot be parsed is returned unchanged.
	 */
	public static String convertToLocalTime(String utcDate) {
		SimpleDateFormat utc = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = utc.parse(utcDate);
			SimpleDateFormat local = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
			local.setTimeZone(TimeZone.getDefault());
			return local.format(date);
		} catch (ParseException e) {
			Log.printStackTrace(e);
			return utcDate;
		}
	}
}
