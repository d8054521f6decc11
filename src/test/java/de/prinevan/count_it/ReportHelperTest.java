/*
 * Tests the report helper for the daily (0), weekly (1) and monthly (2) timespans: period bounds,
 * the week header, the prognosis for a whole period, stepping between periods, and the window of
 * periods around a target. Each check builds a fresh helper from a bare Event with only a timespan
 * and a creation time set, using the German locale. Most checks give a creation date a year before
 * the target, so the target is never in the first period. The list test gives a nearer date
 * instead, to make the first period cut the window.
 */
package de.prinevan.count_it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.reports.AbstractReportHelper;
import de.prinevan.count_it.reports.ReportHelper;
import de.prinevan.count_it.reports.ReportHelper.ReportListWrapper;

@RunWith(RobolectricTestRunner.class)
public class ReportHelperTest extends TestData {

    /**
     * March 13 2024 is a Wednesday in week 11, which the header check relies on.
     */
    private static final DateTime WEDNESDAY = new DateTime(2024, 3, 13, 15, 30);
    /**
     * Today at noon, so day, week and month offsets from it stay away from midnight.
     */
    private final DateTime noon = DateTime.now().withTime(12, 0, 0, 0);

    @Test
    public void periodsOfAFixedDay() {
        assertPeriod(0, WEDNESDAY, new DateTime(2024, 3, 13, 0, 0), new DateTime(2024, 3, 14, 0, 0));
        // Weeks run Monday to Monday, so Wednesday March 13 lies in March 11 to March 18, and
        // Sunday 23:00 still does.
        assertPeriod(1, WEDNESDAY, new DateTime(2024, 3, 11, 0, 0), new DateTime(2024, 3, 18, 0, 0));
        assertPeriod(1, new DateTime(2024, 3, 17, 23, 0), new DateTime(2024, 3, 11, 0, 0), new DateTime(2024, 3, 18, 0, 0));
        assertPeriod(2, WEDNESDAY, new DateTime(2024, 3, 1, 0, 0), new DateTime(2024, 4, 1, 0, 0));
        // 2024 is a leap year, so February 29 is still in February.
        assertPeriod(2, new DateTime(2024, 2, 29, 23, 0), new DateTime(2024, 2, 1, 0, 0), new DateTime(2024, 3, 1, 0, 0));
        // The week number fills the {0} placeholder of the pattern passed to helper.
        assertEquals("Week 11", helper(1, WEDNESDAY, WEDNESDAY).getHeader());
        // Timespan 3 is rejected.
        assertThrows(IllegalArgumentException.class, () -> helper(3, WEDNESDAY, WEDNESDAY));
    }

    @Test
    public void prognosisScalesTheCountToTheWholePeriod() {
        // At 11:30 the started hours are 12, so 10 × 24 / 12 = 20.
        assertEquals(20, prognosis(0, WEDNESDAY.withTime(11, 30, 0, 0), 10)); // 12 of 24 hours
        assertEquals(48, prognosis(0, WEDNESDAY.withTime(0, 10, 0, 0), 2)); // the first hour counts as one
        // At 23:59 all 24 hours have begun, so the count stays at 5.
        assertEquals(5, prognosis(0, WEDNESDAY.withTime(23, 59, 0, 0), 5));
        // Wednesday is day 3 of 7, so 6 × 7 / 3 = 14.
        assertEquals(14, prognosis(1, WEDNESDAY, 6));
        assertEquals(4, prognosis(1, WEDNESDAY.minusDays(1), 1)); // 3.5 rounds up
        // On Sunday the whole week has begun: 5 × 7 / 7 = 5.
        assertEquals(5, prognosis(1, new DateTime(2024, 3, 17, 9, 0), 5));
        // March 13 is day 13 of 31, so 13 × 31 / 13 = 31.
        assertEquals(31, prognosis(2, WEDNESDAY, 13));
        // February 2024 has 29 days: 10 × 29 / 10 = 29.
        assertEquals(29, prognosis(2, new DateTime(2024, 2, 10, 9, 0), 10));
    }

