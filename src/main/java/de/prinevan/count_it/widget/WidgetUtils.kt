/*
 * Keeps the home-screen widgets in step with event data stored behind EventCounterContent.
 * WidgetEvent rows link widgets to events: a row with an event id ties a single-line widget to
 * that event, and a row with a null event id marks a scrolling widget that lists every event.
 * addOneInstance records an addition, raises the stored counter and then schedules
 * UpdateWidgetsJob. updateWidget redraws the single-line widgets of one event and then every
 * scrolling widget. Scrolling widgets get the event names, counts, sort orders and ids as intent
 * extras for ScrollingAppWidgetRemoteViewsService.
 */
package de.prinevan.count_it.widget

import android.annotation.TargetApi
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.support.v4.app.TaskStackBuilder
import android.view.View
import android.widget.RemoteViews
import de.prinevan.count_it.Constants
import de.prinevan.count_it.EventCounterApp
import de.prinevan.count_it.EventDetailActivity
import de.prinevan.count_it.R
import de.prinevan.count_it.data.provider.EventCounterContent
import de.prinevan.count_it.domain.Event
import de.prinevan.count_it.domain.Instance
import de.prinevan.count_it.domain.WidgetEvent
import de.prinevan.count_it.jobs.UpdateScrollingWidgetsJob
import de.prinevan.count_it.jobs.UpdateWidgetsJob
import de.prinevan.count_it.util.Log
import java.io.Serializable
import java.util.Date
import nl.qbusict.cupboard.Cupboard
import nl.qbusict.cupboard.convert.DefaultConverterFactory

object WidgetUtils {
	/**
	 * The init block registers the three entity classes with this mapper so that the provider
	 * reads and writes below can map them.
	 */
	private val cupboard = Cupboard(DefaultConverterFactory(true))

	init {
		cupboard.register(WidgetEvent::class.java)
		cupboard.register(Event::class.java)
		cupboard.register(Instance::class.java)
	}

	/**
	 * Only schedules the job, so no widget is redrawn during this call.
	 */
	public fun updateAllScrollingWidgets (ctx: Context) {
		UpdateScrollingWidgetsJob.scheduleJob(ctx)
	}

	/**
	 * Stores a WidgetEvent with no event id for each new scrolling widget and skips ids that
	 * already have a row, so a repeated call with the same ids adds nothing.
	 */
	public fun addNewScrollingWidgets(ctx: Context, appWidgetIds: IntArray) {
		for(appWidgetId in appWidgetIds) {
			// Check if there is already an entry for the new scrolling app widget and if there isn't, save it.
			val uriWithEventAppWidgetId =
				  ContentUris.withAppendedId(EventCounterContent.WidgetEvents.CONTENT_URI_WIDGET_ID, appWidgetId.toLong()) // scrolling app widget => event_id == null
			Log.v(EventCounterApp.TAG, "AppWidgetId-URI: $uriWithEventAppWidgetId")
			val widgetEventForEvent = cupboard.withContext(ctx).get(uriWithEventAppWidgetId, WidgetEvent::class.java)
			if (widgetEventForEvent != null) {
				continue
			}

			val widgetEvent = WidgetEvent()
			widgetEvent.setWidgetId(appWidgetId)
			widgetEvent.setCreated(Date())

			cupboard.withContext(ctx).put(EventCounterContent.WidgetEvents.CONTENT_URI, widgetEvent)

			Log.v(EventCounterApp.TAG, "scrolling widget $appWidgetId added")
		}
	}

	public fun scheduleWidgetUpdates(ctx: Context, eventId: Long) {
		UpdateWidgetsJob.scheduleJob(ctx, eventId)
	}

