/*
 * Drives the app's home-screen widgets under Robolectric's AppWidgetManager shadow: configuring a
 * single-event widget, redrawing and deleting single-line widgets, registering and refreshing
 * scrolling list widgets, handling widget clicks, running the update and recount jobs, and
 * checking the traffic light icon of list rows. Widget-to-event links are WidgetEvent rows,
 * written by addLink and read back by link. Rendered views come either from the shadow or from
 * applying the RemoteViews that factory and row build. Jobs scheduled by the code under test are
 * run synchronously by tag through JobRunner.run, and the Joda clock fixed in one test is restored
 * after every test.
 */
package de.prinevan.count_it.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRunner;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Date;

import de.prinevan.count_it.EventDetailActivity;
import de.prinevan.count_it.EventListActivity;
import de.prinevan.count_it.R;
import de.prinevan.count_it.TestData;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.domain.WidgetEvent;
import de.prinevan.count_it.jobs.RemoveWidgetsJob;
import de.prinevan.count_it.jobs.UpdateCountersJob;
import de.prinevan.count_it.jobs.UpdateScrollingWidgetsJob;
import de.prinevan.count_it.jobs.UpdateWidgetsJob;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends TestData {

    private final AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
    /**
     * The shadow creates widget ids, keeps each widget's drawn view and hands out its provider
     * instance.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    {
        // WidgetEvent is registered in addition to the types the base class registers.
        cupboard.register(WidgetEvent.class);
    }

    @After
    public void releaseClock() {
        // trafficLightFollowsThePrognosis fixes the Joda clock; restoring the system clock keeps
        // that from leaking into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void configuringLinksTheEventAndDrawsTheWidget() {
        // water: daily, target type, limit 8, count 4.
        Event water = addEvent("water", 0, 1, 8, 4, 1);
        int id = widgets.createWidget(CountItAppWidgetProvider.class, R.layout.widget_increase_one);

        Intent start = new Intent(ctx, WidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, start).setup().get();
        // Lets the work posted during setup run, so the list has its single row before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_activities);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking row 0 passes that row's id, which is the chosen event's id.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));

        assertEquals(water.getId(), link(id).getEventId());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View view = widgets.getViewFor(id);
        assertEquals("water", text(view, R.id.txt_label_event_name));
        assertEquals("4", text(view, R.id.txt_event_count));

        // A tap on the container opens the event's detail screen with the Event as the "p_Event"
        // parcel extra.
        view.findViewById(R.id.container_widget).performClick();
        Intent opened = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(water.getId(), ((Event) opened.getParcelableExtra("p_Event")).getId());
        // The increase button raises the stored count from 4 to 5 once the main looper has run.
        view.findViewById(R.id.btn_increase_event_count).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, loadEvent(water.getId()).getEventCounter());
    }

    @Test
    public void pickingAnEventThatIsGoneCancelsTheConfiguration() {
        int id = widgets.createWidget(CountItAppWidgetProvider.class, R.layout.widget_increase_one);
        Intent start = new Intent(ctx, WidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigureActivity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, start).setup().get();

        // Event 99 doesn't exist, so the configuration is cancelled and no link is written.
        activity.onDone(99);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(link(id));
    }

    @Test
    public void withoutWidgetIdTheConfigureScreenOnlyExplains() {
        // Started without a widget id extra.
        Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class).setup().get();

        assertNull(activity.findViewById(R.id.list_activities));
        // Instead of the list, the content's first child is a TextView whose message mentions
        // widgets.
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains("widget"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void singleLineUpdateRedrawsFromTheLinkAndDeleteRemovesIt() {
        Event tea = addEvent("tea", 0, 0, 3, 2, 1);
        // gone is deleted below, while its widget link stays.
        Event gone = addEvent("gone", 0, 0, 3, 7, 2);
        int[] ids = widgets.createWidgets(CountItAppWidgetProvider.class, R.layout.widget_increase_one, 2);
        addLink(ids[0], tea.getId());
        addLink(ids[1], gone.getId());
        ctx.getContentResolver().delete(ContentUris.withAppendedId(EventCounterContent.Events.CONTENT_URI, gone.getId()), null, null);

        CountItAppWidgetProvider provider = (CountItAppWidgetProvider) widgets.getAppWidgetProviderFor(ids[0]);
        // One onUpdate call redraws both widgets.
        provider.onUpdate(ctx, manager, ids);

        assertEquals("tea", text(widgets.getViewFor(ids[0]), R.id.txt_label_event_name));
        assertEquals("2", text(widgets.getViewFor(ids[0]), R.id.txt_event_count));
        // The widget of the deleted event shows the deleted message and hides its content.
        View deleted = widgets.getViewFor(ids[1]);
        assertEquals(View.VISIBLE, deleted.findViewById(R.id.txt_widget_msg_activity_deleted).getVisibility());
        assertEquals(View.GONE, deleted.findViewById(R.id.container_widget).getVisibility());

        // onDeleted removes only the link of the widget it is given.
        provider.onDeleted(ctx, new int[] {ids[0]});
        assertNull(link(ids[0]));
        assertNotNull(link(ids[1]));
    }

    @Test
    public void scrollingWidgetsRegisterListTheEventsRefreshAndAreRemoved() {
        // walk: weekly target, limit 5, count 3; snack: weekly upper limit, limit 5, count -2.
        addEvent("walk", 1, 1, 5, 3, 1);
        addEvent("snack", 1, 0, 5, -2, 2);
        int plain = widgets.createWidget(ScrollingAppWidgetProvider.class, R.layout.widget_scrolling_appwidget);
        int light = widgets.createWidget(TrafficlightScrollingAppWidgetProvider.class, R.layout.widget_scrolling_appwidget);
        // Creating a scrolling widget registers a link with no event id.
        assertNull(link(plain).getEventId());
        assertNull(link(light).getEventId());
        // an update of a registered widget and an unregistered one registers the second
        ctx.getContentResolver().delete(ContentUris.withAppendedId(EventCounterContent.WidgetEvents.CONTENT_URI_WIDGET_ID, light), null, null);
        // light's link was deleted just before, and this update is expected to register it again
        // with no event id.
        widgets.getAppWidgetProviderFor(light).onUpdate(ctx, manager, new int[] {plain, light});
        assertNull(link(light).getEventId());

        ScrollingAppWidgetRemoteViewsFactory factory = factory(plain);
        // The factory lists both events; row 1 is snack, whose stored count -2 is shown as "0".
        assertEquals(2, factory.getCount());
        View row = row(factory, 1);
        assertEquals("snack", text(row, R.id.txt_label_event_name));
        assertEquals("0", text(row, R.id.txt_event_count));

        ListView list = widgets.getViewFor(light).findViewById(R.id.list_scrolling_appwidget);
        // Clearing the tag means a click template seen afterwards can only come from the refresh
        // below.
        list.setTag(null);
        WidgetUtils.INSTANCE.updateAllScrollingWidgets(ctx);
        // updateAllScrollingWidgets schedules the job, and running it by tag redraws light with
        // the click handler as template.
        assertEquals(Job.Result.SUCCESS, JobRunner.run(ctx, UpdateScrollingWidgetsJob.Companion.getTAG()));
        assertEquals(ScrollingAppWidgetClickHandler.class.getName(), clickTemplate(list).getComponent().getClassName());

        widgets.getAppWidgetProviderFor(plain).onDeleted(ctx, new int[] {plain});
        // onDeleted only schedules the removal; the link of plain is gone once the job has run,
        // and light's stays.
        assertEquals(Job.Result.SUCCESS, JobRunner.run(ctx, RemoveWidgetsJob.Companion.getTAG()));
        assertNull(link(plain));
        assertNotNull(link(light));
    }

    @Test
    public void widgetClickCountsOrOpensTheEvent() {
        // run: monthly target, limit 10, count 3.
        Event run = addEvent("run", 2, 1, 10, 3, 1);
        ScrollingAppWidgetClickHandler handler = new ScrollingAppWidgetClickHandler();

        // A counter click raises the count from 3 to 4, records one instance and schedules one
        // widget update job.
        handler.onReceive(ctx, new Intent().putExtra("p_widgetClickIsForCounter", true).putExtra("p_Id", run.getId()));
        assertEquals(4, loadEvent(run.getId()).getEventCounter());
        assertEquals(1, instanceCount(run.getId()));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(UpdateWidgetsJob.Companion.getTAG()).size());

        // Without the counter flag the click opens the event's detail screen.
        handler.onReceive(ctx, new Intent().putExtra("p_Id", run.getId()));
        Intent opened = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(run.getId(), ((Event) opened.getParcelableExtra("p_Event")).getId());
    }

    @Test
    public void tapOnADeletedEventOpensTheList() {
        // Event 99 doesn't exist, so the tap falls back to the event list.
        new ScrollingAppWidgetClickHandler().onReceive(ctx, new Intent().putExtra("p_Id", 99L));

        Intent opened = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void updateJobRedrawsTheEventsWidgetsAndScrollingWidgets() {
        Event tea = addEvent("tea", 0, 0, 3, 2, 1);
        Event other = addEvent("other", 0, 0, 3, 1, 2);
        // Two widgets show tea and a third shows other.
        int[] ids = widgets.createWidgets(CountItAppWidgetProvider.class, R.layout.widget_increase_one, 3);
        addLink(ids[0], tea.getId());
        addLink(ids[1], tea.getId());
        addLink(ids[2], other.getId());
        int scrolling = widgets.createWidget(ScrollingAppWidgetProvider.class, R.layout.widget_scrolling_appwidget);
        ListView list = widgets.getViewFor(scrolling).findViewById(R.id.list_scrolling_appwidget);
        // Cleared so the assertion below sees only a template set by the update job.
        list.setTag(null);

        // Schedules updates for tea only.
        WidgetUtils.INSTANCE.scheduleWidgetUpdates(ctx, tea.getId());
        assertEquals(Job.Result.SUCCESS, JobRunner.run(ctx, UpdateWidgetsJob.Companion.getTAG()));

        assertEquals("tea", text(widgets.getViewFor(ids[0]), R.id.txt_label_event_name));
        assertEquals("2", text(widgets.getViewFor(ids[1]), R.id.txt_event_count));
        // other's widget was never drawn by the job, so its label is still empty.
        assertEquals("", text(widgets.getViewFor(ids[2]), R.id.txt_label_event_name));
        assertEquals(ScrollingAppWidgetClickHandler.class.getName(), clickTemplate(list).getComponent().getClassName());
    }

    @Test
    public void recountRedrawsTheSingleLineWidgetsOfEveryEvent() {
        // Both stored counts are 9 while the instances added now number 1 and 2; the recount is
        // expected to replace them.
        Event coffee = addEvent("coffee", 0, 0, 3, 9, 1);
        Event tea = addEvent("tea", 0, 0, 3, 9, 2);
        addInstance(coffee, DateTime.now().getMillis(), Instance.Type.Addition);
        addInstance(tea, DateTime.now().getMillis(), Instance.Type.Addition);
        addInstance(tea, DateTime.now().getMillis(), Instance.Type.Addition);
        int[] ids = widgets.createWidgets(CountItAppWidgetProvider.class, R.layout.widget_increase_one, 2);
        addLink(ids[0], coffee.getId());
        addLink(ids[1], tea.getId());

        UpdateCountersJob.Companion.scheduleImmediateJob(ctx);
        assertEquals(Job.Result.SUCCESS, JobRunner.run(ctx, UpdateCountersJob.Companion.getTAG()));
        String tag = UpdateWidgetsJob.Companion.getTAG();
        // The recount may schedule several widget update jobs, so they are run until none is
        // pending.
        while (!JobManager.instance().getAllJobRequestsForTag(tag).isEmpty()) {
            assertEquals(Job.Result.SUCCESS, JobRunner.run(ctx, tag));
        }

        assertEquals("1", text(widgets.getViewFor(ids[0]), R.id.txt_event_count));
        assertEquals("2", text(widgets.getViewFor(ids[1]), R.id.txt_event_count));
    }

    /** Sunday 15 June 2025, 11:30: prognosis = count for weekly events, 2 x count for daily ones. */
    @Test
    public void trafficLightFollowsThePrognosis() {
        // The clock is fixed so every run sees the same day; for example ratio1.2 is daily, upper
        // limit 10, count 6: prognosis 2 x 6 = 12, and 12 / 10 = 1.2 gives red.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 6, 15, 11, 30).getMillis());
        // name, timespan, type, limit, count, expected drawable, expected description
        Object[][] cases = {
                {"overLimit", 1, 0, 10, 11, R.drawable.traffic_light_circle_red, R.string.report_prognosis_target_definite_exceeding},
                {"atLimit", 1, 0, 10, 10, R.drawable.traffic_light_circle_yellow, R.string.report_prognosis_target_possible_exceeding},
                {"ratio1.2", 0, 0, 10, 6, R.drawable.traffic_light_circle_red, R.string.report_prognosis_target_probable_exceeding},
                {"ratio0.9", 0, 0, 20, 9, R.drawable.traffic_light_circle_green, R.string.report_prognosis_on_track_upper_limit},
                {"noTarget", 1, 1, 0, 0, R.drawable.traffic_light_circle_neutral, null},
                {"reached", 1, 1, 10, 10, R.drawable.traffic_light_circle_green, R.string.report_prognosis_target_definite_achievement},
                {"ratio0.8", 0, 1, 10, 4, R.drawable.traffic_light_circle_red, R.string.report_prognosis_target_probable_miss},
                {"ratio0.9t", 0, 1, 20, 9, R.drawable.traffic_light_circle_yellow, R.string.report_prognosis_target_possible_miss},
                {"ratio1.1", 0, 1, 20, 11, R.drawable.traffic_light_circle_green, R.string.report_prognosis_on_track_lower_limit},
        };
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            // sort order i keeps the rows in the order of the cases.
            addEvent((String) c[0], (int) c[1], (int) c[2], (int) c[3], (int) c[4], i);
        }

        // Widget id 0 was never created; the assertion below expects all nine events as rows
        // anyway.
        ScrollingAppWidgetRemoteViewsFactory factory = factory(0);
        assertEquals(cases.length, factory.getCount());
        for (int i = 0; i < cases.length; i++) {
            View row = row(factory, i);
            Object[] c = cases[i];
            assertEquals(c[0], text(row, R.id.txt_label_event_name));
            ImageView light = row.findViewById(R.id.img_traffic_light);
            // The drawable is identified by the resource id it was created from.
            assertEquals((String) c[0], (int) c[5], shadowOf(light.getDrawable()).getCreatedFromResId());
            // noTarget has no expected description, so only its icon is checked.
            if (c[6] != null) {
                assertEquals((String) c[0], ctx.getString((int) c[6]), light.getContentDescription());
            }
        }
    }

    /** RemoteViews keeps a list's pending intent template as the list's tag; null until the widget is redrawn. */
    private static Intent clickTemplate(ListView list) {
        // The saved intent of the PendingIntent is the template's target; a null tag fails here.
        return shadowOf((PendingIntent) list.getTag()).getSavedIntent();
    }

    private ScrollingAppWidgetRemoteViewsFactory factory(int widgetId) {
        ScrollingAppWidgetRemoteViewsService service = Robolectric.buildService(ScrollingAppWidgetRemoteViewsService.class).create().get();
        // The widget id goes in the extra under "appWidgetId".
        Intent intent = new Intent(ctx, ScrollingAppWidgetRemoteViewsService.class).putExtra("appWidgetId", widgetId);
        ScrollingAppWidgetRemoteViewsFactory factory = (ScrollingAppWidgetRemoteViewsFactory) service.onGetViewFactory(intent);
        // onCreate and then onDataSetChanged run as the widget host would call them, and the
        // second loads the rows.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private View row(ScrollingAppWidgetRemoteViewsFactory factory, int pos) {
        RemoteViews views = factory.getViewAt(pos);
        // apply inflates the RemoteViews into real views; the FrameLayout only serves as parent.
        return views.apply(ctx, new FrameLayout(ctx));
    }

    private void addLink(int widgetId, long eventId) {
        WidgetEvent link = new WidgetEvent();
        link.setWidgetId(widgetId);
        link.setEventId(eventId);
        link.setCreated(new Date());
        cupboard.withContext(ctx).put(EventCounterContent.WidgetEvents.CONTENT_URI, link);
    }

    private WidgetEvent link(int widgetId) {
        // Returns null when the widget has no link row.
        return cupboard.withContext(ctx).get(ContentUris.withAppendedId(EventCounterContent.WidgetEvents.CONTENT_URI_WIDGET_ID, widgetId), WidgetEvent.class);
    }

    private int instanceCount(long eventId) {
        // Counts instance rows of one event through the provider.
        try (android.database.Cursor c = ctx.getContentResolver().query(EventCounterContent.Instances.CONTENT_URI, null,
                EventCounterContent.Instances.Columns.EVENT_ID.getName() + " = ?", new String[] {Long.toString(eventId)}, null)) {
            return c.getCount();
        }
    }
}
