/*
 * Provides one of the scrolling widget types. It adds only a log line to each callback and
 * otherwise does exactly what BaseScrollingAppWidgetProvider does. That shared refresh,
 * registration and job-based removal therefore apply to widgets of this type as well.
 */
package de.prinevan.count_it.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.util.Log;

public class ScrollingAppWidgetProvider extends BaseScrollingAppWidgetProvider {

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIdsForProviderType) {
        Log.v(EventCounterApp.TAG, "ScrollingAppWidgetProvider.onUpdate()");

        super.onUpdate(context, appWidgetManager, appWidgetIdsForProviderType);
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        Log.v(EventCounterApp.TAG, "ScrollingAppWidgetProvider.onDeleted()");

        super.onDeleted(context, appWidgetIds);
    }
}
