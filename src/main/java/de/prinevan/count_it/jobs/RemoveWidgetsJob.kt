/*
 * Removes scrolling widgets for a set of widget ids, run in the background. scheduleJob merges the
 * ids of any pending removal into the new request, cancels the old requests and schedules one
 * immediate job with the combined ids. onRunJob passes those ids on to WidgetUtils.
 */
package de.prinevan.count_it.jobs

import android.content.Context

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat

import de.prinevan.count_it.Constants
import de.prinevan.count_it.EventCounterApp
import de.prinevan.count_it.util.Log
import de.prinevan.count_it.widget.WidgetUtils

class RemoveWidgetsJob : Job() {
    override fun onRunJob(params: Params): Result {
        // Reads the ids from the extras that scheduleJob stored under PARAM_APP_WIDGET_IDS.
        val appWidgetIds = params.extras.getIntArray(Constants.PARAM_APP_WIDGET_IDS)
        WidgetUtils.removeScrollingWidgets(context, appWidgetIds)
        return Result.SUCCESS
    }

    companion object {
        val TAG = "RemoveWidgetsJob"

        fun scheduleJob(ctx: Context, appWidgetIds: IntArray) {
            Log.v(EventCounterApp.TAG, "************** scheduling RemoveWidgetsJob...")
            val jobManager = JobManager.create(ctx)
            // A pending removal is replaced by this one, which takes over its ids.
            val pendingIds = jobManager.getAllJobRequestsForTag(TAG)
                .flatMap { it.extras?.getIntArray(Constants.PARAM_APP_WIDGET_IDS)?.asList() ?: emptyList() }
            jobManager.cancelAllForTag(TAG)
            val bundle = PersistableBundleCompat()
            // Pending ids come first, then the new ones. Pending [3, 4] plus new [5] gives [3, 4,
            // 5]. Duplicates are kept.
            bundle.putIntArray(Constants.PARAM_APP_WIDGET_IDS, pendingIds.toIntArray() + appWidgetIds)
            JobRequest.Builder(TAG)
                .startNow()
                .addExtras(bundle)
                .build()
                .schedule()
        }
    }
}
