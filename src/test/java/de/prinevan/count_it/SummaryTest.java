/*
 * Tests for the periodic achievement check: it resets counters whose period has ended, posts a
 * grouped summary notification, and plans its next run through the job library. The Joda clock is
 * fixed to a Wednesday noon before every test and restored after it, so job start offsets become
 * absolute times by adding them to NOW. Tests store events with counter 5 and a creation time, and
 * set the preference holding the last check time. They run the check either as a job or directly
 * through NotificationHandler, then read the notification posted with tag reports_notification and
 * id 10.
 */
package de.prinevan.count_it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.JobRunner;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;
import java.util.Set;

import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.jobs.CheckAchievementsJob;
import de.prinevan.count_it.reports.ReportListActivity;
import de.prinevan.count_it.util.AndroidNotificationBuilder;

@RunWith(RobolectricTestRunner.class)
public class SummaryTest extends TestData {

    private static final DateTime NOW = new DateTime(2024, 5, 15, 12, 0); // a Wednesday
    /**
     * A creation time far before any checked period, so every period of such an event can have
     * ended.
     */
    private static final Date LONG_AGO = new DateTime(2020, 1, 1, 0, 0).toDate();
    private static final String TAG = CheckAchievementsJob.Companion.getTAG();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private final ShadowNotificationManager notifications = shadowOf(ctx.getSystemService(NotificationManager.class));

    @Before
    public void fixClock() {
        DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
    }

    @After
    public void freeClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void checkResetsCountersPostsTheSummaryAndPlansTheNextDay() {
        // Both counters are reset, but only the event created before the last check is reported:
        // one counter in the text, and only its id in the intent.
        Event old = addEvent(LONG_AGO, 0);
        Event createdToday = addEvent(NOW.minusHours(1).toDate(), 0);
        // The last check was three hours ago. Besides that, the preferences choose private
        // lock-screen visibility, the status bar icon and wearable delivery, all checked below.
        prefs.edit().putLong("pLastNotificationConsumeTstp", NOW.minusHours(3).getMillis())
                .putString("key_notification_lockscreen", "private")
                .putBoolean("key_notification_icon", true)
                .putBoolean("key_notification_wear", true).commit();

        CheckAchievementsJob.Companion.scheduleJob(ctx);
        assertEquals(Job.Result.SUCCESS, JobRunner.run(ctx, TAG));

        assertEquals(0, loadEvent(old.getId()).getEventCounter());
        assertEquals(0, loadEvent(createdToday.getId()).getEventCounter());
        Notification n = posted();
        assertEquals("CI_WITHOUT_ANYTHING", n.getChannelId());
        assertEquals("1 counters have finished a period", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1 daily counters were reset", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Private visibility comes with a public version that still carries the count line.
        assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
        assertEquals("1 counters have finished a period", n.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.PRIORITY_DEFAULT, n.priority);
        // With wearable delivery enabled, FLAG_LOCAL_ONLY stays clear; in the test that leaves the
        // preferences unset, it is set.
        assertEquals(0, n.flags & Notification.FLAG_LOCAL_ONLY);
        // A second notification under the same tag and group acts as the group summary.
        Notification summary = notifications.getNotification("reports_notification",
                AndroidNotificationBuilder.Companion.getID_SUMMARY_NOTIFICATION());
        assertEquals(n.getGroup(), summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ReportListActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(NOW.getMillis(), opens.getLongExtra("eNotifyTstp", 0));
        assertEquals(String.valueOf(old.getId()), opens.getStringExtra("eNotifyReportIds"));

        // The default daily frequency plans the next check for the following midnight.
        assertEquals(new DateTime(2024, 5, 16, 0, 0), nextCheck());
    }

    @Test
    public void openingTheNotificationLeavesNoLoneSummaryButKeepsOtherNotifications() {
        addEvent(LONG_AGO, 0);
        checkAfterLastCheckAt(NOW.minusHours(3));
        Intent opens = shadowOf(posted().contentIntent).getSavedIntent();
        // The report notification plus its group summary.
        assertEquals(2, notifications.size());

        Robolectric.buildActivity(ReportListActivity.class, opens).setup();
        // Opening the list cancels the report notification, and the summary does not remain on its
        // own.
        assertEquals(0, notifications.size());

        // An unrelated notification posted afterwards must survive a second opening of the list.
        ctx.getSystemService(NotificationManager.class).notify("other", 11,
                new Notification.Builder(ctx, "CI_DEFAULT").setSmallIcon(R.drawable.ic_stat_notify).build());
        Robolectric.buildActivity(ReportListActivity.class, opens).setup();
        assertEquals(1, notifications.size());
    }

    @Test
    public void endedPeriodsAreResetAndReportedMonthlyFirst() {
        // Timespans 0, 1 and 2 are daily, weekly and monthly.
        Event daily = addEvent(LONG_AGO, 0), weekly = addEvent(LONG_AGO, 1), monthly = addEvent(LONG_AGO, 2);
        String d = "1 daily counters were reset", w = "1 weekly counters were reset", m = "1 monthly counters were reset";

        // checkAfterLastCheckAt resets every counter to 5 first, so each call shows only its own
        // resets. A last check one week back adds the weekly reset; one in the previous month adds
        // all three, listed monthly first.
        assertEquals(d, checkAfterLastCheckAt(NOW.minusHours(3)));
        assertEquals("0 5 5", counters(daily, weekly, monthly));
        assertEquals(w + "\n" + d, checkAfterLastCheckAt(NOW.minusWeeks(1)));
        assertEquals("0 0 5", counters(daily, weekly, monthly));
        assertEquals(m + "\n" + w + "\n" + d, checkAfterLastCheckAt(new DateTime(2024, 4, 30, 12, 0)));
        assertEquals("0 0 0", counters(daily, weekly, monthly));
        // a new year: week 2 after week 52
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 1, 8, 12, 0).getMillis());
        assertEquals(m + "\n" + w + "\n" + d, checkAfterLastCheckAt(new DateTime(2024, 12, 27, 12, 0)));

        Notification n = posted();
        // Without the lock-screen and wearable preferences, the summary is secret and kept local.
        assertEquals(Notification.VISIBILITY_SECRET, n.visibility);
        assertTrue((n.flags & Notification.FLAG_LOCAL_ONLY) != 0);
    }

