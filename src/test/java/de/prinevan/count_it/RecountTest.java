package de.prinevan.count_it;

import static org.junit.Assert.assertEquals;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRunner;

import org.joda.time.DateTime;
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
        addInstance(daily, DateTime.now().getMillis(), Instance.Type.Addition);
        addInstance(daily, DateTime.now().minusDays(2).getMillis(), Instance.Type.Addition);

        UpdateCountersJob.Companion.scheduleImmediateJob(ctx);
        assertEquals(Job.Result.SUCCESS, JobRunner.run(ctx, UpdateCountersJob.Companion.getTAG()));

        assertEquals(1, loadEvent(daily.getId()).getEventCounter());
        // the immediate run does not plan the next morning
        assertEquals(0, JobManager.instance().getAllJobRequestsForTag(UpdateCountersJob.Companion.getTAG()).size());
    }
}