    @Test
    public void previousAndNextHelpersStepOnePeriodInsideTheRange() {
        // Three months back leaves earlier periods to step to for every timespan.
        DateTime created = DateTime.now().minusMonths(3);
        for (int timespan = 0; timespan <= 2; timespan++) {
            ReportHelper current = helper(timespan, DateTime.now(), created);
            assertTrue(current.isCurrentPeriod());
            assertTrue(current.isLastPeriod());
            assertFalse(current.isFirstPeriod());
            // A helper for the creation instant lands in the first period.
            assertTrue(current.getNewReportHelperForTimestamp(created).isFirstPeriod());

            ReportHelper previous = current.getNewReportHelperForPreviousPeriod();
            assertFalse(previous.isCurrentPeriod());
            assertFalse(previous.isLastPeriod());
            // Consecutive periods meet: the previous one ends where the current one starts.
            assertEquals(current.getStartOfPeriod(), previous.getEndOfPeriod());
            assertEquals(current.getStartOfFirstPeriod(), previous.getStartOfFirstPeriod());
            // Stepping changes only the period, not the overall first and last bounds.
            assertEquals(current.getEndOfLastPeriod(), previous.getEndOfLastPeriod());

            ReportHelper next = previous.getNewReportHelperForNextPeriod();
            assertEquals(current.getStartOfPeriod(), next.getStartOfPeriod());
            assertTrue(next.isCurrentPeriod());
        }
    }

    @Test
    public void listOfPeriodsAroundTheTargetIsCutToTwentyAndFlagsTheCutSides() {
        // Two weeks or two months before the target give three periods, with the target last at
        // index 2 and nothing cut.
        assertList(helper(1, noon, noon.minusWeeks(2)), 3, 0, 2, null, noon);
        assertList(helper(2, noon, noon.minusMonths(2)), 3, 0, 2, null, noon);
        // daily: 19 earlier days still fit, 20 do not
        assertList(helper(0, noon, noon.minusDays(19)), 20, 0, 19, noon.minusDays(19), noon);
        assertList(helper(0, noon, noon.minusDays(20)), 20, ReportListWrapper.FLAG_HAS_MORE_BEFORE, 20,
                noon.minusDays(19), noon);
        // in the middle: 4 before, the target, 15 after
        assertList(helper(0, noon.minusDays(50), noon.minusDays(100)), 20,
                ReportListWrapper.FLAG_HAS_MORE_BEFORE | ReportListWrapper.FLAG_HAS_MORE_AFTER, 5,
                noon.minusDays(54), noon.minusDays(35));
        // near the start the places left before go after the target
        assertList(helper(0, noon.minusDays(50), noon.minusDays(52)), 20, ReportListWrapper.FLAG_HAS_MORE_AFTER, 2,
                noon.minusDays(52), noon.minusDays(33));
    }

    private static ReportHelper helper(int timespan, DateTime target, DateTime created) {
        Event event = new Event();
        event.setCounterTimespan(timespan);
        event.setCreated(created.toDate());
        // The target becomes the timestamp the helper centres on, and "Week {0}" is the header
        // pattern.
        return AbstractReportHelper.createReportHelper(event, target.getMillis(), Locale.GERMANY, "Week {0}");
    }

    private static void assertPeriod(int timespan, DateTime target, DateTime start, DateTime end) {
        // Created a year earlier, so the period bounds are never cut by the creation date.
        ReportHelper helper = helper(timespan, target, target.minusYears(1));
        assertEquals(start, helper.getStartOfPeriod());
        assertEquals(end, helper.getEndOfPeriod());
    }

    private static int prognosis(int timespan, DateTime target, int count) {
        return helper(timespan, target, target.minusYears(1)).getPrognosis(count);
    }

    private static void assertList(ReportHelper helper, int size, int flags, int index, DateTime first, DateTime last) {
        // Every list check uses a limit of 20 periods.
        ReportListWrapper list = helper.getListOfPeriodsAroundTarget(20);
        assertEquals(size, list.tuples.size());
        assertEquals(flags, list.compareToLimit);
        assertEquals(index, list.indexOfCurrentItem);
        // The first entry is only checked when an expected date is given.
        if (first != null) {
            assertEquals(first, list.tuples.get(0).dateTime);
        }
        assertEquals(last, list.tuples.get(size - 1).dateTime);
    }
}
