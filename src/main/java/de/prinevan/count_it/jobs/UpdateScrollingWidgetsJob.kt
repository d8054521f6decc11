/*
 * Schedules and runs a background job that refreshes the scrolling widgets. Each job instance
 * builds its own Cupboard and registers the three entity classes before onRunJob hands it, with
 * the job's context, to WidgetUtils.updateScrollingWidgets. scheduleJob queues a request that
 * starts at once under the class tag.
 */
package de.prinevan.count_it.jobs

import android.content.Context
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import de.prinevan.count_it.EventCounterApp
import de.prinevan.count_it.domain.Event
import de.prinevan.count_it.domain.Instance
import de.prinevan.count_it.domain.WidgetEvent
import de.prinevan.count_it.util.Log
import de.prinevan.count_it.widget.WidgetUtils
import nl.qbusict.cupboard.Cupboard
import nl.qbusict.cupboard.convert.DefaultConverterFactory

class UpdateScrollingWidgetsJob : Job() {
    private val cupboard = Cupboard(DefaultConverterFactory(true))

    init {
        cupboard.register(WidgetEvent::class.java)
        cupboard.register(Event::class.java)
        cupboard.register(Instance::class.java)
    }

    override fun onRunJob(params: Params): Result {
        WidgetUtils.updateScrollingWidgets(context, cupboard)
        return Result.SUCCESS
    }

    companion object {
        val TAG = "UpdateScrollingWidgetsJob"

        fun scheduleJob(ctx: Context) {
            Log.v(EventCounterApp.TAG, "************** scheduling UpdateScrollingWidgetsJob...")

            val jobManager = JobManager.create(ctx)
            // Pending requests under this tag are cancelled first, so repeated calls replace the
            // waiting request instead of stacking one refresh per call.
            jobManager.cancelAllForTag(TAG)
            JobRequest.Builder(TAG).startNow().build().schedule()
        }
    }
}
