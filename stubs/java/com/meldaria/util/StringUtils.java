package com.meldaria.util;

/**
 * Stand-in for the platform's string utilities (not part of the module): only the members the
 * module calls.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/** True for null or text made only of blanks. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static String getEmptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String getNullAsEmpty(Object o) {
		return o == null ? "" : o.toString();
	}

	/** Replaces in buf the first occurrence of find, or every one when all is set. */
	public static void replaceString(String find, String replace, StringBuffer buf, boolean all) {
		int from = 0;
		int pos;
		while ((pos = buf.indexOf(find, from)) >= 0) {
			buf.replace(pos, pos + find.length(), replace);
			if (!all) {
				return;
			}
			from = pos + replace.length();
		}
	}

	/** Returns text with every occurrence of find replaced; null stays null. */
	public static String replaceString(String text, String find, String replace) {
		if (text == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(text);
		replaceString(find, replace, buf, true);
		return buf.toString();
	}
}
