package com.evernote.android.job;

import android.content.Context;

import com.evernote.android.job.util.JobCat;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Runs a job that the app scheduled, the way android-job's platform service does: the pending
 * request goes through JobManager's creators and executor.
 */
public final class JobRunner {

    private JobRunner() {
    }

    /** Runs the pending request with this tag and waits for its result. */
    public static Job.Result run(Context ctx, String tag) {
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(tag);
        if (requests.isEmpty()) {
            throw new AssertionError("no job scheduled for " + tag);
        }
        JobRequest request = requests.iterator().next();
        return new JobProxy.Common(ctx, new JobCat("JobRunner"), request.getJobId()).executeJobRequest(request, null);
    }

    /** JobManager is a process-wide singleton; each test's Application must get its own. */
    public static void reset() throws Exception {
        Field instance = JobManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