	/**
	 * Reads the event first, and if it is missing, logs and returns without adding an instance or
	 * scheduling an update.
	 */
	public fun addOneInstance (ctx: Context, eventId: Long) {
		// Add a new event instance and increase the events' counters.
		val event = cupboard.withContext(ctx).get(ContentUris.withAppendedId(EventCounterContent.Events.CONTENT_URI, eventId), Event::class.java)

		if (event == null) {
			Log.e(EventCounterApp.TAG, "event is null in addOneInstance!")
			return
		}

		// The Addition instance row is written before the counter is raised.
		val instance = Instance(null, Date(), eventId, Instance.Type.Addition)
		cupboard.withContext(ctx).put(EventCounterContent.Instances.CONTENT_URI, instance)

		// increase the events' counter
		event.setEventCounter(event.getEventCounter() + 1)
		// Only the counter column goes into the update, so a counter read as 4 is written back as
		// 5 and the other columns are left alone.
		val values = ContentValues()
		values.put(EventCounterContent.Events.Columns.EVENT_COUNTER.getName(), event.getEventCounter())

		val uri = ContentUris.withAppendedId(EventCounterContent.Events.CONTENT_URI, eventId)
		ctx.getContentResolver().update(uri, values, null, null)

		// After modifying the event's data, schedule an update of the affected widgets.
		UpdateWidgetsJob.scheduleJob(ctx, eventId)
	}

	/**
	 * Uses the Cupboard passed in, not this object's own field, so the caller's instance must know
	 * WidgetEvent and Event.
	 */
	public fun updateWidget (ctx: Context, cupboard: Cupboard, eventId: Long) {
		updateSingleLineWidgets(ctx, cupboard, eventId)
		updateScrollingWidgets(ctx, cupboard)
	}

	private fun updateSingleLineWidgets (ctx: Context, cupboard: Cupboard, eventId: Long) {
		// Get all App Widgets for that events id, update everyone with data from that event.
		val queryResult = cupboard.withContext(ctx).query(EventCounterContent.WidgetEvents.CONTENT_URI, WidgetEvent::class.java).withSelection(EventCounterContent.WidgetEvents.Columns.EVENT_ID.getName() + " = ?", eventId.toString()).query()
		if (queryResult == null) {
			Log.e(EventCounterApp.TAG, "no WidgetEvents found for event $eventId")
			return
		}

		// If the event is gone this is null, and every bound widget then shows the deleted
		// message.
		val uriOfAffectedEvent = ContentUris.withAppendedId(EventCounterContent.Events.CONTENT_URI, eventId)
		val affectedEvent = cupboard.withContext(ctx).get(uriOfAffectedEvent, Event::class.java)

		val appWidgetManager = AppWidgetManager.getInstance(ctx)
		for (widgetEvent in queryResult) {
			// A row without a widget id ends the loop with NullPointerException.
			val widgetId = widgetEvent.getWidgetId() ?: throw NullPointerException()
			updateSingleLineAppWidgetContent(ctx, appWidgetManager, widgetId, affectedEvent)
		}
		queryResult.close()
	}

