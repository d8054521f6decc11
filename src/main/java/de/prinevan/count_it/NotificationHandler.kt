/*
 * Runs the periodic achievement check for event counters kept per daily (0), weekly (1) and
 * monthly (2) timespan. doHandleAchievementCheckAlarm reads and overwrites the last-run timestamp
 * in the default shared preferences, then works out which timespans have rolled over. For each
 * one, handleEventType first collects events created before the current period began, then zeroes
 * every counter of that timespan. The per-timespan messages are merged into one notification that
 * opens ReportListActivity, and the next check is always scheduled, even if a step throws. Event
 * and Instance must be registered with Cupboard before any query runs.
 */
package de.prinevan.count_it

import android.annotation.TargetApi
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat

import de.prinevan.count_it.data.provider.EventCounterContent
import de.prinevan.count_it.domain.Event
import de.prinevan.count_it.domain.Instance
import de.prinevan.count_it.jobs.CheckAchievementsJob
import de.prinevan.count_it.reports.ReportListActivity
import de.prinevan.count_it.util.AndroidLogger
import de.prinevan.count_it.util.AndroidNotificationBuilder
import de.prinevan.count_it.util.AndroidPreferences
import de.prinevan.count_it.util.IntentUtils
import de.prinevan.count_it.util.Log
import de.prinevan.count_it.util.Logger
import de.prinevan.count_it.util.NotificationBuilder
import de.prinevan.count_it.util.Preferences

import java.text.MessageFormat
import java.util.Arrays

import nl.qbusict.cupboard.Cupboard
import nl.qbusict.cupboard.convert.DefaultConverterFactory

import org.joda.time.DateTime
import org.joda.time.DateTimeConstants

