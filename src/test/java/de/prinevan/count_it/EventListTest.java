/*
 * Robolectric tests for the launcher list screen: app start, adding events from the list's empty
 * input row, counting with a row's +1 button, and the delayed rate bar. Most tests build an
 * EventListActivity with startList, drive its views, and then check two things: the service intent
 * the screen started, and the stored result after that intent runs through runService. Loaders and
 * the service's background work run on real threads. The waitUntil helpers therefore idle the main
 * looper and poll with a timeout rather than assert at once. The static helpers share no state
 * beyond Robolectric's started-service and started-activity queues, which they consume as they
 * read them.
 */
package de.prinevan.count_it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.JobRunner;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.jobs.CheckAchievementsJob;
import de.prinevan.count_it.jobs.CleanUpInstancesJob;
import de.prinevan.count_it.jobs.UpdateCountersJob;
import de.prinevan.count_it.jobs.UpdateWidgetsJob;

/**
 * Jobs 1, 2, 3 and 17 of JOBS.md: the start (EventCounterApp and the launcher EventListActivity),
 * adding events in the growing list, counting with a row's +1 button, and the rate prompt.
 * The static helpers at the end are shared with {@link EventDetailTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListTest extends TestData {

    /**
     * Loader id that waitForListLoad looks up in the fragment's LoaderManager; if it differs from
     * the id the fragment uses, getLoader stays null and the wait times out.
     */
    private static final int EVENT_LIST_LOADER = 10;

    // ---------------------------------------------------------------------------------------
    // Job 1: start

    @Test
    public void appStartSetsUpJodaJobsPreferencesAndChannels() throws Exception {
        // Fails if the manifest names no Application of the app's own, since the checks below
        // depend on its start-up work.
        assertTrue("the Application is the app's own", ctx instanceof EventCounterApp);
        assertSame(ctx, EventCounterApp.getInstance());

        // Joda-Time reads its zone data from the AAR's raw resources
        assertEquals("net.danlew.android.joda.ResourceZoneInfoProvider", DateTimeZone.getProvider().getClass().getName());
        // Resolving a named zone proves the provider can read real zone data, not only UTC.
        assertEquals("Europe/Berlin", DateTimeZone.forID("Europe/Berlin").getID());

        // JobManager exists and builds the app's jobs through EventCounterJobCreator
        assertNotNull(JobManager.instance());
        // A stored event is needed so the widget job has an id to run for.
        Event event = addEvent("coffee", 0, 0, 3, 0, 1);
        UpdateWidgetsJob.Companion.scheduleJob(ctx, event.getId());
        // The job only succeeds if the job creator maps this tag to a runnable job.
        assertEquals(Job.Result.SUCCESS, JobRunner.run(ctx, UpdateWidgetsJob.Companion.getTAG()));

        // preferences: first-start timestamp and the start counter (a missing key reads 1, so 2 after one start)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Any positive value passes, since the test only checks that start-up wrote a timestamp.
        assertTrue(prefs.getLong("pLastNotificationConsumeTstp", 0L) > 0L);
        assertEquals(2, prefs.getInt("keyAppStartCount", -1));
        // the jobs that the app start schedules
        finishAppStartScheduling();
        // Each tag needs at least one pending request once the start-up scheduling has finished.
        for (String tag : new String[]{CleanUpInstancesJob.Companion.getTAG(), UpdateCountersJob.Companion.getTAG(), CheckAchievementsJob.Companion.getTAG()}) {
            assertFalse(tag, JobManager.instance().getAllJobRequestsForTag(tag).isEmpty());
        }

        // the four notification channels
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] ids = {"CI_DEFAULT", "CI_WITH_AUDIO_ONLY", "CI_WITH_VIBRATION_ONLY", "CI_WITHOUT_ANYTHING"};
        // Parallel to ids, so index i gives the expected vibration for ids[i]: only the default
        // and vibration-only channels vibrate.
        boolean[] vibration = {true, false, true, false};
        for (int i = 0; i < ids.length; i++) {
            NotificationChannel channel = nm.getNotificationChannel(ids[i]);
            assertNotNull("channel " + ids[i], channel);
            // ids[i] is the failure message, so a mismatch names the channel.
            assertEquals(ids[i], vibration[i], channel.shouldVibrate());
        }
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("CI_DEFAULT").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("CI_WITHOUT_ANYTHING").getImportance());
        assertNull("vibration only plays no sound", nm.getNotificationChannel("CI_WITH_VIBRATION_ONLY").getSound());
    }

    @Test
    public void launcherIsTheEventListWithOneEmptyRow() throws Exception {
        // Limiting the query to the app's package keeps other installed launchers out of the
        // result.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<String> enabled = new ArrayList<>();
        // the merged manifest also holds LeakCanary's launcher activity, which is disabled
        for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(launch, 0)) {
            // Disabled launcher entries are skipped, so exactly one enabled match must remain.
            if (info.activityInfo.enabled) {
                enabled.add(info.activityInfo.name);
            }
        }
        assertEquals(1, enabled.size());
        assertEquals(EventListActivity.class.getName(), enabled.get(0));

        // Makes the intent explicit so the activity is built from the same launch intent the
        // system would use.
        launch.setClassName(ctx, enabled.get(0));
        EventListActivity activity = startList(launch);

        ViewGroup list = activity.findViewById(R.id.container_events_list);
        // With nothing stored, the list holds only the empty input row.
        assertEquals(1, list.getChildCount());
        // The row's first child is the name field, which the tests type into.
        View first = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertTrue(first instanceof EditText);
        assertEquals(R.id.txt_event_name, first.getId());
        assertEquals("", ((EditText) first).getText().toString());
        assertTrue(first.isShown());
        // one pane: no detail container
        assertNull(activity.findViewById(R.id.container_detail_fragment));
    }

    // ---------------------------------------------------------------------------------------
    // Job 2: add events

    @Test
    public void doneOnTheEmptyRowAddsAnEventThroughTheService() throws Exception {
        // A null intent makes startList use Robolectric's default intent.
        EventListActivity activity = startList(null);
        ViewGroup list = activity.findViewById(R.id.container_events_list);
        EditText name = (EditText) ((ViewGroup) list.getChildAt(0)).getChildAt(0);

        // Focus is taken first, as a user's typing would hold it; the next test shows that losing
        // focus also saves.
        assertTrue(name.requestFocus());
        name.setText("Coffee");
        // typing appends the next empty row
        assertEquals(2, list.getChildCount());
        assertTrue(((ViewGroup) list.getChildAt(1)).getChildAt(0) instanceof EditText);

        // Done on the typed row turns it into an event and starts the save.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // the typed row became an event row in place
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals(R.id.container_single_row_item, row.getId());
        assertEquals("Coffee", text(row, R.id.txt_event_name));
        assertEquals("0", text(row, R.id.txt_event_count));
        assertTrue(((ViewGroup) list.getChildAt(1)).getChildAt(0) instanceof EditText);

        // Any services started earlier with other actions are dropped from the queue while
        // searching.
        Intent save = nextStartedService("actionSaveEvent");
        Parcelable[] sent = save.getParcelableArrayExtra("keyEventList");
        // Exactly one event is sent per save.
        assertEquals(1, sent.length);
        Event sentEvent = (Event) sent[0];
        assertEquals("Coffee", sentEvent.getEventName());
        // The first event in an empty list gets sort order 1.
        assertEquals(1, sentEvent.getSortOrder());
        assertEquals(1, sentEvent.getCounterType());
        assertEquals(Event.CounterType.MONTHLY.ordinal(), sentEvent.getCounterTimespan());

        // Runs the save in the real service so the provider holds the event before the checks
        // below.
        runService(save);

        List<Event> stored = allEvents();
        assertEquals(1, stored.size());
        final Event coffee = stored.get(0);
        assertEquals("Coffee", coffee.getEventName());
        // Id and creation time are filled in by storing, not by the screen.
        assertNotNull(coffee.getId());
        assertNotNull(coffee.getCreated());
        // the service asks for the widgets of the new event
        assertWidgetUpdateScheduledFor(coffee.getId());

        assertListShowsStoredEvents(list, "Coffee");
        // no second save is sent for the same event
        assertNull(nextStartedServiceOrNull("actionSaveEvent"));
    }

    @Test
    public void leavingTheFieldAddsAnEventAfterTheExistingOnes() throws Exception {
        // The stored Water event's sort order is 4; the new event is expected at 5, one higher.
        addEvent("Water", 0, 0, 8, 2, 4);
        EventListActivity activity = startList(null);
        final ViewGroup list = activity.findViewById(R.id.container_events_list);
        assertListShowsStoredEvents(list, "Water");

        // Index 1 is the empty row that follows the one loaded event.
        EditText name = (EditText) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertTrue(name.requestFocus());
        name.setText("Tea");
        // Typing into the empty row appends a further empty row, giving Water, Tea and a new empty
        // row.
        assertEquals(3, list.getChildCount());
        // the user moves on to the next empty row
        EditText next = (EditText) ((ViewGroup) list.getChildAt(2)).getChildAt(0);
        // Moving focus to the next row is what saves Tea here, without any editor action.
        assertTrue(next.requestFocus());
        assertFalse(name.hasFocus());

        ViewGroup row = (ViewGroup) list.getChildAt(1);
        assertEquals(R.id.container_single_row_item, row.getId());
        assertEquals("Tea", text(row, R.id.txt_event_name));

        Intent save = nextStartedService("actionSaveEvent");
        // The queue was just consumed up to the save, so a second matching intent would mean a
        // double save.
        assertNull("the event is saved once", nextStartedServiceOrNull("actionSaveEvent"));
        Event sent = (Event) save.getParcelableArrayExtra("keyEventList")[0];
        // the new event sorts after the loaded ones
        assertEquals(5, sent.getSortOrder());
        runService(save);

        // Water plus Tea.
        assertEquals(2, allEvents().size());
        assertListShowsStoredEvents(list, "Water", "Tea");
    }

    // ---------------------------------------------------------------------------------------
    // Job 3: count

    @Test
    public void increaseButtonCountsSavesAnAdditionAndSchedulesWidgetUpdates() throws Exception {
        // Stored with a count of 2, as the row shows below.
        Event water = addEvent("Water", 0, 0, 8, 2, 1);
        EventListActivity activity = startList(null);
        ViewGroup list = activity.findViewById(R.id.container_events_list);
        assertListShowsStoredEvents(list, "Water");
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals("2", text(row, R.id.txt_event_count));

        // The click both updates the row and starts the service; no service has run yet.
        row.findViewById(R.id.btn_increase_event_count).performClick();

        // The row shows 2 + 1 = 3 at once, before anything is stored.
        assertEquals("3", text(row, R.id.txt_event_count));
        Intent update = nextStartedService("actionUpdateCounterPlusInstance");
        // The counter action carries a single Event rather than the array used by saves.
        Event sent = update.getParcelableExtra("keyEvent");
        assertEquals(water.getId(), sent.getId());
        assertEquals(3, sent.getEventCounter());
        // The widget update is already scheduled before the service runs, so it comes from the
        // screen's side.
        assertWidgetUpdateScheduledFor(water.getId());

        // Taken just before the service runs; the instance's timestamp must be at most 1 s
        // earlier, which allows for clock granularity.
        long before = System.currentTimeMillis();
        runService(update);

        // The service stores the count sent in the intent.
        assertEquals(3, loadEvent(water.getId()).getEventCounter());
        List<Instance> instances = instancesOf(water.getId());
        assertEquals(1, instances.size());
        // One click yields exactly one Addition instance.
        assertEquals(Instance.Type.Addition, instances.get(0).getType());
        assertTrue(instances.get(0).getTimestamp().getTime() >= before - 1000);

        // the reload from the provider keeps the new count
        waitUntil("the list reloads the stored counter", () -> {
            // The row's tag is checked rather than its text, since the text already read 3 before
            // the reload.
            ViewGroup r = (ViewGroup) list.getChildAt(0);
            return r.getTag() instanceof Event && ((Event) r.getTag()).getEventCounter() == 3;
        });
        assertEquals("3", text((ViewGroup) list.getChildAt(0), R.id.txt_event_count));
    }

    // ---------------------------------------------------------------------------------------
    // Job 17: rate prompt

    @Test
    public void rateBarAtStartCountFiveOpensTheStoreWebPage() throws Exception {
        // The bar is found by this text, since the test has no view id for it.
        String message = ctx.getString(R.string.msg_discrete_rate);
        // A stored count of 5 is a count at which the prompt shows.
        setAppStartCount(5);
        // setup runs the activity through create, start and resume.
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();

        // the prompt counts itself as shown
        assertEquals(6, appStartCount());
        // the bar comes after a delay of 2 s
        assertNull(findTextView(decor, message));
        // At 1000 ms the bar is still absent, so it does not appear early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(findTextView(decor, message));
        // A further 1000 ms makes 2000 ms in all, when the bar must be present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TextView shown = findTextView(decor, message);
        assertNotNull("rate bar after 2000 ms", shown);
        assertTrue(shown.isShown());
        // The clickable bar is the text's parent, and it sits directly in the content view.
        View bar = (View) shown.getParent();
        assertSame(activity.findViewById(android.R.id.content), bar.getParent());

        // Clears activities started during set-up so the next read returns the store intent.
        drainStartedActivities(activity);
        bar.performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URL is built from the app's own package name.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName()), store.getData());
        // the bar goes away once tapped
        assertNull(findTextView(decor, message));
    }

    @Test
    public void noRateBarAtOtherStartCounts() throws Exception {
        // 25 / 5 + 1 = 6 is no power of two
        assertRatePrompt(25, false);
        // A low count that also must not show the bar.
        assertRatePrompt(2, false);
    }

    /**
     * Builds a fresh activity at the given count and waits the full 2000 ms. It checks that the
     * bar is present exactly when expected and that the count rises by one only when the bar
     * shows. The controller is torn down at the end so a second call in the same test starts
     * clean.
     */
    private void assertRatePrompt(int count, boolean expected) {
        setAppStartCount(count);
        ActivityController<EventListActivity> controller = Robolectric.buildActivity(EventListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        TextView shown = findTextView(controller.get().getWindow().getDecorView(), ctx.getString(R.string.msg_discrete_rate));
        assertEquals("rate bar at start count " + count, expected, shown != null);
        // A shown prompt stores count + 1; otherwise the stored count stays as set.
        assertEquals(expected ? count + 1 : count, appStartCount());
        controller.pause().stop().destroy();
    }

    private void setAppStartCount(int count) {
        // commit writes synchronously, so the activity built next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("keyAppStartCount", count).commit();
    }

    private int appStartCount() {
        // -1 tells a missing key apart from any count the app stores.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("keyAppStartCount", -1);
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    /** Starts the list (default intent if null) and waits until its first load from the provider is shown. */
    EventListActivity startList(Intent intent) throws Exception {
        final EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        waitForListLoad(activity);
        return activity;
    }

    /** Waits until the list fragment's loader has delivered a cursor. */
    static void waitForListLoad(final EventListActivity activity) throws Exception {
        // The list fragment is found by the tag "eventList"; a null here means the activity did
        // not add it.
        final GrowingEventsListFragment fragment = (GrowingEventsListFragment) activity.getSupportFragmentManager().findFragmentByTag("eventList");
        assertNotNull(fragment);
        waitUntil("the event list loads", () -> {
            android.support.v4.content.Loader<Object> loader = fragment.getLoaderManager().getLoader(EVENT_LIST_LOADER);
            // Done only when the loader exists and no loader is still running.
            return loader != null && !isLoading(fragment);
        });
    }

    private static boolean isLoading(GrowingEventsListFragment fragment) {
        return fragment.getLoaderManager().hasRunningLoaders();
    }

    /** Waits until the rows are exactly the named stored events (with ids) plus the empty row. */
    void assertListShowsStoredEvents(final ViewGroup list, final String... names) throws Exception {
        waitUntil("the list shows the stored events", () -> {
            // The list must hold one row per name plus the empty row, no more and no fewer.
            if (list.getChildCount() != names.length + 1) {
                return false;
            }
            for (int i = 0; i < names.length; i++) {
                Object tag = list.getChildAt(i).getTag();
                // A non-null id shows the row was reloaded from the provider, not just the locally
                // added row.
                if (!(tag instanceof Event) || ((Event) tag).getId() == null || !names[i].equals(((Event) tag).getEventName())) {
                    return false;
                }
            }
            return true;
        });
        // Once the tags match, the visible names must match too.
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text((ViewGroup) list.getChildAt(i), R.id.txt_event_name));
        }
        // The row after the events must be an empty input field.
        View last = ((ViewGroup) list.getChildAt(names.length)).getChildAt(0);
        assertTrue(last instanceof EditText);
        assertEquals("", ((EditText) last).getText().toString());
    }

    /** Idles the main looper until the condition holds (loaders and AsyncTasks run on real threads). */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // A 30 s deadline; on timeout the assertion fails with the given description.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Delivers results that background threads posted to the main thread before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met at the last poll
            // still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            // A short pause gives loader and service threads time to progress between polls.
            Thread.sleep(20);
        }
    }

    static Intent nextStartedService(String action) {
        Intent intent = nextStartedServiceOrNull(action);
        assertNotNull("no service started with " + action, intent);
        return intent;
    }

    static Intent nextStartedServiceOrNull(String action) {
        Intent intent;
        // Each read removes the intent from Robolectric's queue, so skipped intents are gone for
        // later calls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs a started intent through the real EventCounterService that the manifest declares. */
    static void runService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // The started intent must name EventCounterService explicitly.
        assertEquals(EventCounterService.class.getName(), intent.getComponent().getClassName());
        assertNotNull("the manifest declares the service", app.getPackageManager().resolveService(intent, 0));
        // onHandleIntent is called directly on the test thread, so the work is done when it
        // returns; the idle then delivers what it posted to the main looper.
        EventCounterService service = Robolectric.buildIntentService(EventCounterService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertWidgetUpdateScheduledFor(final long eventId) throws Exception {
        waitUntil("an UpdateWidgetsJob for event " + eventId, () -> {
            Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(UpdateWidgetsJob.Companion.getTAG());
            for (JobRequest request : requests) {
                // The widget job carries the event id under "p_Id"; -1 marks a request without it.
                if (request.getExtras().getLong("p_Id", -1L) == eventId) {
                    return true;
                }
            }
            return false;
        });
    }

    List<Event> allEvents() {
        List<Event> events = new ArrayList<>();
        // Reads every stored event through the provider URI, not straight from the database.
        for (Event event : cupboard.withContext(ctx).query(EventCounterContent.Events.CONTENT_URI, Event.class).query()) {
            events.add(event);
        }
        return events;
    }

    List<Instance> instancesOf(long eventId) {
        List<Instance> instances = new ArrayList<>();
        // Selects only the instances whose event id column equals eventId.
        Cursor c = ctx.getContentResolver().query(EventCounterContent.Instances.CONTENT_URI, EventCounterContent.Instances.PROJECTION,
                EventCounterContent.Instances.Columns.EVENT_ID.getName() + " = ?", new String[]{Long.toString(eventId)}, null);
        try {
            for (Instance instance : cupboard.withCursor(c).iterate(Instance.class)) {
                instances.add(instance);
            }
        } finally {
            // Closed in finally so a failing conversion does not leave the cursor open.
            c.close();
        }
        return instances;
    }

    static TextView findTextView(View view, String text) {
        // Depth-first search that returns the first TextView whose text equals the string exactly,
        // or null when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void drainStartedActivities(Activity activity) {
        // Reads until the queue is empty, leaving nothing for the next getNextStartedActivity.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop
        }
    }
}
