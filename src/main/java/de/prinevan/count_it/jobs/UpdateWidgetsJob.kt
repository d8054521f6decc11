/*
 * Runs a background job that refreshes the widgets of a single event, identified by an id carried
 * in the request extras. scheduleJob drops any pending request for the same id, stores the id
 * under Constants.PARAM_ID and queues a request that starts at once. When the job runs, onRunJob
 * reads the id back and passes it to WidgetUtils.updateWidget, together with a Cupboard whose
 * three entity classes were registered in init.
 */
package de.prinevan.count_it.jobs

import android.content.Context
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import de.prinevan.count_it.Constants
import de.prinevan.count_it.EventCounterApp
import de.prinevan.count_it.domain.Event
import de.prinevan.count_it.domain.Instance
import de.prinevan.count_it.domain.WidgetEvent
import de.prinevan.count_it.util.Log
import de.prinevan.count_it.widget.WidgetUtils
import nl.qbusict.cupboard.Cupboard
import nl.qbusict.cupboard.convert.DefaultConverterFactory

class UpdateWidgetsJob : Job() {
    private val cupboard = Cupboard(DefaultConverterFactory(true))

    init {
        cupboard.register(WidgetEvent::class.java)
        cupboard.register(Event::class.java)
        cupboard.register(Instance::class.java)
    }

    override fun onRunJob(params: Params): Result {
        // A request without the id in its extras yields -1, which is passed on unchanged.
        val id = params.extras.getLong(Constants.PARAM_ID, -1L)
        WidgetUtils.updateWidget(context, cupboard, id)
        // Success is reported whatever updateWidget did, so the job is never retried.
        return Result.SUCCESS
    }

    companion object {
        val TAG = "UpdateWidgetsJob"

        fun scheduleJob(ctx: Context, eventId: Long) {
            Log.v(EventCounterApp.TAG, "************** scheduling UpdateWidgetsJob...")

            val jobManager = JobManager.create(ctx)
            // A pending request for the same event id is replaced; those of other events stay.
            jobManager.getAllJobRequestsForTag(TAG)
                .filter { it.extras?.getLong(Constants.PARAM_ID, -1L) == eventId }
                .forEach { jobManager.cancel(it.jobId) }
            val extras = PersistableBundleCompat()
            // The id written here is what onRunJob reads back and what the cancel filter above
            // compares against.
            extras.putLong(Constants.PARAM_ID, eventId)
            JobRequest.Builder(TAG).startNow().addExtras(extras).build().schedule()
        }
    }
}
