/*
 * Runs the instance clean-up job and checks which instances survive it. Each instance gets a
 * timestamp one minute after the previous one, so storage order follows call order, and the job is
 * scheduled and then executed synchronously through JobRunner.
 */
package de.prinevan.count_it;

import static org.junit.Assert.assertEquals;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.jobs.CleanUpInstancesJob;

import static de.prinevan.count_it.domain.Instance.Type.Addition;
import static de.prinevan.count_it.domain.Instance.Type.Subtraction;

@RunWith(RobolectricTestRunner.class)
public class CleanUpTest extends TestData {

    /**
     * Shared by every add call in a test and advanced before use, so timestamps grow strictly with
     * each call.
     */
    private long minute;

    @Test
    public void subtractionsGoWithTheirLatestOpenAdditionOnce() {
        // Expected outcome: the subtraction before any addition goes, the middle subtraction takes
        // the addition just before it, the last takes coffee's third addition across tea's, and
        // only the first addition survives.
        Event coffee = addEvent("coffee", 0, 0, 3, 1, 1);
        Event tea = addEvent("tea", 0, 0, 3, 1, 2);
        add(coffee, Subtraction);
        Instance a1 = add(coffee, Addition);
        add(coffee, Addition);
        add(coffee, Subtraction);
        add(coffee, Addition);
        Instance teaAddition = add(tea, Addition);
        add(coffee, Subtraction);

        assertEquals(Job.Result.SUCCESS, cleanUp());
        assertEquals(Arrays.asList(a1.getId(), teaAddition.getId()), instanceIds());

        // A subtraction added after the first run must survive a second run, and the first
        // addition stays with it.
        Instance later = add(coffee, Subtraction);
        cleanUp();
        assertEquals(Arrays.asList(a1.getId(), teaAddition.getId(), later.getId()), instanceIds());
    }

    private Instance add(Event event, Instance.Type type) {
        // The first call gets minute 1, that is 1_700_000_000_000 + 60_000, the second
        // 1_700_000_120_000.
        return addInstance(event, 1_700_000_000_000L + ++minute * 60_000, type);
    }

    /**
     * The job is scheduled first because JobRunner only runs a request that JobManager already
     * holds for the tag.
     */
    private Job.Result cleanUp() {
        CleanUpInstancesJob.Companion.scheduleJob(ctx);
        return JobRunner.run(ctx, CleanUpInstancesJob.Companion.getTAG());
    }

    /**
     * Ids come in the provider's query order, which the assertions expect to be storage order.
     */
    private List<Long> instanceIds() {
        List<Long> ids = new ArrayList<>();
        for (Instance instance : cupboard.withContext(ctx).query(EventCounterContent.Instances.CONTENT_URI, Instance.class).query()) {
            ids.add(instance.getId());
        }
        return ids;
    }
}
