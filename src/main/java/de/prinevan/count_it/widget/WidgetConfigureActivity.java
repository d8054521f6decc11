/*
 * Lets the user choose which event a home-screen widget shows. onCreate reads the widget id from
 * the launching intent. Without a valid id it shows a fallback layout; with one it fills a list
 * through a CursorLoader over the events provider, and setViewValue formats each row's name, count
 * and timespan cells. A list click stores the widget-to-event link with Cupboard. onDone then
 * reloads that event, builds the widget's RemoteViews with a details and an increment
 * PendingIntent, pushes them to AppWidgetManager and finishes with RESULT_OK.
 */
package de.prinevan.count_it.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.prinevan.count_it.Constants;
import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.EventDetailActivity;
import de.prinevan.count_it.R;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.WidgetEvent;
import de.prinevan.count_it.util.Log;

import java.util.Date;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

public class WidgetConfigureActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener {

    private SimpleCursorAdapter mAdapter;

    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no id; onItemClick and onDone use
     * whatever value is held here.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private ListView listActivities;

    private static final int LOADER_ACTIVITIES = 125;
    private long eventId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that leaving early reports a cancelled configuration to the
        // widget host.
        setResult(RESULT_CANCELED);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            setContentView(R.layout.activity_widgets_only);

        } else {

            setContentView(R.layout.activity_configure_widget);

            // Matched to the from array by position: event name goes to the title, timespan to the
            // timeframe text, counter to the count.
            int[] to = new int[] {
                    R.id.txt_activity_title, R.id.txt_activity_timeframe_mode, R.id.txt_event_count
            };

            String[] from = new String[] {
                    EventCounterContent.Events.Columns.EVENT_NAME.getName(),
                    EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName(),
                    EventCounterContent.Events.Columns.EVENT_COUNTER.getName(),
            };

            mAdapter = new SimpleCursorAdapter(this, R.layout.single_item_activities_list, null, from,
                    to, 0);

            listActivities = (ListView) findViewById(R.id.list_activities);
            listActivities.setAdapter(mAdapter);
            listActivities.setOnItemClickListener(this);
            // Once the binder is set, setViewValue receives every bound column, and because it
            // always returns true the adapter's default text binding never runs.
            mAdapter.setViewBinder(this);

            // onCreateLoader and onLoadFinished then fill mAdapter asynchronously.
            getSupportLoaderManager().initLoader(LOADER_ACTIVITIES, null, this);

        }

    }

    @Override
    public void onBackPressed() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is attached so the host can tell which widget was cancelled.
        setResult(RESULT_CANCELED, resultValue);
        super.onBackPressed();
    }

    public void onDone(long id) {
        Cursor c = null;
        int sortOrder = -1;
        Event event = null;
        String eventName = "";
        long eventCounter = 0;
        try {
            // Uses Events.PROJECTION, so the fixed column indices 1, 3 and 8 read below depend on
            // that projection's order.
            c = getContentResolver().query(EventCounterContent.Events.CONTENT_URI, EventCounterContent.Events.PROJECTION,
                    EventCounterContent.Events.Columns._ID.getName() + "= ?",
                    new String[] {
                        Long.toString(id)
            }, null);
            Cupboard cb = new Cupboard(new DefaultConverterFactory(true));
            cb.register(Event.class);
            // If no row matches the id, the activity reports cancelled and finishes; the finally
            // block still closes the cursor.
            if (c.moveToFirst()) {

                sortOrder = c.getInt(8);
                eventName = c.getString(1);
                eventCounter = c.getLong(3);
                // A negative stored counter shows as zero on the widget, e.g. -3 becomes "0".
                if (eventCounter < 0) {
                    eventCounter = 0;
                }
                // Cupboard builds the full Event from the same cursor row, which is then passed to
                // the details screen.
                event = cb.withCursor(c).get(Event.class);

            } else {
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_CANCELED, resultValue);
                finish();
                return;
            }

            Log.v(EventCounterApp.TAG, "event: ", event.getId(), event.getEventName());
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            Intent detailsIntent = new Intent(this, EventDetailActivity.class);

            detailsIntent.putExtra(Constants.PARAM_SORT_ORDER, sortOrder);
            detailsIntent.putExtra(Constants.PARAM_TIMESTAMP, System.currentTimeMillis());
            detailsIntent.putExtra(Constants.PARAM_EVENT, event);

            // Adding the parent stack lets back navigation from the detail screen reach its parent
            // activity. Using appWidgetId as the request code keeps one PendingIntent per widget,
            // and FLAG_UPDATE_CURRENT replaces its extras on reconfiguration.
            PendingIntent detailsPendingIntent = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(detailsIntent)
                    .getPendingIntent(appWidgetId,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // The increment button sends a broadcast carrying the event id instead of opening an
            // activity.
            Intent clickIntent = new Intent(this, ScrollingAppWidgetClickHandler.class);
            clickIntent.putExtra(Constants.PARAM_WIDGET_CLICK_FOR_COUNTER, true);
            clickIntent.putExtra(Constants.PARAM_ID, event.getId());

            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(this, appWidgetId,
                    clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_increase_one);

            views.setOnClickPendingIntent(R.id.container_widget, detailsPendingIntent);
            views.setOnClickPendingIntent(R.id.btn_increase_event_count, clickPendingIntent);
            // RemoteViews calls TextView.setText by name in the widget host's process.
            views.setCharSequence(R.id.txt_label_event_name, "setText", eventName);
            views.setCharSequence(R.id.txt_event_count, "setText", Long.toString(eventCounter));

            appWidgetManager.updateAppWidget(appWidgetId, views);


            // RESULT_OK with the id tells the host that configuration succeeded and the widget can
            // be placed.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
        finally {
            if (c != null) {
                c.close();

            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The order sets the indices that setViewValue checks: _ID 0, name 1, counter type 2,
        // timespan 3, counter 4.
        String[] projection = new String[] {
                EventCounterContent.Events.Columns._ID.getName(), EventCounterContent.Events.Columns.EVENT_NAME.getName(),
                EventCounterContent.Events.Columns.COUNTER_TYPE.getName(), EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName(),
                EventCounterContent.Events.Columns.EVENT_COUNTER.getName()
        };

        // Rows are listed in ascending sort_order.
        return new CursorLoader(this, EventCounterContent.Events.CONTENT_URI, projection, null, null, "sort_order ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.v(EventCounterApp.TAG, "cursor.size: " + cursor.getCount());
        // The loader keeps ownership of the cursor and closes it itself, so the old cursor is not
        // closed here.
        mAdapter.swapCursor(cursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);

    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (columnIndex == 1) {
            TextView textView = (TextView) view;
            String eventName = cursor.getString(columnIndex);
            textView.setText(eventName);
        }

        if (columnIndex == 4) {

            // The counter is read as text so the digit check below can run before parsing; e.g.
            // "-5" passes the check, parses to -5 and then shows as "0".
            String valueColumn = cursor.getString(columnIndex);
            // Only a plain run of digits, with or without a minus sign, is parsed. Any other text
            // leaves the view unchanged.
            if (TextUtils.isDigitsOnly(valueColumn.replaceFirst("^-", ""))) {
                int intValue = Integer.parseInt(valueColumn);
                if (intValue < 0) {
                    intValue = 0;
                }
                TextView textView = (TextView) view;
                textView.setText(Integer.toString(intValue));

            }
        }

        // The timespan cell combines two columns of the same row: counter type (index 2) picks an
        // entry of array_limit_types and timespan (index 3) picks one of array_limit_timespans.
        // For example, type 1 and timespan 2 format limitArray[1] and timespanArray[2] into the
        // timespan_type string.
        if (columnIndex == 3) {
            int timespanValue = cursor.getInt(3);
            int requirementValue = cursor.getInt(2);
            String[] limitArray = getResources().getStringArray(R.array.array_limit_types);
            String[] timespanArray = getResources().getStringArray(R.array.array_limit_timespans);
            String textValue = getString(R.string.timespan_type, limitArray[requirementValue],
                    timespanArray[timespanValue]);
            ((TextView) view).setText(textValue);
        }
        // True is returned for every column, so columns that none of the branches above handle
        // still get no default binding.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the row's _ID value, because SimpleCursorAdapter takes item ids from the cursor's
        // _id column.
        Cupboard cb = new Cupboard(new DefaultConverterFactory(true));
        cb.register(WidgetEvent.class);
        WidgetEvent widgetEvent = new WidgetEvent();
        widgetEvent.setEventId(id);
        widgetEvent.setWidgetId(appWidgetId);
        widgetEvent.setCreated(new Date());
        // The widget-to-event link row is inserted before onDone renders the widget.
        cb.withContext(this).put(EventCounterContent.WidgetEvents.CONTENT_URI, widgetEvent);
        Log.v(EventCounterApp.TAG, "widget " + appWidgetId + " configured to use event: " + id);
        onDone(id);
    }
}
