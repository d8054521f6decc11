/*
 * Tests the counter recount job, which sets each event's counter from its stored Addition
 * instances in the current period. One test schedules an immediate run and checks that it counts
 * only today and leaves nothing planned afterwards. The other test fixes the Joda clock and places
 * instances on both sides of week and month boundaries. It runs the next-morning job and checks
 * both the counts and the replacement request the job plans.
 */
package de.prinevan.count_it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.JobRunner;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.jobs.UpdateCountersJob;

@RunWith(RobolectricTestRunner.class)
public class RecountTest extends TestData {

    @Test
    public void immediateRunCountsTheCurrentPeriodOnly() {
        Event daily = addEvent("coffee", 0, 0, 3, 9, 1);
        // One addition today and one two days back; only today's falls in the current day.
        addInstance(daily, DateTime.now().getMillis(), Instance.Type.Addition);
        addInstance(daily, DateTime.now().minusDays(2).getMillis(), Instance.Type.Addition);

        UpdateCountersJob.Companion.scheduleImmediateJob(ctx);
        assertEquals(Job.Result.SUCCESS, JobRunner.run(ctx, UpdateCountersJob.Companion.getTAG()));

        // Only the addition from today is counted.
        assertEquals(1, loadEvent(daily.getId()).getEventCounter());
        // the immediate run does not plan the next morning
        assertEquals(0, JobManager.instance().getAllJobRequestsForTag(UpdateCountersJob.Companion.getTAG()).size());
    }

    @Test
    public void nextMorningRunCountsWeekAndMonthAndPlansTheNextMorning() {
        DateTime now = new DateTime(2024, 5, 15, 12, 0); // a Wednesday
        // Fixing the Joda clock makes "now" and the period boundaries the same for the job and the
        // expected values.
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        try {
            Event weekly = addEvent("gym", 1, 1, 3, 9, 1);
            // May 13 to May 20 is the week around the fixed Wednesday; 13 00:00 and 19 23:59 are
            // inside, the other two just outside, giving 2.
            for (DateTime t : new DateTime[]{new DateTime(2024, 5, 12, 23, 59), new DateTime(2024, 5, 13, 0, 0),
                    new DateTime(2024, 5, 19, 23, 59), new DateTime(2024, 5, 20, 0, 0)}) {
                addInstance(weekly, t.getMillis(), Instance.Type.Addition);
            }
            Event monthly = addEvent("books", 2, 1, 3, 9, 2);
            // May 1 00:00 and May 31 23:59 are inside the month, April 30 and June 1 outside,
            // giving 2.
            for (DateTime t : new DateTime[]{new DateTime(2024, 4, 30, 23, 59), new DateTime(2024, 5, 1, 0, 0),
                    new DateTime(2024, 5, 31, 23, 59), new DateTime(2024, 6, 1, 0, 0)}) {
                addInstance(monthly, t.getMillis(), Instance.Type.Addition);
            }

            UpdateCountersJob.Companion.scheduleJobToRunNextMorning(ctx);
            String tag = UpdateCountersJob.Companion.getTAG();
            // Kept so the request planned after the run can be told apart from this one.
            JobRequest planned = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
            assertEquals(Job.Result.SUCCESS, JobRunner.run(ctx, tag));

            assertEquals(2, loadEvent(weekly.getId()).getEventCounter());
            assertEquals(2, loadEvent(monthly.getId()).getEventCounter());
            JobRequest next = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
            assertTrue(next.getJobId() != planned.getJobId());
            // The new request is expected to start at the midnight after the fixed now plus 5 ms;
            // with the clock fixed, now + startMs is exactly that instant.
            assertEquals(new DateTime(2024, 5, 16, 0, 0).getMillis() + 5, now.getMillis() + next.getStartMs());
        } finally {
            // Restored in finally so a failed assertion does not leave later tests on the fixed
            // clock.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
