package com.meldaria.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Stand-in for the platform's date utilities (not part of the module): only the members the
 * module calls.
 */
public final class TimeUtils {

	private TimeUtils() {
	}

	/** Today at midnight, in milliseconds. */
	public static long getToday() {
		return clearTime(getNow()).getTime();
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** Adds amount units of the Calendar field to time. */
	public static long add(long time, int amount, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.add(field, amount);
		return cal.getTimeInMillis();
	}

	public static Timestamp clearTime(Timestamp time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	/** dd/MM/yyyy, the date form of the service XML. */
	public static String formataDDMMYYYY(Timestamp time) {
		return time == null ? null : new SimpleDateFormat("dd/MM/yyyy").format(time);
	}

	public static Timestamp toTimestamp(String text, String pattern) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return new Timestamp(format.parse(text).getTime());
	}
}
