/*
 * Serves the scrolling widget's list. For each bind it creates a new
 * ScrollingAppWidgetRemoteViewsFactory from the binding intent and the application context.
 */
package de.prinevan.count_it.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.util.Log;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ScrollingAppWidgetRemoteViewsService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		Log.v(EventCounterApp.TAG, "onGetViewFactory()");

		// A new factory is made on each call.
		return (new ScrollingAppWidgetRemoteViewsFactory(getApplicationContext(), intent));
	}
}
