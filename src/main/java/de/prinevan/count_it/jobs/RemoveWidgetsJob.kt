package de.prinevan.count_it.jobs

import android.content.Context

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat

import de.prinevan.count_it.util.Log
import de.prinevan.count_it.widget.WidgetUtils

class RemoveWidgetsJob : Job() {
    override fun onRunJob(params: Params): Result {
        // The key must match the one written in scheduleJob.
        val appWidgetIds = params.extras.getIntArray("p_appWidgetIds")
        WidgetUtils.removeScrollingWidgets(context, appWidgetIds)
        return Result.SUCCESS
    }

    companion object {
        val TAG = "RemoveWidgetsJob"

        fun scheduleJob(ctx: Context, appWidgetIds: IntArray) {
            Log.v("eventcounter", "************** scheduling RemoveWidgetsJob...")
            // Drops any pending removal, so only ids from the latest call are processed.
            JobManager.create(ctx).cancelAllForTag(TAG)
            val bundle = PersistableBundleCompat()
            bundle.putIntArray("p_appWidgetIds", appWidgetIds)
            JobRequest.Builder(TAG)
                .startNow()
                .addExtras(bundle)
                .build()
                .schedule()
        }
    }
}
