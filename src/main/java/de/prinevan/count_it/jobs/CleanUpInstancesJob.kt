/*
 * Carries out a one-time cleanup of counted instances, run as a background job. Instances are read
 * oldest first, and each subtraction is deleted together with the latest still-unmatched addition
 * of the same event. All deletes are applied as one batch through the content provider. A shared
 * preference flag is then set so that later runs return at once. scheduleJob replaces any pending
 * request and starts the job immediately.
 */
package de.prinevan.count_it.jobs

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.database.Cursor
import android.os.RemoteException
import android.preference.PreferenceManager

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest

import de.prinevan.count_it.Constants
import de.prinevan.count_it.EventCounterApp
import de.prinevan.count_it.data.provider.EventCounterContent
import de.prinevan.count_it.data.provider.EventCounterProvider
import de.prinevan.count_it.domain.Event
import de.prinevan.count_it.domain.Instance
import de.prinevan.count_it.util.Log

import java.util.Stack

import nl.qbusict.cupboard.Cupboard
import nl.qbusict.cupboard.convert.DefaultConverterFactory

class CleanUpInstancesJob : Job() {

    /**
     * Event and Instance must be registered on this private instance before cupboard can map
     * cursor rows to Instance objects in the loop.
     */
    private val cupboard: Cupboard = Cupboard(DefaultConverterFactory(true))
    init {
        cupboard.register(Event::class.java)
        cupboard.register(Instance::class.java)
    }

    override fun onRunJob(params: Params): Result {
        doCleanUpInstances(context)
        return Result.SUCCESS
    }

    /**
     * Guarded by PREF_INSTANCES_ARE_CLEAN. The flag is written once the query has been processed:
     * with an empty cursor, after a successful batch, or after a RemoteException or
     * OperationApplicationException has been logged. Either way the cleanup is not attempted
     * again.
     */
    private fun doCleanUpInstances(ctx: Context) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        if (sharedPrefs.getBoolean(Constants.PREF_INSTANCES_ARE_CLEAN, false)) {
            return
        }


        var cursor: Cursor? = null
        try {
            val contentResolver = ctx.contentResolver
            cursor = contentResolver.query(
                EventCounterContent.Instances.CONTENT_URI,
                EventCounterContent.Instances.PROJECTION,
                null,
                null,
                "instance_tstp ASC"
            )
            if (cursor!!.moveToFirst()) {

                // iterate from the oldest instance to the newest; each subtraction is deleted
                // together with the most recent addition of its event that is still open
                val operations =
                    ArrayList<ContentProviderOperation>()
                // LIFO pairing per event: for A1 A2 S1 A3 S2, S1 removes A2 and S2 removes A3, leaving
                // A1. A subtraction with no open addition is deleted alone.
                val openAdditionsByEvent = HashMap<Long?, Stack<Instance>>()
                // These counters feed only the log line below and have no effect on which rows are
                // deleted.
                var instanceCount = 0L
                var subtractionCount = 0L
                var removedAdditions = 0L

                val iterable = cupboard.withCursor(cursor)
                    .iterate(Instance::class.java)
                for (instance in iterable) {
                    ++instanceCount
                    // Each event id gets its own stack, so additions of one event are never paired
                    // with subtractions of another.
                    val openAdditions = openAdditionsByEvent.getOrPut(instance!!.eventId) { Stack() }
                    if (instance.type == Instance.Type.Subtraction) {
                        ++subtractionCount
                        // The subtraction is queued for deletion before the pairing check, so it
                        // is removed whether or not it finds a partner.
                        addInstanceToListOfOperations(operations, instance)
                        if (!openAdditions.empty()) {
                            addInstanceToListOfOperations(operations, openAdditions.pop())
                            ++removedAdditions
                        }
                    } else {
                        openAdditions.push(instance)
                    }
                }
                // Closes the iterator over the cursor. The cursor itself is closed again in the
                // finally block.
                iterable.close()
                Log.v(
                    EventCounterApp.TAG,
                    "no of instances, subtractions, removedAdditions, additions.size(): ",
                    instanceCount,
                    subtractionCount,
                    removedAdditions,
                    openAdditionsByEvent.values.sumOf { it.size }
                )
                // The provider receives all queued deletes in a single applyBatch call. For A1 A2
                // S1 A3 S2 that is four deletes: S1, A2, S2, A3.
                try {
                    ctx.contentResolver.applyBatch(
                        EventCounterProvider.AUTHORITY,
                        operations
                    )
                } catch (e: RemoteException) {
                    Log.e(EventCounterApp.TAG, "cannot applyBatch()", e)
                } catch (e: OperationApplicationException) {
                    Log.e(EventCounterApp.TAG, "cannot applyBatch()", e)
                }
            }
            sharedPrefs.edit().putBoolean(Constants.PREF_INSTANCES_ARE_CLEAN, true).apply()
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
    }

    /**
     * Queues a delete that matches exactly one row by its _id. The instance must already have an
     * id, or the !! throws.
     */
    private fun addInstanceToListOfOperations(
        operations: ArrayList<ContentProviderOperation>,
        instance: Instance
    ) {
        val builder = ContentProviderOperation.newDelete(EventCounterContent.Instances.CONTENT_URI)
        val selection =
            EventCounterContent.Instances.Columns._ID.getName() + " = ?"
        val selectionArgs =
            arrayOf(instance.id!!.toString())
        operations.add(builder.withSelection(selection, selectionArgs).build())
    }

    companion object {

        val TAG = "CleanUpInstancesJob"

        /**
         * Cancelling first leaves a single pending cleanup. The pref flag still makes repeated
         * runs no-ops.
         */
        fun scheduleJob(ctx: Context) {
            Log.v(
                EventCounterApp.TAG,
                "************** scheduling CleanUpInstancesJob..."
            )
            JobManager.create(ctx).cancelAllForTag(TAG)
            JobRequest.Builder(TAG)
                .startNow()
                .build()
                .schedule()
        }
    }
}
