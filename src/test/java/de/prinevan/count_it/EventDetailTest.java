/*
 * Covers opening an event, editing it and deleting it, on a phone layout and on a sw600dp tablet
 * layout. Events are stored through TestData, and the list screen is driven with helpers borrowed
 * from EventListTest. Saves and deletes land in the provider after a delay, so every check on
 * stored data or on the form polls with waitUntil. On a phone the detail runs as
 * EventDetailActivity with a three-page pager; on a tablet the same pager appears inside the list
 * activity's detail container and replaces the EmptyFragment placeholder.
 */
package de.prinevan.count_it;

import static de.prinevan.count_it.EventListTest.assertWidgetUpdateScheduledFor;
import static de.prinevan.count_it.EventListTest.findTextView;
import static de.prinevan.count_it.EventListTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.reports.ReportFragment;

/**
 * Jobs 4, 5 and 6 of JOBS.md: opening an event (one pane: EventDetailActivity; two pane: the pager
 * beside the list), editing it in EventDetailFragment, and deleting it from the detail menu.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailTest extends TestData {

    /**
     * An EventListTest instance is kept for its list helpers, startList,
     * assertListShowsStoredEvents and instancesOf.
     */
    private final EventListTest list = new EventListTest();

    // ---------------------------------------------------------------------------------------
    // Job 4: open an event

    @Test
    public void rowTapOpensTheDetailActivityOnTheReportPage() throws Exception {
        Event run = addEvent("Run", 1, 1, 3, 0, 1);
        ActivityController<EventListActivity> listController = Robolectric.buildActivity(EventListActivity.class).setup();
        EventListActivity activity = listController.get();
        EventListTest.waitForListLoad(activity);
        ViewGroup rows = activity.findViewById(R.id.container_events_list);
        list.assertListShowsStoredEvents(rows, "Run");
        // Earlier start requests are drained so the next one read is the row tap's.
        EventListTest.drainStartedActivities(activity);

        rows.getChildAt(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a row tap starts the detail", started);
        assertEquals(EventDetailActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries the event's sort order, which addEvent's last argument set to 1, and
        // page index 1, the report page.
        assertEquals(1, started.getIntExtra("p_SO", -1));
        assertEquals(1, started.getIntExtra("p_PTI", -1));
        Event sent = started.getParcelableExtra("p_Event");
        assertEquals(run.getId(), sent.getId());
        assertEquals("Run", sent.getEventName());
        assertFalse(activity.isFinishing());

        // The detail is built from the very intent the list started, so it is checked with exactly
        // what the list sends.
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = detail.findViewById(R.id.pager_event_details);
        assertPagerOfThreeOnReport(detail, pager);

        // back on the list, a rotation keeps the list
        listController.recreate();
        // Recreating the list must neither finish it nor start a detail again.
        assertFalse(listController.get().isFinishing());
        assertNull(shadowOf(listController.get()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void rowTapOnTabletShowsThePagerBesideTheList() throws Exception {
        addEvent("Run", 1, 1, 3, 0, 1);
        addEvent("Read", 0, 1, 1, 0, 2);
        EventListActivity activity = list.startList(null);
        ViewGroup rows = activity.findViewById(R.id.container_events_list);
        list.assertListShowsStoredEvents(rows, "Run", "Read");
        // nothing selected yet: the placeholder takes the detail side
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("eventDetails") instanceof EmptyFragment);
        // No pager exists until an event is picked.
        assertNull(activity.findViewById(R.id.pager_event_details));
        EventListTest.drainStartedActivities(activity);

        // Row 1 is "Read", the second stored event.
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull("no activity is started in two panes", shadowOf(activity).getNextStartedActivity());
        // Only the tapped row is marked as activated.
        assertTrue(rows.getChildAt(1).isActivated());
        assertFalse(rows.getChildAt(0).isActivated());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("eventDetails"));
        ViewPager pager = activity.findViewById(R.id.pager_event_details);
        assertNotNull(pager);
        // The pager replaces the placeholder inside the detail container.
        assertEquals(R.id.container_detail_fragment, ((View) pager.getParent()).getId());
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertPagerOfThreeOnReport(activity, pager);
        ReportFragment report = primaryFragment(activity, ReportFragment.class);
        assertNotNull(report);
        // The shown report page must have received the tapped event as its argument.
        assertEquals("Read", ((Event) report.getArguments().getParcelable("p_Event")).getEventName());

        // selecting another event replaces the adapter, and the replaced one leaves the event bus
        PagerAdapter first = pager.getAdapter();
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tests require a fresh adapter for every selection and the replaced one to leave
        // EventBus.
        assertNotSame(first, pager.getAdapter());
        assertFalse(EventBus.getDefault().isRegistered(first));
    }

    /**
     * Checks the pager shared by the phone and tablet paths: three pages whose titles follow the
     * string array in order, opened on page 1. Pages 0 and 2 exist as the ViewPager's neighbours
     * of the shown page even though only the report is primary.
     */
    private void assertPagerOfThreeOnReport(FragmentActivity activity, ViewPager pager) {
        assertNotNull(pager);
        PagerAdapter adapter = pager.getAdapter();
        assertTrue(adapter instanceof EventDetailPagerAdapter);
        String[] titles = ctx.getResources().getStringArray(R.array.event_pager_titles);
        assertEquals(3, titles.length);
        assertEquals(3, adapter.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], adapter.getPageTitle(i).toString());
        }
        assertEquals(1, pager.getCurrentItem());
        // the report is the shown page; detail and activities are its neighbours
        assertNotNull(primaryFragment(activity, ReportFragment.class));
        assertNotNull(fragment(activity, EventDetailFragment.class));
        assertNotNull(fragment(activity, ActivitiesListFragment.class));
        // the tab strip shows the three titles
        PagerTabStrip strip = pager.findViewById(R.id.tab_strip_event_details);
        assertNotNull(strip);
        for (String title : titles) {
            assertNotNull("tab title " + title, findTextView(strip, title));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Job 5: edit an event

    @Test
    public void editsAreSavedOnPause() throws Exception {
        // The form must first show the stored values: name Walk, limit 5, type position 0,
        // timespan position 1.
        Event walk = addEvent("Walk", 1, 0, 5, 0, 1);
        ActivityController<EventDetailActivity> controller = openDetail(walk, 0);
        Form form = new Form(controller.get());
        form.waitFor("Walk", "5", 0, 1);

        form.name.setText("Long walk");
        form.limit.setText("7");
        form.type.setSelection(1);
        form.timespan.setSelection(2);
        // Idling lets the spinners deliver their selection callbacks before the pause.
        shadowOf(Looper.getMainLooper()).idle();

        // Pausing triggers the save, and waitForStored polls until the provider holds all four new
        // values.
        controller.pause();
        waitForStored(walk.getId(), "Long walk", 7, 1, 2);
        assertWidgetUpdateScheduledFor(walk.getId());
        // After resuming, the form shows the saved values, not the ones it was opened with.
        controller.resume();
        form.waitFor("Long walk", "7", 1, 2);
    }

    @Test
    public void aChangedNameIsSavedWhenItsFieldLosesFocus() throws Exception {
        Event walk = addEvent("Walk", 1, 0, 5, 0, 1);
        Form form = new Form(openDetail(walk, 0).get());
        form.waitFor("Walk", "5", 0, 1);

        form.name.requestFocus();
        ((Editable) form.name.getText()).append(" far"); // typed into the field's own text
        // Moving focus to the limit field is enough to save the name; no pause happens in this
        // test.
        form.limit.requestFocus();
        waitForStored(walk.getId(), "Walk far", 5, 0, 1);
    }

    @Test
    public void undoRestoresTheValuesTheDetailWasOpenedWith() throws Exception {
        Event walk = addEvent("Walk", 1, 0, 5, 0, 1);
        ActivityController<EventDetailActivity> controller = openDetail(walk, 0);
        EventDetailActivity detail = controller.get();
        Form form = new Form(detail);
        form.waitFor("Walk", "5", 0, 1);

        form.name.setText("Swim");
        form.limit.setText("12");
        form.type.setSelection(1);
        // The changed values are saved first, so undo has to overwrite stored data as well as the
        // form.
        controller.pause();
        waitForStored(walk.getId(), "Swim", 12, 1, 1);
        controller.resume();
        form.waitFor("Swim", "12", 1, 1);

        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_undo));

        // The form switches back at once to the values the detail was opened with; the timespan
        // was never changed and stays 1.
        assertEquals("Walk", form.name.getText().toString());
        assertEquals("5", form.limit.getText().toString());
        assertEquals(0, form.type.getSelectedItemPosition());
        assertEquals(1, form.timespan.getSelectedItemPosition());
        // Storage returns to Walk/5/0/1 too, and the form still shows it afterwards.
        waitForStored(walk.getId(), "Walk", 5, 0, 1);
        form.waitFor("Walk", "5", 0, 1);
    }

    @Test
    public void emptyNameIsRevertedWithACrouton() throws Exception {
        // the valid limit is kept, the name is the stored one again
        assertRevertedOnPause("", "6", "Walk", 6, R.string.crouton_reverted_name);
    }

    @Test
    public void nonNumberLimitIsRevertedWithACrouton() throws Exception {
        // "12a" does not parse, so the limit falls back to the stored 5 while the valid name Hike
        // is kept.
        assertRevertedOnPause("Hike", "12a", "Hike", 5, R.string.crouton_reverted_limit);
    }

    /** Opens "Walk" with limit 5, types name and limit, pauses, and expects the stored values and the Crouton. */
    private void assertRevertedOnPause(String name, String limit, String storedName, int storedLimit, int crouton) throws Exception {
        Event walk = addEvent("Walk", 1, 0, 5, 0, 1);
        ActivityController<EventDetailActivity> controller = openDetail(walk, 0);
        EventDetailActivity detail = controller.get();
        Form form = new Form(detail);
        form.waitFor("Walk", "5", 0, 1);

        // Both fields are typed before pausing, so one save sees the valid and the invalid value
        // together.
        form.name.setText(name);
        form.limit.setText(limit);
        controller.pause();
        controller.resume();

        // The stored event holds the valid field's new value and the invalid field's old one, and
        // the form shows the same pair.
        waitForStored(walk.getId(), storedName, storedLimit, 0, 1);
        form.waitFor(storedName, Integer.toString(storedLimit), 0, 1);
        assertCrouton(detail, crouton);
    }

    /**
     * The Crouton counts as shown once a TextView with the message text exists in the window's
     * tree and isShown is true for it, meaning it and its ancestors are visible.
     */
    private void assertCrouton(final EventDetailActivity detail, int message) throws Exception {
        final String text = ctx.getString(message);
        waitUntil("the Crouton '" + text + "' shows", () -> {
            TextView shown = findTextView(detail.getWindow().getDecorView(), text);
            return shown != null && shown.isShown();
        });
    }

    // ---------------------------------------------------------------------------------------
    // Job 6: delete an event

    @Test
    public void deleteRemovesEventAndInstancesAndClosesTheDetail() throws Exception {
        // A second event with its own instance is stored so the test can show the delete touches
        // only Smoke.
        Event smoke = addEvent("Smoke", 0, 0, 5, 2, 1);
        addInstance(smoke, System.currentTimeMillis() - 60000, Instance.Type.Addition);
        addInstance(smoke, System.currentTimeMillis() - 30000, Instance.Type.Addition);
        Event keep = addEvent("Keep", 0, 0, 5, 1, 2);
        addInstance(keep, System.currentTimeMillis() - 30000, Instance.Type.Addition);

        ActivityController<EventDetailActivity> controller = openDetail(smoke, 0);
        EventDetailActivity detail = controller.get();
        new Form(detail).waitFor("Smoke", "5", 0, 0);

        // Delete is triggered through the activity's options menu; the detail finishes at once
        // while the provider delete completes later, hence the wait.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_delete));

        assertTrue("the detail closes", detail.isFinishing());
        final long id = smoke.getId();
        waitUntil("the event is deleted", () -> loadEvent(id) == null);
        // the provider's trigger removes its instances, and only those
        assertEquals(0, list.instancesOf(id).size());
        assertEquals(1, list.instancesOf(keep.getId()).size());
        assertNotNull(loadEvent(keep.getId()));
        // A widget update must also be scheduled for the deleted event's id.
        assertWidgetUpdateScheduledFor(id);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void deleteOnTabletHidesThePagerAndTheListFollows() throws Exception {
        Event smoke = addEvent("Smoke", 0, 0, 5, 2, 1);
        addInstance(smoke, System.currentTimeMillis() - 30000, Instance.Type.Addition);
        addEvent("Keep", 0, 0, 5, 1, 2);
        EventListActivity activity = list.startList(null);
        final ViewGroup rows = activity.findViewById(R.id.container_events_list);
        list.assertListShowsStoredEvents(rows, "Smoke", "Keep");

        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager_event_details);
        // the user pages to the detail page and deletes from its menu
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The delete item belongs to the detail page, so page 0 must be the primary fragment
        // before the menu is used.
        EventDetailFragment detail = primaryFragment(activity, EventDetailFragment.class);
        assertNotNull("the detail page is shown", detail);
        final TextView name = detail.getView().findViewById(R.id.txt_event_name);
        waitUntil("the detail loads", () -> "Smoke".equals(name.getText().toString()));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_delete));
        shadowOf(Looper.getMainLooper()).idle();

        // The list activity stays open, while the pager is hidden and loses its adapter.
        assertFalse("the list stays", activity.isFinishing());
        assertEquals(View.GONE, pager.getVisibility());
        assertNull(pager.getAdapter());
        final long id = smoke.getId();
        waitUntil("the event is deleted", () -> loadEvent(id) == null);
        assertEquals(0, list.instancesOf(id).size());
        // The list refreshes to the remaining event, and afterwards the placeholder takes the
        // detail side again.
        list.assertListShowsStoredEvents(rows, "Keep");
        waitUntil("the placeholder returns",
                () -> activity.getSupportFragmentManager().findFragmentByTag("eventDetails") instanceof EmptyFragment);
        assertWidgetUpdateScheduledFor(id);
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    private ActivityController<EventDetailActivity> openDetail(Event event, int page) {
        // The event goes in as given, not reloaded from the provider; p_PTI chooses the page and
        // is checked against the pager below.
        Intent intent = new Intent(ctx, EventDetailActivity.class);
        intent.putExtra("p_SO", event.getSortOrder());
        intent.putExtra("p_PTI", page);
        intent.putExtra("p_Event", event);
        ActivityController<EventDetailActivity> controller = Robolectric.buildActivity(EventDetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = controller.get().findViewById(R.id.pager_event_details);
        assertEquals(page, pager.getCurrentItem());
        return controller;
    }

    /**
     * Polls the provider until all four fields match; a deleted event loads as null and counts as
     * no match.
     */
    private void waitForStored(final long id, final String name, final int limit, final int type, final int timespan) throws Exception {
        waitUntil("event " + id + " stored as " + name + "/" + limit + "/" + type + "/" + timespan, () -> {
            Event e = loadEvent(id);
            return e != null && name.equals(e.getEventName()) && e.getCounterLimit() == limit
                    && e.getCounterType() == type && e.getCounterTimespan() == timespan;
        });
    }

    /** The fragment of this class whose menu is visible (the pager's shown page). */
    private static <T extends Fragment> T primaryFragment(FragmentActivity activity, Class<T> type) {
        // The support pager adapter sets both menu visibility and the user-visible hint on the
        // page it shows, so this picks that page; null if no shown page is of this class.
        for (Fragment f : allFragments(activity)) {
            if (type.isInstance(f) && f.isMenuVisible() && f.getUserVisibleHint()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Returns the first fragment of the class whether or not its page is shown; null if none
     * exists.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : allFragments(activity)) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * The fragment manager's list can hold null entries, which are skipped.
     */
    private static List<Fragment> allFragments(FragmentActivity activity) {
        List<Fragment> all = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null) {
                all.add(f);
            }
        }
        return all;
    }

    /** The fields of EventDetailFragment (page 0). */
    private static final class Form {
        final TextView name;
        final TextView limit;
        final Spinner type;
        final Spinner timespan;

        /**
         * Finds EventDetailFragment even when its page is only a neighbour of the shown one; the
         * assertion fails if it was never created.
         */
        Form(FragmentActivity activity) {
            EventDetailFragment fragment = fragment(activity, EventDetailFragment.class);
            assertNotNull(fragment);
            View v = fragment.getView();
            name = v.findViewById(R.id.txt_event_name);
            limit = v.findViewById(R.id.txt_counter_limit);
            type = v.findViewById(R.id.spinner_event_limit_type);
            timespan = v.findViewById(R.id.spinner_event_limit_timespan_type);
        }

        /**
         * Polls until name, limit text and both spinner positions match at the same time, so a
         * partly loaded form does not pass.
         */
        void waitFor(final String n, final String l, final int t, final int s) throws Exception {
            waitUntil("the form shows " + n + "/" + l + "/" + t + "/" + s, () ->
                    n.equals(name.getText().toString()) && l.equals(limit.getText().toString())
                            && type.getSelectedItemPosition() == t && timespan.getSelectedItemPosition() == s);
        }
    }
}
