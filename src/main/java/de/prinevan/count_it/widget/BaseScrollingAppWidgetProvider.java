/*
 * Connects scrolling home-screen widgets to the shared widget helpers. On each update it refreshes
 * the scrolling widgets for the given ids and then registers any of them that are new. On deletion
 * it leaves the cleanup to a scheduled job.
 */
package de.prinevan.count_it.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.jobs.RemoveWidgetsJob;
import de.prinevan.count_it.util.Log;

public class BaseScrollingAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIdsForProviderType) {
        Log.v(EventCounterApp.TAG, "CountItScrollingAppWidgetProvider.onUpdate()");

        // The refresh runs before new ids are registered, and it gets the same id array as the
        // registration call.
        WidgetUtils.INSTANCE.updateAllScrollingWidgets(context, appWidgetIdsForProviderType);

        WidgetUtils.INSTANCE.addNewScrollingWidgets(context.getApplicationContext(), appWidgetIdsForProviderType);
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        // Cleanup for deleted ids is scheduled as a job, not done inside this broadcast.
        RemoveWidgetsJob.Companion.scheduleJob(context, appWidgetIds);
        super.onDeleted(context, appWidgetIds);
    }
}
