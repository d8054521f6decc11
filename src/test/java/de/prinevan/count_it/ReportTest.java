/*
 * Robolectric tests for the report screens: the report page inside the event detail activity, the
 * standalone report activity, and the report list opened from a notification. Each test stores
 * events and instances through helpers inherited from TestData. It then opens an activity with
 * intent extras for the event and a timestamp. It uses waitFor to poll the views until the
 * expected count text appears, and only then asserts labels, prognosis texts, graph fields and
 * period headers. All period arithmetic is anchored on two values computed once per test instance:
 * the start of today, and noon on the first day of last month.
 */
package de.prinevan.count_it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.echo.holographlibrary.LineGraph;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import de.prinevan.count_it.calendar.CalendarFragment;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.reports.ReportActivity;
import de.prinevan.count_it.reports.ReportFragment;
import de.prinevan.count_it.reports.ReportListActivity;

@RunWith(RobolectricTestRunner.class)
public class ReportTest extends TestData {

    /**
     * Midnight at the start of today. Instances are placed at hour offsets from it, so they fall
     * inside today's or yesterday's daily period.
     */
    private final DateTime today = DateTime.now().withTimeAtStartOfDay();
    /**
     * Incremented by addEventCreated, so each event it creates gets a distinct sort order counting
     * up from 1.
     */
    private int sortOrder;
    /**
     * The twelve-hour offset keeps an instance and the minutes after it well clear of the month's
     * midnight boundary, so they stay inside last month's period.
     */
    private final DateTime lastMonth = today.withDayOfMonth(1).minusMonths(1).plusHours(12);

    @Test
    public void reportShowsTheCurrentPeriodAndThePeriodButtonsPageToThePreviousOne() throws Exception {
        // Timespan 0 and type 0 make a daily report with an upper limit, here 4, as the "Limit"
        // label and the day header confirm.
        Event coffee = addEventCreated("coffee", 0, 0, 4, today.minusDays(3));
        // Two instances today at 08:00 and 08:01, and five yesterday starting at 09:00.
        addInstances(coffee, today.plusHours(8), 2);
        addInstances(coffee, today.minusDays(1).plusHours(9), 5);
        // The 11:30 timestamp selects today's period and is the moment the prognosis extrapolates
        // from.
        View report = openReportPage(coffee, DateTime.now().withTime(11, 30, 0, 0)).getView();
        waitFor(() -> text(report, R.id.txt_up_to_now_count).equals("2"));

        assertEquals("Count so far", text(report, R.id.txt_label_up_to_now_count));
        assertEquals("4", text(report, R.id.txt_prognosis)); // 2 by 11:30 makes 4 by midnight
        assertEquals("Limit", text(report, R.id.txt_label_limit));
        assertEquals("4", text(report, R.id.txt_limit));
        assertEquals("You might exceed your limit.", text(report, R.id.txt_textual_prognosis));
        LineGraph graph = report.findViewById(R.id.graph);
        assertEquals(2, ((List<?>) field(graph, "mLines")).size()); // the counts and the limit
        assertEquals(24f, (float) field(graph, "mMaxX"), 0);
        Spinner header = report.findViewById(R.id.spinner_report_time_header);
        assertEquals(today.toString("yyyy-MM-dd"), header.getSelectedItem().toString());
        // The shown period is the current one, so there is nothing later to page to.
        assertFalse(report.findViewById(R.id.btn_next_period).isEnabled());

        // Paging back loads yesterday, whose five instances replace today's two.
        report.findViewById(R.id.btn_previous_period).performClick();
        waitFor(() -> text(report, R.id.txt_up_to_now_count).equals("5"));
        assertEquals(today.minusDays(1).toString("yyyy-MM-dd"), header.getSelectedItem().toString());
        assertEquals("Final count", text(report, R.id.txt_label_up_to_now_count));
        assertEquals(View.GONE, report.findViewById(R.id.txt_prognosis).getVisibility());
        // Yesterday's 5 is above the limit of 4, so the past-result message replaces the forecast.
        assertEquals("You exceeded your limit in this period.", text(report, R.id.txt_textual_prognosis));

        report.findViewById(R.id.btn_next_period).performClick();
        // Paging forward returns to today's count of 2.
        waitFor(() -> text(report, R.id.txt_up_to_now_count).equals("2"));
        assertEquals(today.toString("yyyy-MM-dd"), header.getSelectedItem().toString());
    }

