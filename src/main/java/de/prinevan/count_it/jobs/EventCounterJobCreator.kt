/*
 * Lets the job library obtain a fresh job instance from a tag string, with each known TAG constant
 * mapped to its own job class. An unrecognised tag is logged and answered with null, so no job is
 * created for it.
 */
package de.prinevan.count_it.jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

import de.prinevan.count_it.EventCounterApp
import de.prinevan.count_it.util.Log

class EventCounterJobCreator : JobCreator {
    override fun create(tag: String): Job? {
        return when {
            UpdateCountersJob.TAG == tag -> UpdateCountersJob()
            CleanUpInstancesJob.TAG == tag -> CleanUpInstancesJob()
            UpdateWidgetsJob.TAG == tag -> UpdateWidgetsJob()
            CheckAchievementsJob.TAG == tag -> CheckAchievementsJob()
            UpdateScrollingWidgetsJob.TAG == tag -> UpdateScrollingWidgetsJob()
            RemoveWidgetsJob.TAG == tag -> RemoveWidgetsJob()
            else -> {
                Log.d(EventCounterApp.TAG, "***** Tag not handled in JobCreator: $tag")
                null
            }
        }
    }
}
