/*
 * Sends the boot broadcast, lets the main looper deliver it, and then reads the requests that
 * JobManager holds. The recount job must be present both as an immediate run and as a
 * non-immediate one, and the achievements check must be scheduled as well.
 */
package de.prinevan.count_it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import de.prinevan.count_it.jobs.CheckAchievementsJob;
import de.prinevan.count_it.jobs.UpdateCountersJob;

@RunWith(RobolectricTestRunner.class)
public class BootTest extends TestData {

    @Test
    public void bootSchedulesRecountNowAndNextMorningAndTheSummaryCheck() {
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The set keeps each recount's immediate flag; a request without extras counts as false,
        // so {true, false} needs at least one of each and allows no third value.
        Set<Boolean> immediate = new HashSet<>();
        for (JobRequest recount : JobManager.instance().getAllJobRequestsForTag(UpdateCountersJob.Companion.getTAG())) {
            immediate.add(recount.getExtras() != null && recount.getExtras().getBoolean("p_isImmediate", false));
        }
        assertEquals(new HashSet<>(Arrays.asList(true, false)), immediate);
        assertFalse(JobManager.instance().getAllJobRequestsForTag(CheckAchievementsJob.Companion.getTAG()).isEmpty());
    }
}