    @Test
    public void headerSpinnerAndCalendarJumpToOtherPeriods() throws Exception {
        // A daily target event (type 1) created 30 days ago, so both instance days, 2 and 25 days
        // back, lie after its creation.
        Event tea = addEventCreated("tea", 0, 1, 2, today.minusDays(30));
        addInstances(tea, today.minusDays(2).plusHours(9), 1);
        addInstances(tea, today.minusDays(25).plusHours(9), 3);
        ReportFragment fragment = openReportPage(tea, DateTime.now().withTime(11, 30, 0, 0));
        View report = fragment.getView();
        Spinner header = report.findViewById(R.id.spinner_report_time_header);
        // Today has no instances, so the first load shows 0.
        waitFor(() -> text(report, R.id.txt_up_to_now_count).equals("0"));

        // Stepping the selection two items back lands on the day two days ago, which shows one
        // spinner item per day.
        header.setSelection(header.getSelectedItemPosition() - 2);
        waitFor(() -> text(report, R.id.txt_up_to_now_count).equals("1"));
        assertEquals(today.minusDays(2).toString("yyyy-MM-dd"), header.getSelectedItem().toString());

        // The first item is not a period; selecting it opens the calendar dialog under the tag
        // "dialog".
        assertEquals("Earlier…", header.getItemAtPosition(0).toString());
        header.setSelection(0);
        idle();
        CalendarFragment calendar = (CalendarFragment) fragment.getFragmentManager().findFragmentByTag("dialog");
        // Picking a date makes the report jump to that day and closes the dialog, which the final
        // assertNull checks.
        calendar.onDateSelected(today.minusDays(25).toDate());
        waitFor(() -> text(report, R.id.txt_up_to_now_count).equals("3"));
        assertEquals(today.minusDays(25).toString("yyyy-MM-dd"), header.getSelectedItem().toString());
        assertNull(fragment.getFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void reportActivityShowsThePeriodBeforeItsTimestampAndSharesItsImage() throws Exception {
        // Registers one activity that accepts ACTION_SEND with image/png, so the share submenu has
        // exactly one target at index 0.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/png");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // A monthly (timespan 2) target of 3, created two months ago so that last month lies
        // within its life.
        Event walk = addEventCreated("walk", 2, 1, 3, today.minusMonths(2));
        addInstances(walk, lastMonth, 3);
        // The timestamp is now, yet the activity shows the period before it, which is last month
        // where the three instances lie.
        Intent intent = new Intent(ctx, ReportActivity.class).putExtra("p_Event", walk)
                .putExtra("p_tstp", DateTime.now().getMillis());
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        View report = activity.findViewById(R.id.container_detail_fragment);
        waitFor(() -> text(report, R.id.txt_up_to_now_count).equals("3"));
        assertEquals("Final count", text(report, R.id.txt_label_up_to_now_count));
        assertEquals("Target", text(report, R.id.txt_label_limit));
        // Three instances meet the target of 3 exactly, and that counts as success for a past
        // period.
        assertEquals("Well done, you reached your goal in this period.", text(report, R.id.txt_textual_prognosis));

        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        // Opening the share item fills its submenu, then its first entry, the mail activity, is
        // chosen.
        menu.performIdentifierAction(R.id.menu_share_report, 0);
        menu.findItem(R.id.menu_share_report).getSubMenu().performIdentifierAction(0, 0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail, shared.getComponent());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("image/png", shared.getType());
        // The image is shared as a content URI from the app's provider, so the receiver needs the
        // read grant checked below.
        Uri uri = Uri.parse("content://de.prinevan.count_it.EventCounterProvider/files/1");
        assertEquals(uri, shared.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        File png = new File(ctx.getFilesDir(), "report.png");
        // The PNG appears asynchronously, so wait for a non-empty file before comparing it with
        // the provider's metadata.
        waitFor(() -> png.length() > 0);
        // Display name and size are the columns of the platform's OpenableColumns, queried
        // together with the MIME type.
        try (Cursor file = ctx.getContentResolver().query(uri, new String[] {"_display_name", "_size", "mime_type"}, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("report.png", file.getString(0));
            assertEquals(png.length(), file.getLong(1));
            assertEquals("image/png", file.getString(2));
        }
        // Although the file is opened in "rw" mode, the test expects a write to fail and a read to
        // succeed, so the descriptor may only be read.
        ParcelFileDescriptor fd = ctx.getContentResolver().openFileDescriptor(uri, "rw");
        try {
            new FileOutputStream(fd.getFileDescriptor()).write(1);
            fail("the report is writable");
        } catch (IOException expected) {
        }
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            // Reads the whole file in one call: the byte count must equal the file length, and the
            // bytes must match those on disk.
            byte[] read = new byte[(int) png.length()];
            assertEquals(read.length, in.read(read));
            assertArrayEquals(Files.readAllBytes(png.toPath()), read);
        }
    }

    @Test
    public void textualPrognosisThresholds() {
        Event walk = addEventCreated("walk", 2, 1, 3, today.minusMonths(2));
        // The activity is built only to obtain a ReportFragment; its message methods are then
        // called directly. In getTextualPrognosis, the last argument is the type: 0 for an upper
        // limit, 1 for a target.
        Intent intent = new Intent(ctx, ReportActivity.class).putExtra("p_Event", walk);
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ReportFragment report = (ReportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_detail_fragment);
        // upper limit 10: (prognosis, count so far)
        assertEquals("Limit exceeded.", report.getTextualPrognosis(11, 11, 10, 0));
        // With the count at the limit of 10, a prognosis two over reads as probable and one over
        // as only possible.
        assertEquals("You will probably exceed your limit.", report.getTextualPrognosis(12, 10, 10, 0));
        assertEquals("You might exceed your limit.", report.getTextualPrognosis(11, 10, 10, 0));
        assertEquals("You are on track to stay within your limit.", report.getTextualPrognosis(9, 5, 10, 0));
        // target 10
        assertEquals("Target reached!", report.getTextualPrognosis(10, 10, 10, 1));
        assertEquals("You will probably miss your target.", report.getTextualPrognosis(8, 5, 10, 1));
        assertEquals("You might miss your target.", report.getTextualPrognosis(9, 9, 10, 1));
        // A prognosis equal to the target of 10 still reads as a possible miss; only 11 counts as
        // on track.
        assertEquals("You might miss your target.", report.getTextualPrognosis(10, 9, 10, 1));
        assertEquals("You are on track to reach your target.", report.getTextualPrognosis(11, 9, 10, 1));
        // a past period: reaching exactly the limit or the target is a success for both types
        assertEquals("Well done, you reached your goal in this period.", report.getPastResultMessage(10, 10, 0));
        assertEquals("Well done, you reached your goal in this period.", report.getPastResultMessage(10, 10, 1));
        assertEquals("You missed your target in this period.", report.getPastResultMessage(9, 10, 1));
    }

    @Test
    public void notificationListShowsTheNotifiedEventsCancelsTheNotificationAndATapOpensTheReport() throws Exception {
        // A notification with tag reports_notification and id 10 is posted first, so the test can
        // check that opening the list cancels it.
        NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
        notifications.notify("reports_notification", 10,
                new Notification.Builder(ctx, "reports").setSmallIcon(R.drawable.ic_stat_notify).build());
        // The fifth argument is the counter and the sixth the sort order. Coffee is not among the
        // notified ids, so the list shows only walk and tea.
        Event walk = addEvent("walk", 2, 1, 3, 0, 1);
        Event tea = addEvent("tea", 2, 1, 3, 0, 2);
        addEvent("coffee", 2, 1, 3, 0, 3);
        long notified = DateTime.now().getMillis();
        ReportListActivity activity = openReportList(notified, walk, tea);
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("eventList")).getListView();
        waitFor(() -> list.getChildCount() == 2);

        assertEquals("walk", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("tea", ((TextView) list.getChildAt(1)).getText().toString());
        assertNull(shadowOf(notifications).getNotification("reports_notification", 10));
        // Tapping the second row starts ReportActivity for tea and passes the notification time on
        // as p_tstp.
        shadowOf(list).performItemClick(1);
        idle();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("tea", ((Event) report.getParcelableExtra("p_Event")).getEventName());
        assertEquals(notified, report.getLongExtra("p_tstp", 0));
    }

    /**
     * The sw600dp qualifier selects the two-pane layout. There a tap shows the report in the
     * "eventDetails" fragment beside the list instead of starting an activity.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPaneNotificationListShowsEachTappedReportBesideTheListForTheNotifiedPeriod() throws Exception {
        Event walk = addEventCreated("walk", 2, 1, 3, today.minusMonths(3));
        Event tea = addEventCreated("tea", 2, 1, 3, today.minusMonths(3));
        addInstances(walk, lastMonth, 2);
        addInstances(tea, lastMonth, 3);
        // These seven instances fall in the month before last, outside the notified period, so tea
        // must show only 3.
        addInstances(tea, lastMonth.minusMonths(1), 7);
        ReportListActivity activity = openReportList(DateTime.now().getMillis(), walk, tea);
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("eventList")).getListView();
        waitFor(() -> list.getChildCount() == 2);

        for (int i = 0; i < 2; i++) {
            shadowOf(list).performItemClick(i);
            idle();
            View report = activity.getSupportFragmentManager().findFragmentByTag("eventDetails").getView();
            // A fresh effectively final local for each pass, because the waitFor lambda cannot
            // capture the loop variable.
            String expected = i == 0 ? "2" : "3";
            waitFor(() -> text(report, R.id.txt_up_to_now_count).equals(expected));
            assertEquals(i == 0 ? "walk" : "tea", text(report, R.id.txt_report_activity));
        }
    }

    /**
     * Only the first two events are sent, joined as a comma-separated id list, so callers must
     * pass at least two.
     */
    private ReportListActivity openReportList(long notified, Event... events) {
        Intent intent = new Intent(ctx, ReportListActivity.class).putExtra("eNotifyTstp", notified)
                .putExtra("eNotifyReportIds", events[0].getId() + "," + events[1].getId());
        return Robolectric.buildActivity(ReportListActivity.class, intent).setup().get();
    }

    /**
     * The intent carries the event, its sort order and the timestamp. Idling before the search
     * lets pending fragment transactions finish.
     */
    private ReportFragment openReportPage(Event event, DateTime timestamp) {
        Intent intent = new Intent(ctx, EventDetailActivity.class).putExtra("p_Event", event)
                .putExtra("p_SO", event.getSortOrder()).putExtra("p_tstp", timestamp.getMillis());
        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReportFragment report) {
                return report;
            }
        }
        // No ReportFragment among the activity's fragments fails the calling test here.
        throw new AssertionError("no report page");
    }

    /** An event created at the given time, with a stale counter of 9. */
    private Event addEventCreated(String name, int timespan, int type, int limit, DateTime created) {
        // The creation time is written in a second update through the provider. The event is then
        // reloaded so the returned copy carries that time.
        Event event = addEvent(name, timespan, type, limit, 9, ++sortOrder);
        ContentValues values = new ContentValues();
        values.put("created", created.getMillis());
        ctx.getContentResolver().update(ContentUris.withAppendedId(EventCounterContent.Events.CONTENT_URI, event.getId()), values, null, null);
        return loadEvent(event.getId());
    }

    private void addInstances(Event event, DateTime at, int count) {
        // Instances are spaced one minute apart from `at`. From noon, any count below 720 stays
        // inside the same day.
        for (int i = 0; i < count; i++) {
            addInstance(event, at.plusMinutes(i).getMillis(), Instance.Type.Addition);
        }
    }

    /**
     * Reads a private field declared on the owner's own class, not a superclass. The cast is
     * unchecked, so a wrong T fails only where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