class NotificationHandler(
        val ctx: Context
) {
    private val prefs: Preferences = AndroidPreferences(ctx)
    private val logger: Logger = AndroidLogger()
    /**
     * Event and Instance are registered in init, which runs before any method can query through
     * this instance.
     */
    private val cupboard = Cupboard(DefaultConverterFactory(true))

    init {
        cupboard.register(Event::class.java)
        cupboard.register(Instance::class.java)
    }

    /**
     * The finally block reschedules the job even when a query or reset throws, so one failing run
     * does not stop later checks.
     */
    fun doHandleAchievementCheckAlarm() {
        try {
            Log.v(EventCounterApp.TAG, "doHandleAchievementCheckAlarm")

            val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            // On the first run the stored value is 0, so lastDate is in 1970; the year comparison
            // in isNextMonth is then true, and monthly events are handled.
            val lastNotifyTstp = defaultPrefs.getLong(Constants.PREF_LAST_NOTIFICATION_COSUMED_AT, 0)

            val now = DateTime.now()
            val editor = defaultPrefs.edit()
            // The new timestamp is committed synchronously before any work is done, so if a later
            // step throws, the next run compares against this run's time and does not repeat the
            // same rollover.
            editor.putLong(Constants.PREF_LAST_NOTIFICATION_COSUMED_AT, now.millis).commit()
            val lastDate = DateTime().withMillis(lastNotifyTstp)

            // The wrappers are added monthly, then weekly, then daily, and the message lines
            // appear in that order.
            val msgList = arrayListOf<NotificationWrapper>()

            // timespan types: 0 = daily, 1 = weekly, 2 = monthly
            if (isNextMonth(now, lastDate)) {
                msgList.add(handleEventType(2))
            }

            if (isNextWeek(now, lastDate)) {
                msgList.add(handleEventType(1))
            }

            // Daily events are handled on every run, with no rollover check.
            msgList.add(handleEventType(0))

            val sb = StringBuilder()
            val warnNotificationIds = arrayListOf<Long>()
            var warningCount: Long = 0
            // Wrappers without ids are skipped. For example, monthly with ids [3,8] and daily with
            // [5] give warningCount 3 and two newline-separated lines.
            for (timespanMsg in msgList) {
                if (timespanMsg.ids.size > 0) {
                    warningCount += timespanMsg.ids.size.toLong()
                    warnNotificationIds.addAll(timespanMsg.ids)

                    if (sb.length > 0)
                        sb.append('\n')
                    sb.append(timespanMsg.msgString)
                }
            }

            // When nothing is found, no notification is shown, but the counters have already been
            // reset.
            if (warningCount > 0) {
                val header = MessageFormat.format(ctx.getString(R.string.notify_header), warningCount)
                val message = sb.toString()
                createNotification(header, message, warnNotificationIds, now)
            }

            Log.v(EventCounterApp.TAG, "All events reset...")

        } finally {
            scheduleNextAchievementCheck()
        }
    }

    fun scheduleNextAchievementCheck() {
        CheckAchievementsJob.scheduleJob(ctx)
    }

    /**
     * The check is true when the year is later, or when the month number is higher within a
     * comparison that ignores the year. For example, previous 15 May and now 2 June gives 6 > 5,
     * so it is true.
     */
    private fun isNextMonth(now: DateTime, previous: DateTime): Boolean {
        return now.year > previous.year || now.monthOfYear > previous.monthOfYear
    }

    /**
     * It compares week numbers, and treats a drop from a week above 40 to one below 10 as a year
     * change. For example, previous week 52 and now week 1 give true.
     */
    private fun isNextWeek(now: DateTime, previous: DateTime): Boolean {
        return now.weekOfWeekyear > previous.weekOfWeekyear || (now.weekOfWeekyear < 10 && previous.weekOfWeekyear > 40)
    }

    /**
     * The wrapper is built from the query before the reset runs, so the report lists the events as
     * they were before zeroing.
     */
    private fun handleEventType(timespanType: Int): NotificationWrapper {
        val msg = createNotificationWrapper(timespanType)
        resetEvents(timespanType)
        return msg
    }

    /**
     * Every event of the timespan has EVENT_COUNTER set to 0, not only the events the query
     * returned.
     */
    private fun resetEvents(timespanType: Int) {
        // now reset all events with given timespan
        val contentValues = ContentValues()
        contentValues.put(EventCounterContent.Events.Columns.EVENT_COUNTER.name, 0)
        val whereClause = EventCounterContent.Events.Columns.COUNTER_TIMESPAN.toString() + " = ?"
        val whereParam = arrayOf(timespanType.toString())
        ctx.contentResolver.update(EventCounterContent.Events.CONTENT_URI, contentValues, whereClause, whereParam)
    }

    /**
     * It computes the start of the current period and collects events created before it. For
     * example, weekly on a Wednesday at 10:00 gives Monday 00:00 of the same week, and monthly
     * gives the 1st at 00:00.
     */
    private fun createNotificationWrapper(timespanType: Int): NotificationWrapper {
        val retVal = NotificationWrapper()

        var timespanMsg = "unknown"
        val now = DateTime.now()
        var previous: DateTime? = null

        when (timespanType) {
            0 -> {
                previous = now.withTimeAtStartOfDay()
                timespanMsg = "daily"
            }
            1 -> {
                previous = now.withTimeAtStartOfDay().withDayOfWeek(DateTimeConstants.MONDAY)
                timespanMsg = "weekly"
            }
            2 -> {
                previous = now.withTimeAtStartOfDay().withDayOfMonth(1)
                timespanMsg = "monthly"
            }
            else -> {
                // The exception goes up through the caller; only its finally block runs, and that
                // block reschedules.
                throw IllegalArgumentException("timespanType invalid: " + timespanType)
            }
        }

        if (Log.isLogEnabled()) Log.v(EventCounterApp.TAG, "looking for " + timespanMsg + " events created prior to " + previous.toString() + ", " + previous!!.millis)

        val query = cupboard.withContext(ctx).query(EventCounterContent.Events.CONTENT_URI, Event::class.java)
        val whereClause = EventCounterContent.Events.Columns.COUNTER_TIMESPAN.toString() + " = ? AND " + EventCounterContent.Events.Columns.CREATED + " < ? "
        // The parameters bind in order: the timespan number, then the start of the period in epoch
        // millis.
        val whereParam = arrayOf(timespanType.toString(), previous!!.millis.toString())
        val events = query.withSelection(whereClause, *whereParam).query()

        var eventCount: Long = 0
        for (event in events) {
            retVal.ids.add(event.id)
            eventCount++
        }

        // msgString stays null when no event matched, and the caller skips such wrappers.
        if (retVal.ids.size > 0) {
            val newMsg = MessageFormat.format(getBaseNotificationString(timespanType), eventCount)
            retVal.msgString = newMsg
        }

        events.close()
        return retVal
    }

    /**
     * Any type other than 0 or 1 falls to the monthly string; createNotificationWrapper passes
     * only 0, 1 or 2.
     */
    private fun getBaseNotificationString(timespanType: Int): String {
        when (timespanType) {
            0 -> return ctx.getString(R.string.notify_daily_reports)
            1 -> return ctx.getString(R.string.notify_weekly_reports)
            else -> return ctx.getString(R.string.notify_monthly_reports)
        }
    }

    private fun createNotification(header: String, message: String, ids: MutableList<Long>, now: DateTime) {
        Log.v(EventCounterApp.TAG, "****creating notification: $now, header: $header, ids: ${Arrays.toString(ids.toLongArray())} msg: $message")


        // The ids are joined with commas for the intent extra. For example, [4, 7, 9] becomes
        // "4,7,9".
        val idList = StringBuilder()
        for (id in ids) {
            if (idList.length != 0) {
                idList.append(',')
            }
            idList.append(id)
        }

        val notificationIntent = Intent(ctx, ReportListActivity::class.java)
        notificationIntent.action = Constants.NOTIFICATION_ACTION
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        notificationIntent.putExtra(Constants.EXTRA_NOTIFICATION_TIMESTAMP, now.millis)
        notificationIntent.putExtra(Constants.EXTRA_NOTIFICATION_REPORT_IDS, idList.toString())
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification replace the extras
        // of the previous pending intent, instead of creating a second one.
        val contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        Log.v(EventCounterApp.TAG, "notificationIntent:")
        IntentUtils.debugIntent(notificationIntent, EventCounterApp.TAG)

        val builder = AndroidNotificationBuilder(ctx, prefs, logger)
                .setSmallIconId(R.drawable.ic_stat_notify)
                .setTag(Constants.NOTIFICATION_TAG)
                .setContentTitle(ctx.getString(R.string.title_activity_report_list))
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(header)

        // Each block adds only the options the running API level supports; the checks are
        // independent, so newer devices get all three.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addLollipopOptions(defaultPrefs, builder, header)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            addJellyBeanMR2Options(defaultPrefs, builder)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            addJellyBeanOptions(defaultPrefs, builder)
        }

        builder.setPendingIntent(contentIntent).build()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun addLollipopOptions(prefs: SharedPreferences, builder: NotificationBuilder, summary: String) {
        // An unset preference defaults to "secret". An unrecognised value leaves the visibility as
        // the builder had it.
        val lockScreenVisibility = prefs.getString(Constants.KEY_NOTIFICATION_LOCKSCREEN, "secret")
        if ("secret" == lockScreenVisibility) {
            builder.setVisibility(Notification.VISIBILITY_SECRET)
        } else if ("private" == lockScreenVisibility) {
            builder.setVisibility(Notification.VISIBILITY_PRIVATE)
            // In private mode the lock screen shows only the title and the header count; the
            // per-timespan message text is hidden.
            val publicVersion = NotificationCompat.Builder(ctx)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(ctx.getString(R.string.title_activity_report_list))
                    .setContentText(summary)
                    .build()
            builder.setPublicVersion(publicVersion)
        } else if ("public" == lockScreenVisibility) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        }
    }

    private fun addJellyBeanMR2Options(prefs: SharedPreferences, builder: NotificationBuilder) {
        // Wear forwarding is off by default, so the notification stays local unless the preference
        // is enabled.
        if (prefs.getBoolean(Constants.KEY_NOTIFICATION_WEAR, false)) {
            builder.setLocalOnly(false)
        } else {
            builder.setLocalOnly(true)
        }
    }

    private fun addJellyBeanOptions(prefs: SharedPreferences, builder: NotificationBuilder) {
        // When the icon preference is unset or false, PRIORITY_MIN is used.
        if (prefs.getBoolean(Constants.KEY_NOTIFICATION_ICON, false)) {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MIN)
        }
    }

    /**
     * One wrapper is produced per handled timespan. It holds the ids of events created before that
     * period began, and the formatted line when there is at least one id.
     */
    private class NotificationWrapper() {
        internal var msgString: String? = null
        internal var ids: MutableList<Long> = arrayListOf()
    }

}
