/*
 * Builds the rows of a scrolling widget list. onDataSetChanged queries every event and fills six
 * parallel collections: ids, names, counts, sort orders, traffic-light states and spoken
 * descriptions, all indexed by list position. getCount and getViewAt read those collections by
 * position. Each row has a traffic light that comes from comparing the report helper's prognosis
 * with the event's limit. Each row's fill-in intents carry the event id to
 * ScrollingAppWidgetClickHandler, and only the increase button's intent adds the counter flag.
 */
package de.prinevan.count_it.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.prinevan.count_it.Constants;
import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.R;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.reports.AbstractReportHelper;
import de.prinevan.count_it.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ScrollingAppWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * NEUTRAL is chosen only for a lower-limit event whose limit is 0.
     */
    private enum TrafficLightState {
        RED,
        YELLOW,
        GREEN,
        NEUTRAL
    }

    /**
     * This is the application context from the service. It serves the provider query, string
     * lookups and the package name for RemoteViews.
     */
    private Context ctx = null;

    /**
     * the id's of the events, referred by the list position
     */
    private volatile long[] eventIds;

    /**
     * the names of the events, referred by the list position
     */
    private volatile List<String> eventNames;

    /**
     * the current counts of the events, referred by the list position
     */
    private volatile List<Integer> eventCounts;

    /**
     * the sort orders of the events, referred by the list position
     */
    private volatile List<Integer> eventSortOrders;

    /**
     * The traffic light state of an event
     */
    private volatile List<TrafficLightState> trafficLights;

    /**
     * the content description for the traffic light state of an event
     */
    private volatile List<String> trafficLightContentDescriptions;

    /**
     * There is nothing to release here, because the cursor is closed inside onDataSetChanged.
     */
    @Override
    public void onDestroy() {
    }

    /**
     * Only names, counts, sort orders and ids are read from the intent extras. The two
     * traffic-light lists are filled only by onDataSetChanged, which also replaces all four
     * collections read here.
     */
    public ScrollingAppWidgetRemoteViewsFactory(final Context ctx, final Intent intent) {
        Log.v(EventCounterApp.TAG, "ScrollingAppWidgetRemoteViewsFactory()");
        this.ctx = ctx;
        eventNames = intent.getStringArrayListExtra(Constants.KEY_EVENT_NAMES_LIST);
        eventCounts = intent.getIntegerArrayListExtra(Constants.KEY_EVENT_COUNTS_LIST);
        eventSortOrders = intent.getIntegerArrayListExtra(Constants.KEY_EVENT_SORTORDERS_LIST);
        eventIds = intent.getLongArrayExtra(Constants.KEY_EVENT_IDS_LIST);
    }

    /**
     * Each call rebuilds every collection from scratch, so rows removed from the provider
     * disappear from the list.
     */
    @Override
    public void onDataSetChanged() {
        Cursor cursor = null;

        eventNames = new ArrayList<>();
        eventCounts = new ArrayList<>();
        eventSortOrders = new ArrayList<>();
        trafficLights = new ArrayList<>();
        trafficLightContentDescriptions = new ArrayList<>();
        // eventIds stays null until the cursor has at least one row, and getCount then reports 0.
        eventIds = null;

        // With a null selection and null sort order, the query returns all events in the
        // provider's default order.
        final String sortOrder = null;
        final String selection = null;
        final String[] selectionArgs = null;
        long oldToken = -1;
        // The order of this array fixes the cursor indexes used below: 0 name, 1 counter, 2 limit,
        // 3 type, 4 timespan, 5 sort order, 6 id.
        final String[] projection = {
                EventCounterContent.Events.Columns.EVENT_NAME.getName(),
                EventCounterContent.Events.Columns.EVENT_COUNTER.getName(),
                EventCounterContent.Events.Columns.COUNTER_LIMIT.getName(),
                EventCounterContent.Events.Columns.COUNTER_TYPE.getName(),
                EventCounterContent.Events.Columns.COUNTER_TIMESPAN.getName(),
                EventCounterContent.Events.Columns.SORT_ORDER.getName(),
                EventCounterContent.Events.Columns._ID.getName()
        };

        try {
            // Query the provider with the caller's identity cleared
            oldToken = Binder.clearCallingIdentity();
            cursor = ctx.getContentResolver().query(EventCounterContent.Events.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

            if (cursor.moveToFirst()) {
                // The array size comes from the cursor count. The single index pos fills the array
                // and, through the add order, keeps all six collections aligned.
                eventIds = new long[cursor.getCount()];
                int pos = 0;

                do {
                    eventNames.add(cursor.getString(0));
                    eventCounts.add(cursor.getInt(1));
                    eventSortOrders.add(cursor.getInt(5));
                    eventIds[pos] = cursor.getLong(6);

                    // calculate traffic light
                    Event event = new Event();
                    event.setEventName(eventNames.get(pos));
                    event.setCounterLimit(cursor.getInt(2));
                    event.setCounterType(cursor.getInt(3));
                    event.setCounterTimespan(cursor.getInt(4));
                    event.setEventCounter(eventCounts.get(pos));
                    event.setId(eventIds[pos]);
                    // pos is incremented before the prognosis is computed, but the later lines
                    // read from event, not from pos.
                    pos++;
                    // The prognosis is computed for the current time and the device locale, with
                    // the week-of-year header string passed to the helper.
                    int prognosis = AbstractReportHelper.createReportHelper(event, DateTime.now().getMillis(), ctx.getResources().getConfiguration().locale, ctx.getString(R.string.report_week_of_year_header)).getPrognosis(event.getEventCounter());
                    trafficLights.add(getTrafficlightForPrognosis(prognosis, event.getEventCounter(), event.getCounterLimit(), event.getCounterType()));
                    trafficLightContentDescriptions.add(getTextualPrognosis(prognosis, event.getEventCounter(), event.getCounterLimit(), event.getCounterType()));
                } while (cursor.moveToNext());
            }

            Log.v(EventCounterApp.TAG, "CountItScrollingAppWidgetProvider - eventNames.size(): ", eventNames.size());
        } finally {
            // The restore has its own try, so a failure there is only logged and the cursor is
            // still closed.
            try {
                Binder.restoreCallingIdentity(oldToken);
            } catch (Exception e) {
                Log.e(EventCounterApp.TAG, "Exception while restoring calling identity");
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For an upper limit (type 0) with limit 10: a count of 11 gives RED; prognosis 12 gives 1.2,
     * RED; prognosis 10 gives 1.0, YELLOW; prognosis 9 gives 0.9, GREEN. For a lower limit of 10
     * with count 5: prognosis 8 gives 0.8, RED; prognosis 10 gives YELLOW; prognosis 11 gives 1.1,
     * GREEN.
     */
    public TrafficLightState getTrafficlightForPrognosis(final int prognosis, final int myCurrentCount, final int myLimit, final int myType) {
        //show correct icon for each limit type (upper or lower)
        double quotient = (double) prognosis / (double) myLimit;

        // Type 0 is treated as an upper limit, and every other type value as a lower limit.
        if (myType == 0) {
            if (myCurrentCount > myLimit) {
                return TrafficLightState.RED;
            } else if (quotient >= 1.2) {
                return TrafficLightState.RED;
            } else if (quotient > 0.9) {
                return TrafficLightState.YELLOW;
            } else {
                return TrafficLightState.GREEN;
            }
        } else {
            //no lower limit set
            if (myLimit == 0) {
                return TrafficLightState.NEUTRAL;
            } else if (myCurrentCount >= myLimit) {
                //lower limit target already fulfilled
                return TrafficLightState.GREEN;
            } else if (quotient <= 0.8) {
                return TrafficLightState.RED;
            } else if (quotient < 1.1) {
                return TrafficLightState.YELLOW;
            } else {
                return TrafficLightState.GREEN;
            }
        }
    }

    @Override
    public int getCount() {
        // The id array is the source of the row count, so the list collections must hold at least
        // this many entries.
        return (eventIds == null ? 0 : eventIds.length);
    }

    @Override
    public boolean hasStableIds() {
        // Item ids are just positions (see getItemId), so they can't be stable across reloads.
        return false;
    }

    @Override
    public long getItemId(final int pos) {
        Log.v(EventCounterApp.TAG, "getItemId()");

        return pos;
    }

    /**
     * The default branch returns the neutral drawable, like NEUTRAL itself.
     */
    private int getTrafficlightResId(final TrafficLightState trafficLightState) {
        switch (trafficLightState) {
            case RED:
                return R.drawable.traffic_light_circle_red;
            case GREEN:
                return R.drawable.traffic_light_circle_green;
            case YELLOW:
                return R.drawable.traffic_light_circle_yellow;
            case NEUTRAL:
                return R.drawable.traffic_light_circle_neutral;
            default:
                return R.drawable.traffic_light_circle_neutral;
        }
    }

    /**
     * Uses the same thresholds as getTrafficlightForPrognosis, so the spoken description matches
     * the light shown. A lower limit of 0 is the exception: the light is NEUTRAL, and the text says
     * that the target is reached, as the report does.
     */
    public String getTextualPrognosis(final int prognosis, final int myCurrentCount, final int myLimit, final int myType) {
        //show correct text for each limit type (upper or lower)
        double quotient = (double) prognosis / (double) myLimit;

        // These thresholds mirror the upper-limit branch of getTrafficlightForPrognosis step for
        // step.
        if (myType == 0) {
            if (myCurrentCount > myLimit) {
                //already too much, explain that
                return ctx.getResources().getString(R.string.report_prognosis_target_definite_exceeding);
            } else if (quotient >= 1.2) {
                return ctx.getResources().getString(R.string.report_prognosis_target_probable_exceeding);
            } else if (quotient > 0.9) {
                return ctx.getResources().getString(R.string.report_prognosis_target_possible_exceeding);
            } else {
                return ctx.getResources().getString(R.string.report_prognosis_on_track_upper_limit);
            }
        } else {
            // With a lower limit of 0, any count of 0 or more takes this first branch.
            if (myCurrentCount >= myLimit) {
                return ctx.getResources().getString(R.string.report_prognosis_target_definite_achievement);
            } else if (quotient <= 0.8) {
                return ctx.getResources().getString(R.string.report_prognosis_target_probable_miss);
            } else if (quotient < 1.1) {
                return ctx.getResources().getString(R.string.report_prognosis_target_possible_miss);
            } else {
                return ctx.getResources().getString(R.string.report_prognosis_on_track_lower_limit);
            }
        }
    }

    @Override
    public RemoteViews getViewAt(int pos) {
        Log.v(EventCounterApp.TAG, "getViewAt: " + pos);

        // Every row inflates the same layout, which matches getViewTypeCount returning 1.
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_trafficlight_scrolling_appwidget_single_item);

        rv.setTextViewText(R.id.txt_label_event_name, eventNames.get(pos));
        rv.setImageViewResource(R.id.img_traffic_light, getTrafficlightResId(trafficLights.get(pos)));
        // RemoteViews.setContentDescription needs API 15, so on older versions the light has no
        // spoken description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            rv.setContentDescription(R.id.img_traffic_light, trafficLightContentDescriptions.get(pos));
        }

        int evCount = eventCounts.get(pos);
        // Negative stored counts are shown as 0; for example, -3 is shown as "0".
        rv.setTextViewText(R.id.txt_event_count, Integer.toString((evCount < 0 ? 0 : evCount)));

        // set event id to intent to make it available in the click handler
        Intent intent = new Intent();
        intent.putExtra(Constants.PARAM_ID, eventIds[pos]);

        rv.setOnClickFillInIntent(R.id.txt_label_event_name, intent);
        rv.setOnClickFillInIntent(R.id.txt_event_count, intent);
        rv.setOnClickFillInIntent(R.id.container_event_name, intent);
        rv.setOnClickFillInIntent(R.id.container_widget, intent);

        // The extra PARAM_WIDGET_CLICK_FOR_COUNTER makes the click handler add one instance
        // instead of opening the event.
        Intent counterIntent = new Intent();
        counterIntent.putExtra(Constants.PARAM_WIDGET_CLICK_FOR_COUNTER, true);
        counterIntent.putExtra(Constants.PARAM_ID, eventIds[pos]);
        rv.setOnClickFillInIntent(R.id.btn_increase_event_count, counterIntent);
        return (rv);
    }

    @Override
    public RemoteViews getLoadingView() {
        Log.v(EventCounterApp.TAG, "getLoadingView()");
        // Returning null lets the widget host show its default loading view.
        return (null);
    }

    @Override
    public int getViewTypeCount() {
        Log.v(EventCounterApp.TAG, "getViewTypeCount()");
        return (1);
    }

    @Override
    public void onCreate() {
    }
}
