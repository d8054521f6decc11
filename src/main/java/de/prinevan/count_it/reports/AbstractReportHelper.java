/*
 * Shared base for report helpers that split an event's history into calendar periods (days, weeks
 * or months) and move among them. The constructor fixes the target instant, and each subclass must
 * then fill the four period boundaries, because methods here read them but never set them.
 * getListOfPeriodsAroundTarget fits the neighbouring periods within a limit and builds them by
 * stepping through the subclass's getNextOrPreviousPeriod. It also flags whether more periods
 * exist on either side. createReportHelper picks the subclass from an event's timespan code.
 */
package de.prinevan.count_it.reports;

import de.prinevan.count_it.domain.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public abstract class AbstractReportHelper implements ReportHelper {
    /**
     * The instant the report centres on; its period is [mStartOfPeriod, mEndOfPeriod), while
     * mStartOfFirstPeriod and mEndOfLastPeriod bound the whole reportable range.
     */
    DateTime mTarget;
    int mTimespan;
    Locale mLocale;
    DateTime mStartOfPeriod;
    DateTime mEndOfPeriod;
    DateTime mStartOfFirstPeriod;
    DateTime mEndOfLastPeriod;
    /**
     * Event creation time in epoch milliseconds, passed on when helpers for other periods are
     * built.
     */
    long mCreated;

    AbstractReportHelper(long timestamp, long created, Locale locale, int timespan) {
        this.mLocale = locale;
        this.mTarget = calculateTarget(timestamp);
        this.mCreated = created;
        this.mTimespan = timespan;
    }

    /**
     * Extrapolates the count so far to a whole period: value times the period's end position,
     * divided by the target's position in the period. With the daily helper at 17:30 the position
     * is 18 and the end is 24, so a value of 9 gives round(9 * 24 / 18) = 12. A zero position is
     * treated as 1.
     */
    @Override
    public int getPrognosis(int value) {
        int maxIntValueOfPeriod = getIntValueOfPeriodEnd();
        int targetIntValue = getIntValueOfTimestamp(mTarget);
        int denom = 1;
        if (targetIntValue != 0) {
            denom = targetIntValue;
        }
        return (int) Math.round(value * ((double) maxIntValueOfPeriod / (double) denom));
    }

    @Override
    public boolean isCurrentPeriod() {
        // the target's period is current if it does not end before the end of the last period
        return !getEndOfPeriod().isBefore(mEndOfLastPeriod);
    }

    /**
     * A timestamp of 0 means the current time.
     */
    private DateTime calculateTarget(long timestamp) {
        if (timestamp == 0) {
            return DateTime.now();
        }
        return new DateTime(timestamp);
    }

    @Override
    public DateTime getTarget() {
        return mTarget;
    }

    @Override
    public DateTime getStartOfPeriod() {
        return mStartOfPeriod;
    }

    @Override
    public DateTime getEndOfPeriod() {
        return mEndOfPeriod;
    }

    @Override
    public DateTime getStartOfFirstPeriod() {
        return mStartOfFirstPeriod;
    }

    @Override
    public DateTime getEndOfLastPeriod() {
        return mEndOfLastPeriod;
    }

    @Override
    public ReportListWrapper getListOfPeriodsAroundTarget(int numberOfPeriods) {
        List<HeaderDateTimeTuple> list;
        // first get number of periods before and after
        int numberOfPeriodsAfter = getNoOfPeriodsAfterCurrent();
        int numberOfPeriodsBefore = getNoOfPeriodsBeforeCurrent();

        // Default for the branch that keeps every period after the target and cuts the older ones.
        int mask = ReportListWrapper.FLAG_HAS_MORE_BEFORE;

        // if the total number of periods needs to be limited
        if (numberOfPeriodsAfter + numberOfPeriodsBefore > numberOfPeriods - 1) {
            // if the target is at the very right, just compute the maximum number before
            if (numberOfPeriodsAfter < numberOfPeriods - 2) {
                // Example: limit 10 with 2 periods after gives 7 before, so 7 + target + 2 = 10.
                // The mask stays FLAG_HAS_MORE_BEFORE.
                numberOfPeriodsBefore = numberOfPeriods - numberOfPeriodsAfter - 1;
            } else {
                // otherwise, split the limit between both sides
                int[] split = createPeriodSplitForLimit(numberOfPeriods);
                // The split may ask for more periods on one side than exist, so these two
                // corrections move the surplus to the other side. With a limit of 10 the split is
                // 1 before and 8 after; with 0 available before and 20 after, this becomes 0 and
                // 9, and only FLAG_HAS_MORE_AFTER is set.
                int numberBefore = split[0];
                int numberAfter = split[1];
                if (numberBefore > numberOfPeriodsBefore) {
                    numberAfter += numberBefore - numberOfPeriodsBefore;
                    numberBefore -= numberBefore - numberOfPeriodsBefore;
                }
                // If fewer periods exist after than the split asks for, the surplus moves to the
                // before side.
                if (numberAfter > numberOfPeriodsAfter) {
                    numberBefore += numberAfter - numberOfPeriodsAfter;
                    numberAfter -= numberAfter - numberOfPeriodsAfter;
                }
                mask = 0;
                if (numberOfPeriodsBefore > numberBefore) {
                    mask |= ReportListWrapper.FLAG_HAS_MORE_BEFORE;
                }
                if (numberOfPeriodsAfter > numberAfter) {
                    mask |= ReportListWrapper.FLAG_HAS_MORE_AFTER;
                }
                numberOfPeriodsBefore = numberBefore;
                numberOfPeriodsAfter = numberAfter;
            }
        } else {
            // Everything fits within the limit, so neither side has more.
            mask = 0;
        }

        // Periods before the target come back nearest first, so they are reversed into
        // chronological order. The target and the later periods are then appended, which makes
        // numberOfPeriodsBefore the target's index in the list.
        list = getPeriodsBeforeCurrent(numberOfPeriodsBefore);
        Collections.reverse(list);

        list.add(new HeaderDateTimeTuple(mTarget, getHeader()));

        list.addAll(getPeriodsAfterCurrent(numberOfPeriodsAfter));

        return new ReportListWrapper(list, mask, numberOfPeriodsBefore);
    }

    /**
     * Returns {before, after}, which add up to numberOfPeriods - 1 to leave one slot for the
     * target. For 10: 10 / 4 = 2, so 8 after and 1 before.
     */
    private int[] createPeriodSplitForLimit(int numberOfPeriods) {
        int[] split = new int[2];
        // about a quarter of the periods goes before the target, the rest after it
        int numberAfter = numberOfPeriods - (numberOfPeriods / 4);
        int numberBefore = numberOfPeriods - numberAfter - 1;
        split[0] = numberBefore;
        split[1] = numberAfter;
        return split;
    }

    @Override
    public String getHeader() {
        return getHeader(mTarget);
    }

    private List<HeaderDateTimeTuple> getPeriodsAfterCurrent(int no) {
        return getPeriodsBeforeOrAfterCurrent(no, true);
    }

    private List<HeaderDateTimeTuple> getPeriodsBeforeCurrent(int no) {
        return getPeriodsBeforeOrAfterCurrent(no, false);
    }

    /**
     * Each step starts from the previous result, so the entries run outward from the target,
     * nearest first.
     */
    private List<HeaderDateTimeTuple> getPeriodsBeforeOrAfterCurrent(int no, boolean after) {
        // first put all periods into a list
        DateTime currentTimestamp = mTarget;
        List<HeaderDateTimeTuple> list = new ArrayList<HeaderDateTimeTuple>();
        for (int i = 0; i < no; i++) {
            currentTimestamp = getNextOrPreviousPeriod(currentTimestamp, after);
            list.add(new HeaderDateTimeTuple(currentTimestamp, getHeader(currentTimestamp)));
        }
        return list;
    }

    @Override
    public ReportHelper getNewReportHelperForPreviousPeriod() {
        return getNewReportHelperForTimestamp(getPreviousPeriod());
    }

    @Override
    public ReportHelper getNewReportHelperForNextPeriod() {
        return getNewReportHelperForTimestamp(getNextPeriod());
    }

    @Override
    public int getTimespan() {
        return mTimespan;
    }

    /**
     * Maps counterTimespan 0, 1 and 2 to the daily, weekly and monthly helpers and passes the same
     * code on as the timespan. The event's creation time sets the start of the range. Any other
     * code throws IllegalArgumentException.
     */
    public static ReportHelper createReportHelper(Event event, long timestamp, Locale locale, String weekOfYearHeader) {
        ReportHelper instance = null;
        switch (event.getCounterTimespan()) {
            case 0:
                instance = new DailyReportHelper(timestamp, event.getCreated().getTime(), locale, 0);
                break;
            case 1:
                instance = new WeeklyReportHelper(timestamp, event.getCreated().getTime(), locale, 1, weekOfYearHeader);
                break;
            case 2:
                instance = new MonthlyReportHelper(timestamp, event.getCreated().getTime(), locale, 2);
                break;
            default:
                throw new IllegalArgumentException("invalid type for creating ReportHelper: " + event.getCounterTimespan());
        }
        return instance;
    }

    protected abstract DateTime getNextOrPreviousPeriod(DateTime currentTimestamp, boolean after);

    protected abstract int getNoOfPeriodsBeforeCurrent();

    protected abstract int getNoOfPeriodsAfterCurrent();

}
