/*
 * Exercises the event counter provider through the ContentResolver: table and single-row URIs with
 * caller selections, widget links looked up by widget or by event id, the event_instances join
 * view and its change notification, the count projection on instances, bulk and batch writes with
 * their all-or-nothing behaviour, and the URI and MIME type rules. Rows come from the TestData
 * helpers or from ContentValues built here. column and firstColumn read results back as lists of
 * strings, so each assertion compares plain lists.
 */
package de.prinevan.count_it.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.prinevan.count_it.TestData;
import de.prinevan.count_it.data.provider.EventCounterContent.EventInstances;
import de.prinevan.count_it.data.provider.EventCounterContent.Events;
import de.prinevan.count_it.data.provider.EventCounterContent.Instances;
import de.prinevan.count_it.data.provider.EventCounterContent.WidgetEvents;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;

@RunWith(RobolectricTestRunner.class)
public class EventCounterProviderTest extends TestData {

    private ContentResolver resolver() {
        return ctx.getContentResolver();
    }

    /** One column of every row, as strings, in _id order. */
    private List<String> column(Uri uri, String column, String selection, String... args) {
        // Sorting by _id makes the list follow the order the rows were inserted in.
        return firstColumn(uri, new String[]{column}, "_id ASC", selection, args);
    }

    /**
     * Only index 0 is read, so with a multi-column projection such as PROJECTION_COUNT_STAR only
     * its first column is returned.
     */
    private List<String> firstColumn(Uri uri, String[] projection, String sort, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver().query(uri, projection, selection, args, sort)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    private Uri eventUri(Event event) {
        return ContentUris.withAppendedId(Events.CONTENT_URI, event.getId());
    }

    @Test
    public void queriesByTableAndByIdWithCallerSelection() {
        Event a = addEvent("a", 0, 0, 3, 0, 1);
        addEvent("b", 0, 0, 3, 0, 2);

        assertEquals(Arrays.asList("a", "b"), column(Events.CONTENT_URI, "event_name", null));
        // An id URI limits the result to that one row.
        assertEquals(Arrays.asList("a"), column(eventUri(a), "event_name", null));
        assertEquals(Arrays.asList("a"), column(eventUri(a), "event_name", "event_name = ?", "a"));
        // The caller's selection is combined with the id condition, so a name that doesn't match
        // the row yields nothing.
        assertEquals(0, column(eventUri(a), "event_name", "event_name = ?", "b").size());
        // the OR stays inside the id condition
        assertEquals(0, column(eventUri(a), "event_name", "event_name = ? OR event_name = ?", "x", "b").size());
    }

    @Test
    public void widgetEventsByWidgetIdAndEventId() {
        Event a = addEvent("a", 0, 0, 3, 0, 1);
        Event b = addEvent("b", 0, 0, 3, 0, 2);
        // Widget 7 is linked to event a and widget 8 to event b.
        insertWidgetEvent(7, a);
        insertWidgetEvent(8, b);

        // A widget-id URI is filtered by widget_id and an event-id URI by event_id, each returning
        // just that link.
        assertEquals(Arrays.asList(String.valueOf(a.getId())),
                column(ContentUris.withAppendedId(WidgetEvents.CONTENT_URI_WIDGET_ID, 7), "event_id", null));
        assertEquals(Arrays.asList("8"),
                column(ContentUris.withAppendedId(WidgetEvents.CONTENT_URI_EVENT_ID, b.getId()), "widget_id", null));

        // Delete by widget-id URI reports one row and leaves widget 8's link in place.
        assertEquals(1, resolver().delete(ContentUris.withAppendedId(WidgetEvents.CONTENT_URI_WIDGET_ID, 7), null, null));
        assertEquals(Arrays.asList("8"), column(WidgetEvents.CONTENT_URI, "widget_id", null));
    }

    private void insertWidgetEvent(int widgetId, Event event) {
        ContentValues values = new ContentValues();
        values.put("widget_id", widgetId);
        values.put("event_id", event.getId());
        // created is given explicitly, as the widget table gets no default from this call.
        values.put("created", 1L);
        resolver().insert(WidgetEvents.CONTENT_URI, values);
    }

    @Test
    public void eventInstancesViewJoinsEventsAndInstances() {
        Event a = addEvent("a", 0, 0, 3, 0, 1);
        Event b = addEvent("b", 0, 0, 3, 0, 2);
        addInstance(a, 1000L, Instance.Type.Addition);
        Instance second = addInstance(a, 2000L, Instance.Type.Subtraction);
        addInstance(b, 3000L, Instance.Type.Addition);

        // sort_order comes from the events side of the join, so sort_order 1 selects exactly the
        // two instances of event a.
        try (Cursor c = resolver().query(EventInstances.CONTENT_URI, EventInstances.PROJECTION_ALL,
                "sort_order = ?", new String[]{"1"}, "instance_tstp ASC")) {
            assertEquals(2, c.getCount());
            // With ascending timestamps the last row is the 2000 instance, still event a.
            c.moveToLast();
            assertEquals("a", c.getString(c.getColumnIndex("event_name")));
            assertEquals(a.getId().longValue(), c.getLong(c.getColumnIndex("event_id")));
        }
        // The view's item URI is keyed by instance id, not event id: it selects the single 2000
        // instance.
        Uri byInstanceId = ContentUris.withAppendedId(EventInstances.CONTENT_URI, second.getId());
        assertEquals(Arrays.asList("2000"), column(byInstanceId, "instance_tstp", null));

        // an update of a joined table reaches an open cursor of the view
        try (Cursor view = resolver().query(EventInstances.CONTENT_URI, EventInstances.PROJECTION_ALL, null, null, null)) {
            boolean[] changed = {false};
            // With a null Handler the observer is called during dispatch rather than through a
            // posted message, so the flag can be checked straight after update.
            view.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed[0] = true;
                }
            });
            // Only an events row changes here, yet the view's cursor must be notified.
            resolver().update(eventUri(b), eventValues("c", 2), null, null);
            assertTrue(changed[0]);
        }
    }

    @Test
    public void countStarProjectionGivesAdditionsAndSubtractions() {
        Event a = addEvent("a", 0, 0, 3, 0, 1);
        Event b = addEvent("b", 0, 0, 3, 0, 2);
        addInstance(a, 1000L, Instance.Type.Addition);
        addInstance(a, 2000L, Instance.Type.Addition);
        addInstance(a, 3000L, Instance.Type.Subtraction);
        addInstance(b, 1000L, Instance.Type.Addition);
        addInstance(b, 2000L, Instance.Type.Subtraction);

        // Event a has two additions and one subtraction, giving "2" then "1".
        assertEquals(Arrays.asList("2", "1"), counts(a));
        // equal counts still give two rows
        assertEquals(Arrays.asList("1", "1"), counts(b));
        // an OR stays inside the caller's selection, and a sort order is accepted
        assertEquals(Arrays.asList("3", "2"), firstColumn(Instances.CONTENT_URI, Instances.PROJECTION_COUNT_STAR,
                "instance_tstp ASC", "event_id = ? OR event_id = ?", String.valueOf(a.getId()), String.valueOf(b.getId())));
    }

    private List<String> counts(Event event) {
        return firstColumn(Instances.CONTENT_URI, Instances.PROJECTION_COUNT_STAR, null,
                "event_id = ?", String.valueOf(event.getId()));
    }

    @Test
    public void bulkInsertWritesAllRowsOrNone() {
        ContentValues[] events = {eventValues("a", 1), eventValues("b", 2)};
        // bulkInsert reports how many rows it wrote.
        assertEquals(2, resolver().bulkInsert(Events.CONTENT_URI, events));
        assertEquals(Arrays.asList("a", "b"), column(Events.CONTENT_URI, "event_name", null));
        // The auto-assigned id of event a is read back as a string for use as event_id.
        String eventId = column(Events.CONTENT_URI, "_id", "event_name = ?", "a").get(0);

        ContentValues[] instances = {instanceValues(10, eventId, 1000L), instanceValues(11, eventId, 2000L)};
        assertEquals(2, resolver().bulkInsert(Instances.CONTENT_URI, instances));
        assertEquals(Arrays.asList("1000", "2000"), column(Instances.CONTENT_URI, "instance_tstp", "event_id = ?", eventId));

        try {
            // The second row reuses _id 10, so the constraint fails; row 12, written before it in
            // the same call, must not remain either.
            resolver().bulkInsert(Instances.CONTENT_URI, new ContentValues[]{
                    instanceValues(12, eventId, 3000L), instanceValues(10, eventId, 4000L)});
            fail("duplicate _id accepted");
        } catch (SQLiteConstraintException expected) {
        }
        // Still the two rows from the first bulk insert.
        assertEquals(2, column(Instances.CONTENT_URI, "_id", null).size());
    }

    /**
     * Every events column is filled with fixed values, so only name and sort order vary between
     * rows.
     */
    private ContentValues eventValues(String name, int sortOrder) {
        ContentValues v = new ContentValues();
        v.put("event_name", name);
        v.put("event_counter", 0);
        v.put("counter_limit", 3);
        v.put("counter_multiplier", 1.0);
        v.put("counter_type", 0);
        v.put("counter_timespan", 0);
        v.put("sort_order", sortOrder);
        v.put("created", 5L);
        return v;
    }

    /**
     * Instance ids are given explicitly so a duplicate can be provoked.
     */
    private ContentValues instanceValues(long id, String eventId, long tstp) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("event_id", eventId);
        v.put("instance_type", 0);
        v.put("instance_tstp", tstp);
        return v;
    }

    @Test
    public void batchRunsInOneTransaction() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(eventValues("a", 1)).build());
        // The back reference fills event_id with the id from the first operation's result URI.
        batch.add(ContentProviderOperation.newInsert(Instances.CONTENT_URI)
                .withValue("instance_tstp", 1000L).withValue("instance_type", "Addition")
                .withValueBackReference("event_id", 0).build());
        ContentProviderResult[] results = resolver().applyBatch(EventCounterProvider.AUTHORITY, batch);
        assertEquals(Arrays.asList(String.valueOf(ContentUris.parseId(results[0].uri))),
                column(Instances.CONTENT_URI, "event_id", null));

        batch.clear();
        batch.add(ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(eventValues("b", 2)).build());
        // No event is named "missing", so this assertion fails and the whole batch, including the
        // insert of b before it, is rolled back.
        batch.add(ContentProviderOperation.newAssertQuery(Events.CONTENT_URI)
                .withSelection("event_name = ?", new String[]{"missing"}).withExpectedCount(1).build());
        try {
            resolver().applyBatch(EventCounterProvider.AUTHORITY, batch);
            fail("assert query passed");
        } catch (OperationApplicationException expected) {
        }
        // Only a, from the first batch, remains.
        assertEquals(Arrays.asList("a"), column(Events.CONTENT_URI, "event_name", null));
    }

    @Test
    public void uriRules() {
        Uri base = EventCounterContent.CONTENT_URI;
        // Each rejection must be an IllegalArgumentException: an unknown path, an insert into the
        // view, and an update of the widget link table.
        assertRejected(() -> resolver().query(Uri.withAppendedPath(base, "unknown"), null, null, null, null));
        assertRejected(() -> resolver().insert(EventInstances.CONTENT_URI, new ContentValues()));
        assertRejected(() -> resolver().update(WidgetEvents.CONTENT_URI, eventValues("x", 1), null, null));

        assertEquals("vnd.android.cursor.dir/eventcounter-event_instances", resolver().getType(EventInstances.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/eventcounter-event_instances",
                resolver().getType(ContentUris.withAppendedId(EventInstances.CONTENT_URI, 3)));
        // A widget-id URI answers with the directory type, not the item type.
        assertEquals(WidgetEvents.TYPE_DIR_TYPE,
                resolver().getType(ContentUris.withAppendedId(WidgetEvents.CONTENT_URI_WIDGET_ID, 3)));
        // The files path is typed as a PNG image.
        assertEquals("image/png", resolver().getType(Uri.withAppendedPath(base, "files/1")));
        assertEquals(Events.TYPE_DIR_TYPE, resolver().getType(Events.CONTENT_URI));
        assertEquals(Events.TYPE_ELEM_TYPE, resolver().getType(ContentUris.withAppendedId(Events.CONTENT_URI, 3)));

        // without a report each query gets its own empty cursor
        resolver().query(Uri.withAppendedPath(base, "files/1"), null, null, null, null).close();
        // The first files cursor was closed above; this one must still be open, which shows the
        // two queries did not share one cursor.
        try (Cursor file = resolver().query(Uri.withAppendedPath(base, "files/1"), null, null, null, null)) {
            assertFalse(file.isClosed());
        }
    }

    /**
     * Only IllegalArgumentException counts as a rejection; any other exception propagates and
     * fails the test.
     */
    private void assertRejected(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
