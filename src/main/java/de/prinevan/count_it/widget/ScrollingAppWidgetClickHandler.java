/*
 * Handles taps on scrolling-widget rows, which arrive as broadcasts carrying the event id in
 * PARAM_ID. If the counter flag extra is present, it adds one instance to that event and stops
 * there. Otherwise it loads the event from the provider and opens its detail screen with a parent
 * back stack. If the event can't be found, it opens the event list.
 */
package de.prinevan.count_it.widget;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;

import de.prinevan.count_it.Constants;
import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.EventDetailActivity;
import de.prinevan.count_it.EventListActivity;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.util.Log;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

public class ScrollingAppWidgetClickHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.v(EventCounterApp.TAG, "scrollingWidgetClickHandler started");

		Intent clickIntent;

		// Only the presence of the extra is checked, not its value. The row factory sets this
		// extra only on the increase button's fill-in intent.
		if (intent.hasExtra(Constants.PARAM_WIDGET_CLICK_FOR_COUNTER)) {
		    // If PARAM_ID is missing, -1 is passed through to addOneInstance unchanged.
		    long eventId = intent.getLongExtra(Constants.PARAM_ID, -1);
            WidgetUtils.INSTANCE.addOneInstance(ctx, eventId);

			return;
		} else {
			// Intent for opening event from Widget data
            long id = intent.getLongExtra(Constants.PARAM_ID, -1);
            Event event = null;
			// An id of -1 skips the query, so the event stays null and the list screen is opened.
			if (id != -1) {
                Cupboard cb = new Cupboard(new DefaultConverterFactory(true));
                cb.register(Event.class);

				Uri eventUri = ContentUris.withAppendedId(EventCounterContent.Events.CONTENT_URI, id);
                event = cb.withContext(ctx).get(eventUri, Event.class);
			}

			if (event == null) {
				// Event is deleted and no longer in data, return to list
				clickIntent = new Intent(ctx, EventListActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an Activity.
                // CLEAR_TOP reuses an existing list activity instead of stacking a new one.
                clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_DEBUG_LOG_RESOLUTION);
                ctx.startActivity(clickIntent);
				Log.v(EventCounterApp.TAG, "scrollingWidgetClickHandler started EventListActivity...");
			} else {
				clickIntent = new Intent(ctx, EventDetailActivity.class);
                // The detail screen gets the whole Event object plus its sort order as separate
                // extras.
                clickIntent.putExtra(Constants.PARAM_EVENT, event);
				clickIntent.putExtra(Constants.PARAM_SORT_ORDER, event.getSortOrder());
                clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_DEBUG_LOG_RESOLUTION);

                // TaskStackBuilder places the declared parent activities under the detail screen,
                // so pressing Back goes up to them rather than back to the home screen.
                TaskStackBuilder.create(ctx)
                        .addNextIntentWithParentStack(clickIntent)
                        .startActivities();

				Log.v(EventCounterApp.TAG, "scrollingWidgetClickHandler started EventDetailActivity...");
			}
		}
	}
}