	/**
	 * Collects the widget ids of all WidgetEvent rows whose event id is null and redraws them
	 * through updateAllScrollingWidgets.
	 */
	public fun updateScrollingWidgets(ctx: Context, cupboard: Cupboard) {
		val queryResult = cupboard.withContext(ctx).query(EventCounterContent.WidgetEvents.CONTENT_URI, WidgetEvent::class.java).withSelection(EventCounterContent.WidgetEvents.Columns.EVENT_ID.getName() + " IS NULL ", null).query()
		if (queryResult == null) {
			Log.v(EventCounterApp.TAG, "no WidgetEvents found for scrolling app widgets")
			return
		}
		// The array is sized from the cursor count before iterating, so each row fills one slot.
		val appWidgetIds = IntArray(queryResult.getCursor().getCount())
		var i = 0
		for (widgetEvent in queryResult) {
			appWidgetIds[i] = widgetEvent.getWidgetId() ?: throw NullPointerException()
			i++
		}
		queryResult.close()
		updateAllScrollingWidgets(ctx, appWidgetIds)
	}
	/**
	 * Builds the single-line layout for one widget. A null event hides the main container and
	 * shows the deleted message; otherwise the method fills in the count and name and wires a tap
	 * on the body and a tap on the button.
	 */
	public fun  updateSingleLineAppWidgetContent (context: Context, appWidgetManager: AppWidgetManager,
												  appWidgetId: Int, event: Event?) {
		val views = RemoteViews(context.packageName, R.layout.widget_increase_one)

		if (event == null) {
			// Setting event invisible
			views.setViewVisibility(R.id.container_widget, View.GONE)
			views.setViewVisibility(R.id.txt_widget_msg_activity_deleted, View.VISIBLE)
			appWidgetManager.updateAppWidget(appWidgetId, views)
			return
		}

		Log.v(EventCounterApp.TAG, "event: ", event.getId(), event.getEventName())

		// A counter below zero is shown as 0, so -2 displays "0" while 7 displays "7".
		val eventCounter =
				if (event.getEventCounter() >= 0)
					event.getEventCounter()
				else 0

		val intentDetailActivity = Intent(context, EventDetailActivity::class.java)
		intentDetailActivity.putExtra(Constants.PARAM_SORT_ORDER, event.getSortOrder())
		intentDetailActivity.putExtra(Constants.PARAM_TIMESTAMP, System.currentTimeMillis())
		intentDetailActivity.putExtra(Constants.PARAM_EVENT, event)
		// The widget id serves as the request code, so each widget keeps its own PendingIntent,
		// and FLAG_UPDATE_CURRENT replaces the extras of an existing one with these.
		val detailActivityPendingIntent = TaskStackBuilder.create(context)
				.addNextIntentWithParentStack(intentDetailActivity)
				.getPendingIntent(appWidgetId, PendingIntent.FLAG_UPDATE_CURRENT)

		// The button sends a broadcast that carries the counter-click flag and the event id.
		val intentCounterIncrease = Intent(context, ScrollingAppWidgetClickHandler::class.java) // Action does not matter in this case, it's just a BroadcastReceiver
		intentCounterIncrease.putExtra(Constants.PARAM_WIDGET_CLICK_FOR_COUNTER, true)
		intentCounterIncrease.putExtra(Constants.PARAM_ID, event.getId())

		val clickPendingIntent = PendingIntent
				.getBroadcast(context, appWidgetId, intentCounterIncrease,
						PendingIntent.FLAG_UPDATE_CURRENT)
		views.setOnClickPendingIntent(R.id.container_widget, detailActivityPendingIntent)
		views.setOnClickPendingIntent(R.id.btn_increase_event_count, clickPendingIntent)

		views.setCharSequence(R.id.txt_event_count, "setText", eventCounter.toString())
		views.setCharSequence(R.id.txt_label_event_name, "setText", event.getEventName())
		appWidgetManager.updateAppWidget(appWidgetId, views)
	}

