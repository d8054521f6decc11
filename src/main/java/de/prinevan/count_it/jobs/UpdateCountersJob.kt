/*
 * Recomputes each event's stored counter as the number of its instances that fall in the event's
 * current day, week or month. Each result is written back through the content provider, and a
 * widget update is scheduled for that event. Runs share one TAG and are told apart by the
 * PARAM_IS_IMMEDIATE_JOB extra. Immediate runs are started on demand and do not reschedule. Daily
 * runs reschedule themselves for just after the next local midnight. cancelPending removes only
 * the requests of the same kind, so an immediate run never drops the pending daily one.
 */
package de.prinevan.count_it.jobs

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat

import de.prinevan.count_it.Constants
import de.prinevan.count_it.EventCounterApp
import de.prinevan.count_it.data.provider.EventCounterContent
import de.prinevan.count_it.domain.Event
import de.prinevan.count_it.domain.Instance
import de.prinevan.count_it.util.Log
import de.prinevan.count_it.widget.WidgetUtils

import nl.qbusict.cupboard.Cupboard
import nl.qbusict.cupboard.convert.DefaultConverterFactory

import org.joda.time.DateTime
import org.joda.time.DateTimeConstants

class UpdateCountersJob : Job() {

    /**
     * Describes a half-open interval [start, end) in local time.
     */
    data class DateTimePair(val start: DateTime, val end: DateTime)

    private val cupboard = Cupboard(DefaultConverterFactory(true))

    init {
        cupboard.register(Event::class.java)
        cupboard.register(Instance::class.java)
    }

    override fun onRunJob(params: Params): Result {

        // A missing extra reads as false, so such a run counts as a daily one.
        val isImmediate = params.extras.getBoolean(Constants.PARAM_IS_IMMEDIATE_JOB, false)

        val eventsIterable = cupboard
                .withContext(context)
                .query(EventCounterContent.Events.CONTENT_URI, Event::class.java)
                .query()
        // Events without an id are skipped. The id alone is passed on, and the event is re-read
        // from its URI.
        for (event in eventsIterable) {
            event.id?.let { calculateEventCounter(it) }
        }
        eventsIterable.close()

        // The daily reschedule happens after all events are processed. An exception thrown
        // earlier, such as the one for an invalid timespan, skips it.
        if (!isImmediate) {
            rescheduleJobToStartAgainTomorrowMorning()
        }

        return Result.SUCCESS
    }

    fun rescheduleJobToStartAgainTomorrowMorning() {
        scheduleJobToRunNextMorning(context)
    }

    /**
     * Stores the event's instance count for its current timespan in EVENT_COUNTER and schedules
     * its widget updates. A missing event does nothing.
     */
    private fun calculateEventCounter(eventId: Long) {
        val eventUri = ContentUris.withAppendedId(EventCounterContent.Events.CONTENT_URI, eventId)
        val event = cupboard.withContext(context).get(eventUri, Event::class.java)
        if (event != null) {
            val (timespanStart, timespanEnd) = getDateTimePairForTimespan(event)
            // The bounds are inclusive start and exclusive end, so an instance at exactly midnight
            // counts toward the new day.
            val selection = (EventCounterContent.Instances.Columns.EVENT_ID.getName() + " = ? AND "
                    + EventCounterContent.Instances.Columns.INSTANCE_TSTP + " >= ? AND "
                    + EventCounterContent.Instances.Columns.INSTANCE_TSTP + " < ?")
            var c: Cursor? = null
            try {
                event.id?.let { id ->
                    c = context.contentResolver
                            .query(EventCounterContent.Instances.CONTENT_URI,
                                    EventCounterContent.Instances.PROJECTION,
                                    selection,
                                    arrayOf(id.toString(),
                                            timespanStart.millis.toString(),
                                            timespanEnd.millis.toString()),
                                    "instance_tstp ASC")
                    c?.let {
                        // The counter is the row count of the cursor. No rows are read.
                        event.eventCounter = it.count
                        val values = ContentValues()
                        values.put(EventCounterContent.Events.Columns.EVENT_COUNTER.getName(), event.eventCounter)
                        context.contentResolver.update(eventUri, values, null, null)
                    }
                }
                // Runs for every event that was found, after its counter update.
                WidgetUtils.scheduleWidgetUpdates(context, eventId)
            } finally {
                if (c != null) {
                    c!!.close()
                }
            }
        }
    }

    /**
     * Maps counterTimespan 0, 1 and 2 to the current day, ISO week and month. Any other value
     * throws.
     */
    private fun getDateTimePairForTimespan(event: Event): DateTimePair {
        return when (event.counterTimespan) {
            0 -> {
                val start = DateTime().withTimeAtStartOfDay()
                val end = start.plusDays(1)
                DateTimePair(start, end)
            }
            1 -> {
                // On Thursday at 14:00 this gives Monday 00:00 of the same week to the following
                // Monday 00:00.
                val start = DateTime().withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay()
                val end = start.plusWeeks(1)
                DateTimePair(start, end)
            }
            2 -> {
                // On the 17th at 14:00 this gives the 1st at 00:00 to the 1st of next month.
                val start = DateTime().withDayOfMonth(1).withTimeAtStartOfDay()
                val end = start.plusMonths(1)
                DateTimePair(start, end)
            }
            else -> {
                throw IllegalStateException("CounterTimeSpan must be 0, 1 or 2, was: " + event.counterTimespan)
            }
        }
    }

    companion object {

        val TAG = "UpdateCountersJob"

        private val ONE_MINUTE = (1000 * 60).toLong()
        private val TEN_MINUTES = ONE_MINUTE * 10
        private val DAY_IN_MILLIS = ONE_MINUTE * 60 * 24

        fun scheduleImmediateJob(ctx: Context) {
            Log.v(EventCounterApp.TAG, "************** scheduling immediate UpdateCountersJob...")
            // Shares TAG with the daily job but leaves a pending next-morning run in place.
            cancelPending(ctx, true)
            val bundle = PersistableBundleCompat()
            bundle.putBoolean(Constants.PARAM_IS_IMMEDIATE_JOB, true)
            JobRequest.Builder(TAG)
                .startNow()
                .addExtras(bundle)
                .build()
                .schedule()
        }

        /**
         * Cancels only the TAG requests whose immediate flag equals the argument. Requests without
         * extras count as daily.
         */
        private fun cancelPending(ctx: Context, immediate: Boolean) {
            val manager = JobManager.create(ctx)
            manager.getAllJobRequestsForTag(TAG)
                .filter { (it.extras?.getBoolean(Constants.PARAM_IS_IMMEDIATE_JOB, false) ?: false) == immediate }
                .forEach { manager.cancel(it.jobId) }
        }

        fun scheduleJobToRunNextMorning(ctx: Context) {
            Log.v(EventCounterApp.TAG, "************** scheduling daily UpdateCountersJob...")
            cancelPending(ctx, false)
            // Next local midnight. At 23:00 this is one hour away.
            val timeAtWhichToStartJob = DateTime.now().plusDays(1).withTimeAtStartOfDay().millis
            var nextAlarmInMs = timeAtWhichToStartJob - DateTime.now().millis
            nextAlarmInMs += 5 // a few extra milliseconds past midnight
            // At 23:00 the window runs from 3,600,005 ms to 10 minutes later.
            JobRequest.Builder(TAG)
                .setExecutionWindow(
                    nextAlarmInMs,
                    nextAlarmInMs + TEN_MINUTES
                )
                .build()
                .schedule()
        }
    }
}
