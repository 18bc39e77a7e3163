package com.fh.util;

/**
 * Formatting and parsing helpers, and the app-wide control mode.
 */
public class Common {

	/** Manual (stick) mode; MotionView ignores the tilt sensor while it is set. */
	private static boolean manualmode = false;

	/**
	 * Formats seconds as HH:MM:SS, so 3725 gives "01:02:05". Negative values count as 0.
	 */
	public static String intToTime(int second) {
		return intToTime((long) second);
	}

	public static String intToTime(long second) {
		if (second < 0) {
			second = 0;
		}
		return String.format("%02d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
	}

	/**
	 * Parses str as a decimal int, giving def for null or anything that does not parse.
	 */
	public static int strToInt(String str, int def) {
		if (str == null) {
			return def;
		}
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean isManualmode() {
		return manualmode;
	}
}
