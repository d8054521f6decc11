/*
 * Keeps single-event widgets showing their linked event and removes the link when a widget is
 * deleted. For each widget id, onUpdate looks up the WidgetEvent row stored under that id to get
 * its event id. It then loads that event from the Events provider and passes it to WidgetUtils to
 * redraw the widget. onDeleted deletes the WidgetEvent rows for the removed ids directly through
 * the content resolver.
 */
package de.prinevan.count_it.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.WidgetEvent;
import de.prinevan.count_it.util.Log;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

public class CountItAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Cursor cursor = null;
        Event event = null;
        // The Cupboard instance is built per update and knows both entity classes, so it can map a
        // WidgetEvent from a URI and an Event from a cursor row.
        Cupboard cb = new Cupboard(new DefaultConverterFactory(true));
        cb.register(Event.class);
        cb.register(WidgetEvent.class);

        Log.v(EventCounterApp.TAG, "appWidgetIds.size(): ", appWidgetIds.length);
        for (int appWidgetId : appWidgetIds) {
            Log.v(EventCounterApp.TAG, "appWidgetId: ", appWidgetId);

            // Id of the event belonging to the widget
            long id = -1;

            // Check for event belonging to the widget
            Uri widgetEventUri = Uri.withAppendedPath(EventCounterContent.WidgetEvents.CONTENT_URI, EventCounterContent.WidgetEvents.Columns.WIDGET_ID.getName());
            // The URI has the form WidgetEvents CONTENT_URI / WIDGET_ID column name / appWidgetId,
            // so the lookup is by widget id, not by row id.
            widgetEventUri = ContentUris.withAppendedId(widgetEventUri, appWidgetId);
            WidgetEvent widgetEvent = cb.withContext(context).get(widgetEventUri, WidgetEvent.class);

            Log.v(EventCounterApp.TAG, "WidgetEvent: ", widgetEvent, widgetEvent == null ? "null" : widgetEvent.getEventId());

            // A widget with no link row is logged and left as it is; the loop moves on to the next
            // id.
            if (widgetEvent == null) {
                Log.e(EventCounterApp.TAG, "No widgetevent for appWidgetId: " + appWidgetId);
                continue;
            }

            // Get the event id belonging to the widget (-1 if there is none)
            id = widgetEvent.getEventId();

            Log.v(EventCounterApp.TAG, "appWidgetId, id: ", appWidgetId, id);

            // No event associated to widget, skip db query
            if (id != -1) {
                // The event is reset on each pass so that a widget whose event row is missing gets
                // null, not the event found for the previous widget.
                event = null;

                // Get event belonging to the widget
                try {
                    cursor = context.getContentResolver().query(EventCounterContent.Events.CONTENT_URI,
                            EventCounterContent.Events.PROJECTION,
                            EventCounterContent.Events.Columns._ID.getName() + "= ?",
                            new String[]{Long.toString(id)},
                            null);

                    // Only the first row is mapped. With no matching row the event stays null, and
                    // null is still passed on to the update call.
                    if (cursor.moveToFirst()) {
                        event = cb.withCursor(cursor).get(Event.class);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // This is reached only when the link holds a real event id; an id of -1 means no
                // event is assigned, and the widget is not redrawn.
                WidgetUtils.INSTANCE.updateSingleLineAppWidgetContent(context, appWidgetManager, appWidgetId, event);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes an app widget id, remove the link from the database
        for (int appWidgetId : appWidgetIds) {
            // delete WidgetEvent object
            Uri widgetEventUri = ContentUris.withAppendedId(EventCounterContent.WidgetEvents.CONTENT_URI_WIDGET_ID, appWidgetId);

            // The delete runs synchronously in the broadcast, once per removed widget id.
            context.getContentResolver().delete(widgetEventUri, null, null);
        }
        super.onDeleted(context, appWidgetIds);
    }
}
