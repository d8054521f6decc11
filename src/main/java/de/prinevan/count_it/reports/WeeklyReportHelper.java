/*
 * Builds weekly reports. A period runs from Monday 00:00 of the target's week to the following
 * Monday, the chart has one tick per weekday, and headers put the week number into a message
 * pattern. The range of periods runs from the Monday of the creation week to the Monday after the
 * current week. Helpers for other weeks are built with the same range and pattern, so navigation
 * and the counts before and after stay consistent.
 */
package de.prinevan.count_it.reports;

import de.prinevan.count_it.domain.Event;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Weeks;

public class WeeklyReportHelper extends AbstractReportHelper {

	private String mRawWeekOfYearString;
	private Event mEvent;

	WeeklyReportHelper(final long target, final long created, final Locale locale, final int timespan,
			final String raw) {
		super(target, created, locale, timespan);

		init(raw);

		// A creation time of Thursday 15:00 gives Monday 00:00 of that week, because Joda weeks
		// run Monday to Sunday.
		mStartOfFirstPeriod = new DateTime(created).withTimeAtStartOfDay().withDayOfWeek(DateTimeConstants.MONDAY);

		// The range ends at the Monday after this week, which makes the current week the last full
		// period.
		mEndOfLastPeriod = new DateTime(System.currentTimeMillis()).withTimeAtStartOfDay()
				.withDayOfWeek(DateTimeConstants.MONDAY).plusWeeks(1);
	}

	/**
	 * This constructor copies the range instead of recomputing it from the clock, so every derived
	 * helper shares the same bounds.
	 */
	private WeeklyReportHelper(final long target, final long created, final Locale locale,
			final String rawWeekOfYearString, final DateTime startOfFirst, final DateTime endOfLast,
			final int timespan) {
		super(target, created, locale, timespan);

		init(rawWeekOfYearString);

		mStartOfFirstPeriod = startOfFirst;
		mEndOfLastPeriod = endOfLast;
	}

	private void init(final String raw) {
		mRawWeekOfYearString = raw;
		// The end is exclusive: the next Monday 00:00 belongs to the following period.
		mStartOfPeriod = mTarget.withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay();
		mEndOfPeriod = mStartOfPeriod.plusWeeks(1);
	}

	@Override
	public int[] getTicks() {

		// These match the Joda day-of-week values Monday=1 through Sunday=7 returned by
		// getIntValueOfTimestamp.
		return new int[] { 1, 2, 3, 4, 5, 6, 7 };
	}

	@Override
	public String[] getTickLabels() {
		final SimpleDateFormat sdf = new SimpleDateFormat("EEE", mLocale);

		final DateTime now = DateTime.now();
		final String[] tickLabels = new String[7];
		for (int i = 0; i < tickLabels.length; i++) {
			// The current week is used only to obtain dates for Monday through Sunday, which are
			// formatted as short weekday names in the locale.
			tickLabels[i] = sdf.format(new Date(now.withDayOfWeek(i + 1).getMillis()));
		}

		return tickLabels;
	}

	@Override
	public int getIntValueOfTimestamp(final DateTime dt) {

		return dt.getDayOfWeek();
	}

	@Override
	public String getHeader(final DateTime dt) {
		// Pattern "w" gives the week of the year under the locale's calendar, and the result
		// becomes argument {0} of the raw pattern.
		final SimpleDateFormat sdf = new SimpleDateFormat("w", mLocale);

		final String formatted = sdf.format(dt.toDate());

		return MessageFormat.format(mRawWeekOfYearString, formatted);
	}

	@Override
	public boolean isSamePeriod(final DateTime other, final DateTime target) {
		// Only weekdays are compared, so a Tuesday of one week and a Tuesday of any other week
		// count as the same.
		return other.getDayOfWeek() == target.getDayOfWeek();
	}

	@Override
	public boolean isFirstPeriod() {
		return mTarget.isBefore(getStartOfFirstPeriod().plusWeeks(1));
	}

	@Override
	public boolean isLastPeriod() {
		// This is true once the target lies after the start of the final week in the range.
		return mTarget.isAfter(getEndOfLastPeriod().minusWeeks(1));
	}

	@Override
	public DateTime getNextPeriod() {
		return mTarget.plusWeeks(1);
	}

	@Override
	public DateTime getPreviousPeriod() {
		return mTarget.minusWeeks(1);
	}

	@Override
	public ReportHelper getNewReportHelperForTimestamp(final DateTime date) {

		return new WeeklyReportHelper(date.getMillis(), mCreated, mLocale, mRawWeekOfYearString,
				getStartOfFirstPeriod(), getEndOfLastPeriod(), mTimespan);
	}

	@Override
	protected int getNoOfPeriodsAfterCurrent() {
		// For example, the current week gives 0, because its end equals the range end.
		return Weeks.weeksBetween(mEndOfPeriod, getEndOfLastPeriod()).getWeeks();
	}

	@Override
	protected int getNoOfPeriodsBeforeCurrent() {

		// A target inside the creation week gives 0 periods before it.
		return Weeks.weeksBetween(getStartOfFirstPeriod(), mStartOfPeriod).getWeeks();
	}

	@Override
	protected DateTime getNextOrPreviousPeriod(final DateTime currentTimestamp, final boolean after) {
		if (after) {
			return currentTimestamp.plusWeeks(1);
		} else {
			return currentTimestamp.minusWeeks(1);
		}
	}

	@Override
	public int getIntValueOfPeriodEnd() {
		// Seven days per period, equal to the largest tick value.
		return 7;
	}
}
