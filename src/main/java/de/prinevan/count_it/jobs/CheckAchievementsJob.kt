/*
 * Runs the achievement check and works out when it should run next. scheduleJob first cancels any
 * pending request under TAG, so at most one remains from this path. It then reads the
 * notification-frequency preference and picks the next local midnight, next week's Monday or the
 * first of next month. It schedules a one-shot request whose window opens at that moment and stays
 * open for EXECUTION_WINDOW_TOLERANCE. "never" and any unrecognised value schedule nothing. When
 * the job fires, onRunJob hands off to NotificationHandler and always reports success.
 */
package de.prinevan.count_it.jobs

import android.content.Context
import android.preference.PreferenceManager

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest

import de.prinevan.count_it.Constants
import de.prinevan.count_it.EventCounterApp
import de.prinevan.count_it.NotificationHandler
import de.prinevan.count_it.util.Log

import org.joda.time.DateTime
import org.joda.time.DateTimeConstants

class CheckAchievementsJob : Job() {
    override fun onRunJob(params: Params): Result {
        Log.v(EventCounterApp.TAG, "************** running CheckAchievementsJob...")
        NotificationHandler(context).doHandleAchievementCheckAlarm()
        return Result.SUCCESS
    }

    companion object {
        val TAG = "CheckAchievementsJob"

        val ONE_MINUTE = 1000 * 60L
        val ONE_HOUR = ONE_MINUTE * 60
        val EXECUTION_WINDOW_TOLERANCE =
                ONE_HOUR // we tolerate up to an hour delay

        /**
         * Needs to be called again after each run to keep the check recurring, because each call
         * schedules only a single run.
         */
        fun scheduleJob(ctx: Context) {
            Log.v(
                EventCounterApp.TAG,
                "************** scheduling CheckAchievementsJob..."
            )
            JobManager.create(ctx).cancelAllForTag(TAG)
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val notificationFrequency =
                sharedPrefs.getString(Constants.KEY_NOTIFICATION_FREQUENCY, "daily")
            val timeAtWhichToStartJob: Long
            // Daily: at Tue 15:30 the target is Wed 00:00.
            if ("daily" == notificationFrequency) {
                timeAtWhichToStartJob =
                    DateTime.now().withTimeAtStartOfDay().plusDays(1).millis
            } else if ("weekly" == notificationFrequency) {
                // withDayOfWeek(MONDAY) moves back to this ISO week's Monday, and plusWeeks(1)
                // moves to the next one. From Wed 15:30 or from Mon 09:00 alike, the target is the
                // following Monday at 00:00.
                timeAtWhichToStartJob = DateTime.now()
                    .withTimeAtStartOfDay().withDayOfWeek(DateTimeConstants.MONDAY)
                    .plusWeeks(1).millis
            } else if ("monthly" == notificationFrequency) {
                // Monthly: on 17 March the target is 1 April 00:00.
                timeAtWhichToStartJob = DateTime.now()
                    .withTimeAtStartOfDay().withDayOfMonth(1).plusMonths(1).millis
            } else if ("never" == notificationFrequency) {
                if (Log.isLogEnabled()) Log.v(
                    EventCounterApp.TAG,
                    "no further alarms are going to be scheduled"
                )
                return
            } else {
                if (Log.isLogEnabled()) Log.v(
                    EventCounterApp.TAG,
                    "no further alarms are going to be scheduled"
                )
                return
            }
            // Always positive, since every target above lies after the current instant. The window
            // needs a delay relative to now, not an absolute time.
            val nextAlarmInMs = timeAtWhichToStartJob - DateTime.now().millis
            if (Log.isLogEnabled()) Log.v(
                EventCounterApp.TAG,
                "next scheduled alarm in $nextAlarmInMs milliseconds at: $timeAtWhichToStartJob - " + DateTime(
                    timeAtWhichToStartJob
                )
            )
            // The window runs from the target to one hour after it. At 23:00 with "daily", that is
            // 1h to 2h from now.
            JobRequest.Builder(TAG)
                .setExecutionWindow(
                    nextAlarmInMs,
                    nextAlarmInMs
                            + EXECUTION_WINDOW_TOLERANCE
                )
                .build()
                .schedule()
        }
    }
}