	/**
	 * Queries every event once and pushes the same lists to each id given, so an empty id array
	 * still runs the query.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public fun updateAllScrollingWidgets(context: Context, appWidgetIds: IntArray) {
		val eventNames = ArrayList<String>()
		val eventCounts = ArrayList<Int>()
		val eventSortOrders = ArrayList<Int>()
		// Stays null when the provider returns no rows, and the null is then passed on as the ids
		// extra.
		var eventIds: LongArray? = null

		Log.v(EventCounterApp.TAG, "appWidgetIds.size(): ", appWidgetIds.size)

		var cursor: Cursor? = null
		try {
			// Updates all instances!

			val projection = arrayOf(EventCounterContent.Events.Columns.EVENT_NAME.getName(),
					EventCounterContent.Events.Columns.EVENT_COUNTER.getName(),
					EventCounterContent.Events.Columns.SORT_ORDER.getName(),
					EventCounterContent.Events.Columns._ID.getName())

			cursor = context.getContentResolver().query(
					EventCounterContent.Events.CONTENT_URI, projection, null, null, null)

			// A null cursor becomes a NullPointerException, and because of the finally block the
			// method then ends without updating any widget.
			if (cursor == null)
				throw NullPointerException()

			// The four collections fill in lockstep, so index i in each describes the same event
			// row, and the column indexes 0 to 3 follow the projection order.
			if (cursor.moveToFirst()) {
				eventIds = LongArray(cursor.getCount())

				var i = 0
				do {
					eventNames.add(cursor.getString(0))
					eventCounts.add(cursor.getInt(1))
					eventSortOrders.add(cursor.getInt(2))
					eventIds[i] = cursor.getLong(3) // equals events' _ID
					i++
				} while (cursor.moveToNext())
			}

			Log.v(EventCounterApp.TAG, "CountItScrollingAppWidgetProvider - eventNames.size(): ", eventNames.size)

		} finally {
			if (cursor != null)
				cursor.close()
		}

		val appWidgetManager = AppWidgetManager.getInstance(context)

		for (appWidgetId in appWidgetIds) {
			Log.v(EventCounterApp.TAG, "appWidgetId: ", appWidgetId)

			updateSingleScrollingAppWidgetContent(context, appWidgetManager, appWidgetId, eventNames, eventCounts, eventIds, eventSortOrders)
		}
	}

	/**
	 * Points one scrolling widget's list at ScrollingAppWidgetRemoteViewsService with the event
	 * lists as extras. It also sets a single click broadcast that serves both as the template for
	 * list items and as the action of the empty view.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public fun updateSingleScrollingAppWidgetContent(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int,
													 eventNames: ArrayList<String>, eventCounts: ArrayList<Int>,
													 eventIds: LongArray?, eventSortOrders: ArrayList<Int>) {

		Log.v(EventCounterApp.TAG, "updateSingleScrollingAppWidgetContent - eventNames.size: ", eventNames.size)

		val intentClick = Intent(context, ScrollingAppWidgetClickHandler::class.java) // Action does not matter in this case, it's just a BroadcastReceiver

		intentClick.putExtra(Constants.PARAM_TIMESTAMP, System.currentTimeMillis())
		val clickPi = PendingIntent
				.getBroadcast(context, appWidgetId, intentClick,
						PendingIntent.FLAG_UPDATE_CURRENT)


		// Here, we set the adapter to the ListView.
		val adapterIntent = Intent(context, ScrollingAppWidgetRemoteViewsService::class.java)
		adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

		// The lists are cast to Serializable so that they go into the intent as whole objects.
		adapterIntent.putExtra(Constants.KEY_EVENT_NAMES_LIST, eventNames as Serializable)
		adapterIntent.putExtra(Constants.KEY_EVENT_COUNTS_LIST, eventCounts as Serializable)
		adapterIntent.putExtra(Constants.KEY_EVENT_SORTORDERS_LIST, eventSortOrders as Serializable)
		adapterIntent.putExtra(Constants.KEY_EVENT_IDS_LIST, eventIds)

		val rv = RemoteViews(context.getPackageName(), R.layout.widget_scrolling_appwidget)

		rv.setRemoteAdapter(R.id.list_scrolling_appwidget, adapterIntent)

		// List items supply fill-in intents that are merged into this template, while the empty
		// view uses the same broadcast directly.
		rv.setPendingIntentTemplate(R.id.list_scrolling_appwidget, clickPi)
		rv.setEmptyView(R.id.list_scrolling_appwidget, R.id.empty_view)
		rv.setOnClickPendingIntent(R.id.empty_view, clickPi)

		appWidgetManager.updateAppWidget(appWidgetId, rv)
		// After the layout is replaced, this tells the host to reload the list data from the
		// adapter service.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_scrolling_appwidget)
	}

	/**
	 * Issues one delete per removed widget id through the widget-id URI.
	 */
	public fun removeScrollingWidgets(ctx: Context, appWidgetIds: IntArray) {
		for(appWidgetId in appWidgetIds) {
			// Delete the entry of each removed scrolling app widget.
			val uriWithEventAppWidgetId = ContentUris.withAppendedId(EventCounterContent.WidgetEvents.CONTENT_URI_WIDGET_ID, appWidgetId.toLong()) // scrolling app widget => event_id == null
			ctx.getContentResolver().delete(uriWithEventAppWidgetId, null, null)
		}
	}
}
