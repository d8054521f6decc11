/*
 * Each period is one calendar day, from midnight to the next midnight, and positions within a day
 * are hours. The public constructor sets the range from the start of the creation day to the end
 * of today. Helpers made for other days reuse those bounds through the private constructor, so the
 * range stays fixed while navigating. init runs after super because it reads the target that the
 * base constructor sets.
 */
package de.prinevan.count_it.reports;

import de.prinevan.count_it.util.DateUtils;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class DailyReportHelper extends AbstractReportHelper {

    DailyReportHelper(long timestamp, long created, Locale locale, int timespan) {
        super(timestamp, created, locale, timespan);
        init();
        mStartOfFirstPeriod = new DateTime(created).withTimeAtStartOfDay();
        mEndOfLastPeriod = new DateTime(System.currentTimeMillis()).withTimeAtStartOfDay().plusDays(1);
    }

    private DailyReportHelper(long timestamp, long created, Locale locale, DateTime firstPeriod, DateTime lastPeriod, int timespan) {
        super(timestamp, created, locale, timespan);
        init();
        mStartOfFirstPeriod = firstPeriod;
        mEndOfLastPeriod = lastPeriod;
    }

    private void init() {
        mStartOfPeriod = mTarget.withTimeAtStartOfDay();
        mEndOfPeriod = mStartOfPeriod.plusDays(1);
    }

    @Override
    public int getIntValueOfTimestamp(DateTime target) {
        // Maps hours 0 to 23 onto 1 to 24, the end of the current hour, to match the 24 of
        // getIntValueOfPeriodEnd and the ticks 6 to 24.
        return target.getHourOfDay() + 1;
    }

    @Override
    public String getHeader(DateTime target) {
        return DateUtils.formatCanonicalizedDate(new Date(target.getMillis()));
    }

    @Override
    public int[] getTicks() {
        return new int[]{6, 12, 18, 24};
    }

    @Override
    public String[] getTickLabels() {
        return new String[]{"6", "12", "18", "24"};
    }

    @Override
    public boolean isSamePeriod(DateTime currentTimestamp, DateTime newTimestamp) {
        // Compares only the hour of day, grouping timestamps into hour buckets.
        return currentTimestamp.getHourOfDay() == newTimestamp.getHourOfDay();
    }

    @Override
    public boolean isFirstPeriod() {
        return mTarget.isBefore(getStartOfFirstPeriod().plusDays(1));
    }

    @Override
    public boolean isLastPeriod() {
        return mTarget.isAfter(getEndOfLastPeriod().minusDays(1));
    }

    @Override
    public DateTime getNextPeriod() {
        return mTarget.plusDays(1);
    }

    @Override
    public DateTime getPreviousPeriod() {
        return mTarget.minusDays(1);
    }

    @Override
    public ReportHelper getNewReportHelperForTimestamp(DateTime timestamp) {
        return new DailyReportHelper(timestamp.getMillis(), mCreated, mLocale, getStartOfFirstPeriod(), getEndOfLastPeriod(), mTimespan);
    }

    @Override
    protected int getNoOfPeriodsAfterCurrent() {
        // Whole days from the end of the target day to the end of the range. For yesterday's
        // target, with the range ending at tomorrow's midnight, this gives 1 (today).
        return Days.daysBetween(mEndOfPeriod, getEndOfLastPeriod()).getDays();
    }

    @Override
    protected int getNoOfPeriodsBeforeCurrent() {
        // Whole days from the creation day to the target day; 0 when the target falls on the
        // creation day.
        return Days.daysBetween(getStartOfFirstPeriod(), mStartOfPeriod).getDays();
    }

    @Override
    protected DateTime getNextOrPreviousPeriod(DateTime currentTimestamp, boolean after) {
        if (after) {
            return currentTimestamp.plusDays(1);
        }
        return currentTimestamp.minusDays(1);
    }

    @Override
    public int getIntValueOfPeriodEnd() {
        return 24;
    }


}