    @Test
    public void nextCheckFollowsTheFrequency() {
        // From Wednesday noon, weekly plans the next Monday midnight and monthly the first of the
        // next month; "never" plans nothing.
        assertEquals(new DateTime(2024, 5, 20, 0, 0), nextCheckAfterRunWith("weekly"));
        assertEquals(new DateTime(2024, 6, 1, 0, 0), nextCheckAfterRunWith("monthly"));
        assertNull(nextCheckAfterRunWith("never"));
    }

    private Event addEvent(Date created, int timespan) {
        // Stored through cupboard with a counter of 5, so a reset shows as 0. The returned
        // object's id is used later to reload the event.
        Event event = new Event();
        event.setEventName("e" + timespan);
        event.setCounterTimespan(timespan);
        event.setEventCounter(5);
        event.setCreated(created);
        cupboard.withContext(ctx).put(EventCounterContent.Events.CONTENT_URI, event);
        return event;
    }

    private String checkAfterLastCheckAt(DateTime last) {
        // Sets every counter to 5 and stores the last check time, then runs the check
        // synchronously through the handler instead of the job runner.
        ContentValues five = new ContentValues();
        five.put(EventCounterContent.Events.Columns.EVENT_COUNTER.getName(), 5);
        ctx.getContentResolver().update(EventCounterContent.Events.CONTENT_URI, five, null, null);
        prefs.edit().putLong("pLastNotificationConsumeTstp", last.getMillis()).commit();
        new NotificationHandler(ctx).doHandleAchievementCheckAlarm();
        // Returns the expanded text, one line per reset timespan.
        return posted().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private Notification posted() {
        return notifications.getNotification("reports_notification", 10);
    }

    private String counters(Event... events) {
        StringBuilder sb = new StringBuilder();
        for (Event event : events) {
            // Space-separated counters in the order given, such as "0 5 5".
            sb.append(sb.length() > 0 ? " " : "").append(loadEvent(event.getId()).getEventCounter());
        }
        return sb.toString();
    }

    /** Runs a due check after the frequency changed; the check that the change planned is dropped. */
    private DateTime nextCheckAfterRunWith(String frequency) {
        prefs.edit().putString("key_notification_frequency", frequency).commit();
        JobManager.instance().cancelAllForTag(TAG);
        // A request that starts now, so JobRunner runs it immediately. Afterwards, any remaining
        // request is the one that run planned.
        new JobRequest.Builder(TAG).startNow().build().schedule();
        JobRunner.run(ctx, TAG);
        return nextCheck();
    }

    private DateTime nextCheck() {
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(TAG);
        // Reads only the first request, since the tests expect at most one; null when the
        // frequency plans none.
        return requests.isEmpty() ? null : NOW.plus(requests.iterator().next().getStartMs());
    }
}
