/*
 * Converts between dates and text in three forms: the user's localized short date format taken
 * from the Context, any explicit pattern, and a fixed year-month-day canonical form. None of the
 * entry points throw. Null dates, null or empty strings and parse failures all come back as null,
 * and parse failures are logged first. The getCanonicalizedFromLocalized helpers parse localized
 * text and then reformat it canonically.
 */
package de.prinevan.count_it.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	private static final String LOG_CAT = "de.prinevan.DateUtils";
	private static final String CANONICALIZED_DATE_PATTERN = "yyyy-MM-dd";

	public static String formatDate(final long millis, final Context context) {
		Date date = new Date(millis);
    	return formatDate(date, context);
    }

	public static String formatDate(final Calendar calendar, final Context context) {
		return formatDate(calendar.getTime(), context);
	}

	public static String formatDate(final Date date, final Context context) {
        if (date == null) {
            return null;
        }

        // getDateFormat follows the device locale and the user's date-order setting, so the same
        // date can format differently on different devices; the result suits display, not storage.
        java.text.DateFormat sdf = DateFormat.getDateFormat(context);

        return sdf.format(date);
    }

	/**
	 * @param formatStr the pattern to format the date time
	 *
	 * @see SimpleDateFormat
	 *
	 */
	public static String formatDateTime(final String formatStr, final Date date) {
        if (date == null) {
            return null;
        }

        return DateFormat.format(formatStr, date).toString();
    }

	public static String formatDateTime(final Date date) {
		return formatDateTime("yyyy-MM-dd_hh:mm:ss", date);
	}

	public static String formatDateTimeForIO(final Date date) {
		// Uses hyphens instead of colons in the time part, which keeps ':' out of the string so it
		// can appear in file names.
		return formatDateTime("yyyy-MM-dd_hh-mm-ss", date);
	}

	public static String formatCanonicalizedDate(final Date date) {
		return formatDateTime(CANONICALIZED_DATE_PATTERN, date);
	}


	public static Date parseDate(final String dateStr, final Context context) {
	    if (TextUtils.isEmpty(dateStr)) {
	        return null;
	    }

	    try {
	    	java.text.DateFormat sdf = DateFormat.getDateFormat(context);

	    	// The text must match the same localized format that formatDate produces; text written
	    	// under another locale or date-order setting fails here and yields null.
	    	return sdf.parse(dateStr);
	    } catch (ParseException e) {
	    	Log.e(LOG_CAT, "ParseException: " + dateStr, e);
	        return null;
	    }
	}

	public static Date parseDate(final String dateStr, final String pattern, final Context context) {
	    if (TextUtils.isEmpty(dateStr)) {
	        return null;
	    }

	    try {
	    	// without a context (e.g. canonicalized dates) the default locale is used
	    	Locale locale = context != null
	    			? context.getResources().getConfiguration().locale
	    			: Locale.getDefault();
	    	// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
	    	// rolls over into the following year instead of failing.
	    	java.text.DateFormat sdf = new SimpleDateFormat(pattern, locale);

	    	return sdf.parse(dateStr);
	    } catch (ParseException e) {
	    	Log.e(LOG_CAT, "ParseException: " + dateStr, e);
	        return null;
	    }
	}

	public static Calendar parseDateAndReturnCalendar(
			final String dateStr,
			final String pattern,
			final Context context) {

		Date date = parseDate(dateStr, pattern, context);

		if (date == null) {
			return null;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		return calendar;
	}

	public static Date parseCanonicalizedDate(final String dateStr) {
		if (dateStr == null) {
			return null;
		}

		// Passing a null Context makes parseDate fall back to Locale.getDefault(); an empty string
		// is still rejected there by TextUtils.isEmpty.
		return parseDate(dateStr, CANONICALIZED_DATE_PATTERN, null);
	}

	public static String getCanonicalizedFromLocalized(final String localizedDate, final Context context) {
		Date parsedDate = parseDate(localizedDate, context);

		// If the text does not parse, parsedDate is null and formatDateTime returns null, so the
		// caller gets null rather than an exception.
		return formatCanonicalizedDate(parsedDate);
	}

	public static String getCanonicalizedFromLocalized(final TextView dateView, final Context context) {
		if ((dateView == null) || (dateView.getText() == null)) {
			return null;
		}

		Date parsedDate = parseDate(dateView.getText().toString(), context);

		return formatCanonicalizedDate(parsedDate);
	}
}
