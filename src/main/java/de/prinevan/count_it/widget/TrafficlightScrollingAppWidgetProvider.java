/*
 * Provides a second scrolling widget type, the one with traffic lights. Like
 * ScrollingAppWidgetProvider, it adds only a log line and hands updates and deletions to
 * BaseScrollingAppWidgetProvider.
 */
package de.prinevan.count_it.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.util.Log;

public class TrafficlightScrollingAppWidgetProvider extends BaseScrollingAppWidgetProvider{

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIdsForProviderType) {
        Log.v(EventCounterApp.TAG, "TrafficlightScrollingAppWidgetProvider.onUpdate()");

        // Refreshing and registering the widget ids are done entirely by the base class.
        super.onUpdate(context, appWidgetManager, appWidgetIdsForProviderType);
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        Log.v(EventCounterApp.TAG, "TrafficlightScrollingAppWidgetProvider.onDeleted()");

        super.onDeleted(context, appWidgetIds);
    }
}
