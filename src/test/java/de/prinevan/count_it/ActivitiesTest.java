/*
 * Drives the activities page of an event and the editor for a single activity under Robolectric,
 * using TestData's helpers to store events and instances. Every test builds its screens from
 * intents with the keys the app reads (p_Event, p_Id, p_SO, p_PTI). Writes never happen inside the
 * screens: they start EventCounterService with an action, and the tests run that intent themselves
 * through runService before they check the provider. Where rows or texts arrive after a load, the
 * tests poll with waitFor instead of asserting at once.
 */
package de.prinevan.count_it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.ActionMenuView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest extends TestData {

    /**
     * Starting at midnight makes each plusHours offset land on today, so plusHours(8) is 08:00
     * today and minusDays(1).plusHours(9) is 09:00 yesterday.
     */
    private final DateTime today = DateTime.now().withTimeAtStartOfDay();

    @Test
    public void activitiesOfTheShownPeriodArePagedAndOpenTheEditor() throws Exception {
        // The event's creation time is moved three days back through the provider, so yesterday's
        // instance lies after it and the page has a previous period to show.
        Event coffee = addEvent("coffee", 0, 0, 4, 9, 1);
        ContentValues created = new ContentValues();
        created.put("created", today.minusDays(3).getMillis());
        ctx.getContentResolver().update(ContentUris.withAppendedId(EventCounterContent.Events.CONTENT_URI, coffee.getId()), created, null, null);
        addInstance(coffee, today.plusHours(8).getMillis(), Instance.Type.Addition);
        addInstance(coffee, today.plusHours(9).getMillis(), Instance.Type.Addition);
        // This is the only instance of the previous period, so it must be the single row there and
        // the target of the later tap.
        Instance yesterday = addInstance(coffee, today.minusDays(1).plusHours(9).getMillis(), Instance.Type.Addition);
        ActivitiesListFragment fragment = openActivitiesPage(coffee);
        FragmentActivity activity = fragment.getActivity();
        View page = fragment.getView();
        ViewGroup rows = page.findViewById(R.id.container_list_of_activities);
        // Today's page holds the two instances at 08:00 and 09:00; yesterday's instance must not
        // be among the rows.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("coffee", text(page, R.id.txt_event_name));
        assertEquals("2", text(page, R.id.txt_event_count));

        // Paging back shows yesterday, where only one instance exists, so the count drops from "2"
        // to "1".
        page.findViewById(R.id.btn_previous_period).performClick();
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("1", text(page, R.id.txt_event_count));

        page.findViewById(R.id.btn_add_activity).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitiesDetailActivity.class.getName(), add.getComponent().getClassName());
        // An id of -1 tells the editor to create a new activity; the event travels along as a
        // parcel.
        assertEquals(-1, add.getLongExtra("p_Id", 0));
        assertEquals(coffee.getId(), ((Event) add.getParcelableExtra("p_Event")).getId());
        // After paging back the only row is yesterday's instance, so the editor must open with its
        // id.
        rows.getChildAt(0).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitiesDetailActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals((long) yesterday.getId(), edit.getLongExtra("p_Id", 0));
    }

    @Test
    public void longPressSelectsActivitiesAndTheContextualDeleteRemovesThemAndRecounts() throws Exception {
        // Three instances at 08:00, 09:00 and 10:00 are stored, giving three rows in either order.
        Event coffee = addEvent("coffee", 0, 0, 4, 3, 1);
        for (int hour = 8; hour <= 10; hour++) {
            addInstance(coffee, today.plusHours(hour).getMillis(), Instance.Type.Addition);
        }
        ActivitiesListFragment fragment = openActivitiesPage(coffee);
        FragmentActivity activity = fragment.getActivity();
        View page = fragment.getView();
        ViewGroup rows = page.findViewById(R.id.container_list_of_activities);
        waitFor(() -> rows.getChildCount() == 3);

        // A long press opens the contextual bar and selects row 0; row 2 is then selected by a
        // plain tap.
        rows.getChildAt(0).performLongClick();
        rows.getChildAt(2).performClick(); // with the contextual bar open a tap selects too
        // The first and last rows are the 08:00 and 10:00 instances whatever the order, so the
        // middle 09:00 row is the one left unselected.
        assertTrue(rows.getChildAt(0).isActivated());
        assertFalse(rows.getChildAt(1).isActivated());
        ViewGroup contextBar = activity.findViewById(R.id.action_context_bar);
        // The delete item is triggered through whichever child of the contextual bar is an
        // ActionMenuView, as a tap on the bar would.
        for (int i = 0; i < contextBar.getChildCount(); i++) {
            if (contextBar.getChildAt(i) instanceof ActionMenuView menu) {
                assertTrue(menu.getMenu().performIdentifierAction(R.id.menu_delete, 0));
            }
        }
        // The deletion goes to the service; nothing changes in the provider until runService
        // handles the intent.
        Intent delete = shadowOf(activity).getNextStartedService();
        assertEquals("actionDeleteInstances", delete.getAction());
        runService(delete);

        // Only the unselected 09:00 instance remains, and the event's counter is recomputed from
        // it to 1.
        assertEquals(List.of(today.plusHours(9).getMillis()), instanceTimes(coffee));
        assertEquals(1, loadEvent(coffee.getId()).getEventCounter());
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("1", text(page, R.id.txt_event_count));
        // The remaining row is no longer activated, which shows the selection was cleared after
        // the delete.
        assertFalse(rows.getChildAt(0).isActivated());
    }

    @Test
    public void doneCreatesAnActivityAtThePickedDateAndTimeAndRecounts() throws Exception {
        Event coffee = addEvent("coffee", 0, 0, 4, 5, 1);
        addInstance(coffee, today.plusHours(8).getMillis(), Instance.Type.Addition);
        // With id -1 the editor starts on a new activity for the event, and the time field must be
        // visible.
        ActivitiesDetailActivity activity = openEditor(-1, coffee);
        assertEquals("coffee", text(activity.findViewById(R.id.container_detail_fragment), R.id.txt_event_name));
        View time = activity.findViewById(R.id.txt_activity_time);
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.txt_activity_date).performClick();
        idle();
        // The picker callback takes a zero-based month while Joda's getMonthOfYear is one-based,
        // hence the minus one: March becomes 2.
        DateTime yesterday = today.minusDays(1);
        ((DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("tagDatePicker"))
                .onDayOfMonthSelected(yesterday.getYear(), yesterday.getMonthOfYear() - 1, yesterday.getDayOfMonth());
        time.performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tagTimePicker"));
        // The time is delivered straight to the editor fragment as 12:05; the dialog itself is
        // only checked for being shown.
        editor(activity).onTimeSet(null, 12, 5);
        for (int label : new int[] {R.id.txt_cancel, R.id.txt_done}) { // light text on the dark action bar
            // A red channel above 0xC0, that is above 192, is taken as light text.
            assertTrue(Color.red(((TextView) activity.findViewById(label)).getCurrentTextColor()) > 0xC0);
        }
        // Done closes the editor at once and leaves the creation to the service intent it starts.
        activity.findViewById(R.id.txt_done).performClick();

        assertTrue(activity.isFinishing());
        Intent create = shadowOf(activity).getNextStartedService();
        assertEquals("actionCreateInstance", create.getAction());
        runService(create);
        List<Long> times = instanceTimes(coffee);
        assertEquals(2, times.size());
        // Yesterday at 12:05 sorts before today's 08:00, so it is the first time; seconds and
        // milliseconds are dropped before comparing.
        assertEquals(yesterday.withTime(12, 5, 0, 0), new DateTime(times.get(0)).withSecondOfMinute(0).withMillisOfSecond(0));
        assertEquals(1, loadEvent(coffee.getId()).getEventCounter()); // yesterday is not in today's count
    }

    @Test
    public void backUpdatesAnExistingActivity() throws Exception {
        Event coffee = addEvent("coffee", 0, 0, 4, 1, 1);
        Instance eight = addInstance(coffee, today.plusHours(8).getMillis(), Instance.Type.Addition);
        // The controller is kept so the activity can be recreated mid-edit.
        ActivityController<ActivitiesDetailActivity> controller = editorController(eight.getId(), coffee);
        TextView time = controller.get().findViewById(R.id.txt_activity_time);
        // The expected text is formatted by the same platform call and locale, so the wait ends
        // once the stored 08:00 has loaded.
        String eightOClock = DateUtils.formatDateTime(ctx, today.plusHours(8).getMillis(), DateUtils.FORMAT_SHOW_TIME);
        waitFor(() -> time.getText().toString().equals(eightOClock));

        // The edit is made before the recreation, so the 09:30 in the update shows that the picked
        // time survives the rotation.
        editor(controller.get()).onTimeSet(null, 9, 30);
        ActivitiesDetailActivity activity = controller.recreate().get(); // the device is rotated
        idle();
        // Back on an existing activity saves it, through the update action of the service.
        activity.onBackPressed();
        Intent update = shadowOf(activity).getNextStartedService();
        assertEquals("actionUpdateInstance", update.getAction());
        runService(update);
        // The single instance now sits at 09:30 and no second one was created, so the counter
        // stays 1.
        assertEquals(List.of(today.withTime(9, 30, 0, 0).getMillis()), instanceTimes(coffee));
        assertEquals(1, loadEvent(coffee.getId()).getEventCounter());

        // an update that lacks the timestamp changes nothing
        runService(new Intent(ctx, EventCounterService.class).setAction("actionUpdateInstance").putExtra("p_Id", eight.getId()));
        assertEquals(List.of(today.withTime(9, 30, 0, 0).getMillis()), instanceTimes(coffee));
    }

    @Test
    public void backOnANewActivityAndCancelKeepNothing() throws Exception {
        Event coffee = addEvent("coffee", 0, 0, 4, 1, 1);
        Instance eight = addInstance(coffee, today.plusHours(8).getMillis(), Instance.Type.Addition);
        // Back on a new activity that was never changed finishes without starting any service.
        ActivitiesDetailActivity added = openEditor(-1, coffee);
        added.onBackPressed();
        assertTrue(added.isFinishing());
        assertNull(shadowOf(added).getNextStartedService());

        // Cancel drops the 09:30 edit: the editor closes and no update is sent.
        ActivitiesDetailActivity edited = openEditor(eight.getId(), coffee);
        editor(edited).onTimeSet(null, 9, 30);
        edited.findViewById(R.id.txt_cancel).performClick();
        assertTrue(edited.isFinishing());
        assertNull(shadowOf(edited).getNextStartedService());
    }

    /**
     * p_PTI 2 selects the third page of the event's pager, the activities list; the event is
     * reloaded from the provider so its parcel holds the stored values.
     */
    private ActivitiesListFragment openActivitiesPage(Event event) {
        Intent intent = new Intent(ctx, EventDetailActivity.class).putExtra("p_Event", loadEvent(event.getId()))
                .putExtra("p_SO", event.getSortOrder()).putExtra("p_PTI", 2);
        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        idle();
        // The page is looked up among the activity's fragments; if the pager did not create it,
        // the test fails here.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActivitiesListFragment page) {
                return page;
            }
        }
        throw new AssertionError("no activities page");
    }

    private ActivitiesDetailActivity openEditor(long instanceId, Event event) {
        return editorController(instanceId, event).get();
    }

    /**
     * Returns the controller rather than the activity so a test can recreate it; idle runs the
     * work posted during setup.
     */
    private ActivityController<ActivitiesDetailActivity> editorController(long instanceId, Event event) {
        Intent intent = new Intent(ctx, ActivitiesDetailActivity.class).putExtra("p_Id", instanceId)
                .putExtra("p_Event", loadEvent(event.getId()));
        ActivityController<ActivitiesDetailActivity> controller = Robolectric.buildActivity(ActivitiesDetailActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * The editor fragment is the one placed in the detail container of the editor activity.
     */
    private static ActivitiesDetailFragment editor(ActivitiesDetailActivity activity) {
        return (ActivitiesDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_detail_fragment);
    }

    /**
     * The service is built and created by Robolectric, and onHandleIntent is then called directly
     * on the test thread, so the provider holds the result once this returns.
     */
    private void runService(Intent intent) {
        Robolectric.buildService(EventCounterService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Reads the timestamps of one event's instances from the provider and sorts them ascending, so
     * assertions do not depend on row order.
     */
    private List<Long> instanceTimes(Event event) {
        List<Long> times = new ArrayList<>();
        for (Instance instance : cupboard.withContext(ctx).query(EventCounterContent.Instances.CONTENT_URI, Instance.class)
                .withSelection("event_id = ?", Long.toString(event.getId())).query()) {
            times.add(instance.getTimestamp().getTime());
        }
        times.sort(null);
        return times;
    }
}
