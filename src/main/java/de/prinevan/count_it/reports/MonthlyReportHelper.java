/*
 * Each period is one calendar month, from the first day at midnight to the first of the next
 * month, and positions within a month are days. The range runs from the first of the creation
 * month to the first of the month after the current one. Helpers for other months keep those
 * bounds. Chart ticks are the days of the month that fall on a Monday; getTicks computes them and
 * caches them for getTickLabels.
 */
package de.prinevan.count_it.reports;

import de.prinevan.count_it.util.DateUtils;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Months;

public class MonthlyReportHelper extends AbstractReportHelper {

    /**
     * Cache of the last getTicks result; getTickLabels fills it on first use.
     */
    private int[] ticks = null;

    MonthlyReportHelper(long timestamp, long created, Locale locale, int timespan) {
        super(timestamp, created, locale, timespan);
        init();
        mStartOfFirstPeriod = new DateTime(created).withTimeAtStartOfDay().withDayOfMonth(1);
        mEndOfLastPeriod = new DateTime(System.currentTimeMillis()).withTimeAtStartOfDay().withDayOfMonth(1).plusMonths(1);
    }

    MonthlyReportHelper(long timestamp, long created, Locale locale, DateTime firstPeriod, DateTime lastPeriod, int timespan) {
        super(timestamp, created, locale, timespan);
        init();
        mStartOfFirstPeriod = firstPeriod;
        mEndOfLastPeriod = lastPeriod;
    }

    private void init() {
        mStartOfPeriod = mTarget.withDayOfMonth(1).withTimeAtStartOfDay();
        mEndOfPeriod = mStartOfPeriod.plusMonths(1);
    }

    @Override
    public int getIntValueOfPeriodEnd() {
        // Number of days in the target's month, from 28 to 31. In a 30-day month on day 10, a
        // value of 4 gives a prognosis of 12.
        return mTarget.dayOfMonth().withMaximumValue().getDayOfMonth();
    }

    @Override
    public int getIntValueOfTimestamp(DateTime target) {
        return target.getDayOfMonth();
    }

    @Override
    public String getHeader(DateTime target) {
        return DateUtils.formatDateTime("MMMM yyyy", new Date(target.getMillis()));
    }

    @Override
    public int[] getTicks() {
        int month = getStartOfPeriod().getMonthOfYear();
        // if the first day of the month is not a monday, skip to monday of next week
        DateTime monday = getStartOfPeriod().getDayOfWeek() == DateTimeConstants.MONDAY ? getStartOfPeriod() : getStartOfPeriod().withDayOfWeek(DateTimeConstants.MONDAY).plusWeeks(1);
        // A month holds four or five Mondays, so five slots are enough; an unfilled fifth slot
        // stays 0, and the array is then cut to four.
        int[] numbers = new int[5];
        int counter = 0;
        do {
            numbers[counter++] = monday.getDayOfMonth();
            monday = monday.plusWeeks(1);
        } while (monday.getMonthOfYear() == month);
        if (numbers[4] != 0) {
            ticks = numbers;
        } else {
            int[] array = new int[4];
            System.arraycopy(numbers, 0, array, 0, 4);
            ticks = array;
        }
        return ticks;
    }

    @Override
    public String[] getTickLabels() {
        if (ticks == null) {
            ticks = getTicks();
        }
        String[] labels = new String[ticks.length];
        for (int i = 0; i < ticks.length; i++) {
            labels[i] = Integer.toString(ticks[i]);
        }
        return labels;
    }

    @Override
    public boolean isSamePeriod(DateTime currentTimestamp, DateTime newTimestamp) {
        // Compares only the day of month, grouping timestamps into day buckets.
        return currentTimestamp.getDayOfMonth() == newTimestamp.getDayOfMonth();
    }

    @Override
    public boolean isFirstPeriod() {
        return mTarget.isBefore(getStartOfFirstPeriod().plusMonths(1));
    }

    @Override
    public boolean isLastPeriod() {
        return mTarget.isAfter(getEndOfLastPeriod().minusMonths(1));
    }

    @Override
    public DateTime getNextPeriod() {
        return mTarget.plusMonths(1);
    }

    @Override
    public DateTime getPreviousPeriod() {
        return mTarget.minusMonths(1);
    }

    @Override
    public ReportHelper getNewReportHelperForTimestamp(DateTime timestamp) {
        return new MonthlyReportHelper(timestamp.getMillis(), mCreated, mLocale, getStartOfFirstPeriod(), getEndOfLastPeriod(), mTimespan);
    }

    @Override
    protected int getNoOfPeriodsAfterCurrent() {
        // Whole months from the end of the target month to the end of the range; 0 for the current
        // month.
        return Months.monthsBetween(mEndOfPeriod, getEndOfLastPeriod()).getMonths();
    }

    @Override
    protected int getNoOfPeriodsBeforeCurrent() {
        return Months.monthsBetween(getStartOfFirstPeriod(), mStartOfPeriod).getMonths();
    }

    @Override
    protected DateTime getNextOrPreviousPeriod(DateTime currentTimestamp, boolean after) {
        if (after) {
            return currentTimestamp.plusMonths(1);
        }
        return currentTimestamp.minusMonths(1);
    }
}
