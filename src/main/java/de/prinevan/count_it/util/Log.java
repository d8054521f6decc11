/*
 * Wraps android.util.Log so that, after setUnitTest, output goes to System.out as "tag - message"
 * instead. v and debugContentValues only write when isLogEnabled returns true. The d, i, w and e
 * methods always write.
 */
package de.prinevan.count_it.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import de.prinevan.count_it.EventCounterApp;

public class Log {

	private static boolean sIsEnabled = true;
	private static boolean sIsSysOut = false;

	/**
	 * These match the values of android.util.Log.ERROR and WARN.
	 */
	public static final int ERROR = 6;
	public static final int WARN = 5;

	public static void v(final String tag, final Object... msg) {

		if (!isLogEnabled()) {
			return;
		}

		String message = "";

		// Parts are joined with ", ", except after a first part that ends in ':' or ": ". For
		// example, ("size: ", 3) gives "size: 3", and ("a", "b") gives "a, b".
		for (int idx = 0; idx < msg.length; idx++) {
			message += msg[idx];

			if (idx == msg.length -1) {
				continue;
			}

			if (idx != 0) {
				message = appendComma(message);
				continue;
			}

			// When there are two or more parts, the first part must be non-null and non-empty,
			// because its last character is read here.
			if (msg[0].toString().charAt(msg[0].toString().length() -1) != ':'
					&& !msg[0].toString().endsWith(": ")) {
				message = appendComma(message);
			}
		}

		if (sIsSysOut) {
			System.out.println(tag + " - " + message);
		} else {
			android.util.Log.v(tag, message);
		}
	}

	public static void d(final String tag, final String msg) {
		if (sIsSysOut) {
			System.out.println(tag + " - " + msg);
		} else {
			android.util.Log.d(tag, msg);
		}
	}

	public static void e(final String tag, final String msg) {
		e(tag, msg, null);
	}

	public static void e(final String tag, final String msg, final Throwable tr) {
		if (sIsSysOut) {
			System.out.println(tag + " - " + msg);
		} else {
			android.util.Log.e(tag, msg, tr);
		}
	}

	public static void w(final String tag, final String msg) {
		if (sIsSysOut) {
			System.out.println(tag + " - " + msg);
		} else {
			android.util.Log.w(tag, msg);
		}
	}

	public static void w(final String tag, final String msg, final Throwable tr) {
		if (sIsSysOut) {
			System.out.println(tag + " - " + msg);
		} else {
			android.util.Log.w(tag, msg, tr);
		}
	}

	public static void i(final String tag, final String msg) {
		if (sIsSysOut) {
			System.out.println(tag + " - " + msg);
		} else {
			android.util.Log.i(tag, msg);
		}
	}

	private static String appendComma(String message) {
		return message + ", ";
	}

	/**
	 * ContentValues.keySet() only exists from API level 11, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	public static void debugContentValues(final ContentValues values) {

		if (values == null) {
			return;
		}

		if (!isLogEnabled()) {
			return;
		}

		for (String key: values.keySet()) {
			v(EventCounterApp.TAG, key + " -> " + values.get(key));
		}
	}


	/**
	 * Switches every method to System.out; nothing shown switches it back.
	 */
	public static void setUnitTest() {
		sIsSysOut = true;
	}

	public static void setIsEnabled(final boolean isEnabled) {
		sIsEnabled  = isEnabled;
	}

	public static boolean isLogEnabled() {
		return false;
	}
}
