/*
 * A background IntentService that performs counter database writes off the UI thread.
 * onHandleIntent dispatches on the intent action to one handler per action, and each handler reads
 * its extras and writes events or instances through the content resolver, mostly as batched
 * ContentProviderOperations. The handlers that create, retime or delete instances then call
 * calculateEventCounter. That method recounts the event's instances inside its current day, week
 * or month window, writes the count back to the event row and schedules widget updates. One
 * Cupboard instance, set up in the constructor, converts Event and Instance objects to and from
 * ContentValues and cursors.
 */
package de.prinevan.count_it;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.data.provider.EventCounterProvider;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.util.IntentUtils;
import de.prinevan.count_it.util.Log;
import de.prinevan.count_it.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Date;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class EventCounterService extends IntentService {

	/** Action to trigger the saveEvent method. */
	static final String ACTION_SAVE_EVENT = "actionSaveEvent";

	/** Key to extract a event from an intent. */
	static final String KEY_EVENT = "keyEvent";

	/** Key to extract a event list from an intent. */
	static final String KEY_EVENT_LIST = "keyEventList";

	/** Key for an instance id. */
	private static final String KEY_ID = "p_Id";

	/** Key for a timestamp. */
	private static final String KEY_TIMESTAMP = "p_tstp";

	/** Action to trigger the updateActivityInstance method. */
	public static final String ACTION_UPDATE_ACTIVITY_INSTANCE = "actionUpdateInstance";

	/** Action to trigger the createActivityInstance method. */
	public static final String ACTION_CREATE_ACTIVITY_INSTANCE = "actionCreateInstance";

	/** Action to trigger the deleteActivityInstances method. */
	public static final String ACTION_DELETE_ACTIVITY_INSTANCES = "actionDeleteInstances";

	/**
	 * Selects doUpdateEventCounterAndAddInstance, which finds the event row by the sort order of
	 * the KEY_EVENT extra rather than by its id.
	 */
	public static final String ACTION_UPDATE_EVENT_COUNTER = "actionUpdateCounterPlusInstance";

	/**
	 * Cupboard..a nice wrapper for the ContentResolver and cursor handling
	 */
	private Cupboard mCupboard;

	/**
	 * The name passed to super names the worker thread; intents are handled one at a time on it,
	 * so the handlers never run concurrently.
	 */
	public EventCounterService() {
		super("EventCounterService");
		// Event and Instance must be registered before withEntity or withContext can map them.
		mCupboard = new Cupboard(new DefaultConverterFactory(true));
		mCupboard.register(Event.class);
		mCupboard.register(Instance.class);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		IntentUtils.debugIntent(intent, EventCounterApp.TAG);
		// IntentService may receive a null intent, so this check rejects it before the action is
		// read.
		if (intent == null)
			throw new IllegalArgumentException("intent must not be null");

		String action = intent.getAction();
		if (action == null)
			throw new IllegalArgumentException("action must not be emtpy");

		// An action matching none of the constants falls through and nothing is written.
		if (ACTION_SAVE_EVENT.equals(action))
			doSaveEvent(intent);
		else if (ACTION_UPDATE_ACTIVITY_INSTANCE.equals(action))
			doUpdateActivityInstance(intent);
		else if (ACTION_CREATE_ACTIVITY_INSTANCE.equals(action))
			doCreateActivityInstance(intent);
		else if (ACTION_DELETE_ACTIVITY_INSTANCES.equals(action))
			doDeleteActivityInstances(intent);
		else if (ACTION_UPDATE_EVENT_COUNTER.equals(action))
			doUpdateEventCounterAndAddInstance(intent);
	}

	/**
	 * Checks, if old logs have been marked as logged. If not, walk over all
	 * events and mark the old logs as logged in the preferences.
	 */
	@SuppressWarnings("unused")
	private void doStartActivityLogging() {
		SharedPreferences spref = PreferenceManager
				.getDefaultSharedPreferences(this);
		final boolean areOldLogged = spref.getBoolean(Constants.PREF_OLD_ACTIVITIES_ARE_LOGGED, false);
		if (!areOldLogged) { // not saved yet

			Cursor cOldLogs = null;
			try {
				cOldLogs = this.getContentResolver().query(
						EventCounterContent.Events.CONTENT_URI,
						EventCounterContent.Events.PROJECTION, null, null,
						null);
				if (cOldLogs.moveToFirst()) {
					do {
						cOldLogs.getString(1);
					} while (cOldLogs.moveToNext());
				}

				spref.edit()
						.putBoolean(Constants.PREF_OLD_ACTIVITIES_ARE_LOGGED, true)
						.commit();
			} finally {
				if (cOldLogs != null)
					cOldLogs.close();
			}
		}
	}

	/**
	 * Search the event with the sort order of the event from the intent, add
	 * a new instance for it and update its counter and name.
	 * 
	 * @param intent
	 *            the intent with data to persist
	 */
	private void doUpdateEventCounterAndAddInstance(Intent intent) {

		// A missing KEY_EVENT extra gives a null event and a NullPointerException at getSortOrder.
		Event eventToUpdate = intent
				.getParcelableExtra(EventCounterService.KEY_EVENT);
		int sortOrder = eventToUpdate.getSortOrder();

		String whereClause = EventCounterContent.Events.Columns.SORT_ORDER
				.getName() + " = ? ";
		String[] selectionArgsForUpdate = { Integer.toString(sortOrder) };
		Cursor c = null;
		try {
			c = getContentResolver().query(
					EventCounterContent.Events.CONTENT_URI,
					new String[] { EventCounterContent.Events.Columns._ID
							.getName() }, whereClause,
					selectionArgsForUpdate, null);
			// Only the first row with that sort order is used; if no row matches, no instance is
			// added and nothing is updated.
			if (c != null && c.moveToFirst()) {
				// update entry
				Long updateId = c.getLong(0);

				if (updateId != null) {

					// A null id leaves the key to the provider; the instance is stamped with the
					// current time and typed as an addition.
					Instance newInstance = new Instance(
							null, new Date(), updateId,
							Instance.Type.Addition);

					ContentValues values = mCupboard.withEntity(Instance.class).toContentValues(newInstance);

					// The insert and the update go into one batch so a single applyBatch call
					// performs both.
					ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
					batch.add(ContentProviderOperation
							.newInsert(EventCounterContent.Instances.CONTENT_URI)
							.withValues(values).build());
					
					// The ContentValues object is reused, so it is cleared to keep the instance
					// columns out of the event update. The counter written is the value carried by
					// the intent's event, not a recount.
					values.clear();
					values.put(EventCounterContent.Events.Columns.EVENT_COUNTER
							.getName(), eventToUpdate.getEventCounter());
					values.put(EventCounterContent.Events.Columns.EVENT_NAME
							.getName(), eventToUpdate.getEventName());

					batch.add(ContentProviderOperation
							.newUpdate(EventCounterContent.Events.CONTENT_URI)
							.withSelection(
									EventCounterContent.Events.Columns.SORT_ORDER
											+ " = ?",
									new String[] { Integer
											.toString(sortOrder), }
									).withValues(values).build());

					// Failures are only logged, so the intent is consumed even if nothing was
					// written.
					try {
						// execute update
						getContentResolver().applyBatch(
								EventCounterProvider.AUTHORITY, batch);
					} catch (RemoteException e) {
						Log.e(EventCounterApp.TAG,
								"RemoteException while trying to update event: "
										+ updateId, e);
					} catch (OperationApplicationException e) {
						Log.e(EventCounterApp.TAG,
								"OperationApplicationException while trying to update event: "
										+ updateId, e);
					}

				}
			}
		} finally {
			if (c != null)
				c.close();
		}

	}

	/**
	 * Inserts every event in the KEY_EVENT_LIST array as one batch; a missing array raises a
	 * NullPointerException at parcels.length.
	 */
	private void doSaveEvent(Intent intent) {

		Parcelable[] parcels = intent
				.getParcelableArrayExtra(KEY_EVENT_LIST);
		Event[] eventsToSave = new Event[parcels.length];

		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for (int i = 0; i < parcels.length; i++) {
			// Each parcel must be an Event, otherwise the cast throws.
			eventsToSave[i] = (Event) parcels[i];
			ContentValues values = mCupboard.withEntity(Event.class)
					.toContentValues(eventsToSave[i]);
			batch.add(ContentProviderOperation
					.newInsert(EventCounterContent.Events.CONTENT_URI)
					.withValues(values).build());
		}

		ContentProviderResult[] results = null;
		try {
			// insert all events into the provider
			results = getContentResolver().applyBatch(
					EventCounterProvider.AUTHORITY,
					batch);
			// applyBatch returns results in batch order, so results[i] belongs to eventsToSave[i].
			for (int i = 0; i < eventsToSave.length; i++) {

				// schedule widget updates for inserted events
				long id = ContentUris.parseId(results[i].uri);
				// Widget updates are scheduled only for results whose URI lies under the events
				// content URI.
				if (results[i].uri.toString().startsWith(
						EventCounterContent.Events.CONTENT_URI.toString()))
					WidgetUtils.INSTANCE.scheduleWidgetUpdates(this, id);
			}

		} catch (RemoteException e) {
			Log.e(EventCounterApp.TAG, "RemoteException while trying to insert events list",
					e);
		} catch (OperationApplicationException e) {
			Log.e(EventCounterApp.TAG,
					"OperationApplicationException while trying to insert events list",
					e);
		}
		Log.v(EventCounterApp.TAG, "results.size: ", results != null ? results.length : 0);
	}

	/**
	 * Update the timestamp for an activity instance with the given id.
	 * 
	 * @param intent
	 *            the intent with the parameters to update
	 */
	private void doUpdateActivityInstance(Intent intent) {
		Log.v(EventCounterApp.TAG, "doUpdateActivityInstance");
		// -1 marks a missing extra for both the timestamp and the id.
		final long timestamp = intent.getLongExtra(KEY_TIMESTAMP, -1L);

		final long id = intent.getLongExtra(KEY_ID, -1L);

		// The event is optional; it is only used to trigger a recount.
		final Event event = intent.getParcelableExtra(Constants.PARAM_EVENT);

		// Both the timestamp and the id are required; otherwise nothing is written.
		if (timestamp != -1L && id != -1L) {
			ContentValues values = new ContentValues();
			values.put(EventCounterContent.Instances.Columns._ID.getName(), id);
			values.put(
					EventCounterContent.Instances.Columns.INSTANCE_TSTP.getName(),
					timestamp);

			// The row is chosen by its id, so the _ID put into values rewrites the same value and
			// only the timestamp changes.
			getContentResolver().update(
					EventCounterContent.Instances.CONTENT_URI,
					values,
					EventCounterContent.Instances.Columns._ID.getName()
							+ " = ? ",
					new String[] { Long.toString(id) });
			if (event != null)
				calculateEventCounter(event.getId());
		}
	}

	/**
	 * Create a new activity instance and add it to the database.
	 * 
	 * @param intent
	 *            the intent containing the data
	 */
	private void doCreateActivityInstance(Intent intent) {
		Log.v(EventCounterApp.TAG, "doCreateActivityInstance");
		// Unlike doUpdateEventCounterAndAddInstance, the new instance takes the timestamp from the
		// intent, not the current time.
		final long timestamp = intent.getLongExtra(KEY_TIMESTAMP, -1L);
		final Event event = intent.getParcelableExtra(Constants.PARAM_EVENT);
		if (timestamp != -1L && event != null) {

			Instance newInstance = new Instance(
					null, new Date(timestamp), event.getId(),
					Instance.Type.Addition);

		    mCupboard.withContext(this).put(
		                EventCounterContent.Instances.CONTENT_URI, newInstance);
		    // Recounting after the insert lets the event counter include the new instance if it
		    // falls inside the current window.
		    calculateEventCounter(event.getId());
		}
	}

	/**
	 * Delete all activities with the given ids.
	 * 
	 * @param intent
	 *            the intent with the ids to delete
	 */
	private void doDeleteActivityInstances(Intent intent) {
		Log.v(EventCounterApp.TAG, "doDeleteActivityInstances");

		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		final long[] instanceIds = intent.getLongArrayExtra(KEY_ID);
		// Without a KEY_ID array, nothing is deleted and no recount happens.
		if (instanceIds == null)
			return;
		String whereClause = EventCounterContent.Instances.Columns._ID.getName()
				+ " = ?";
		// One delete operation per id; an empty array gives an empty batch.
		for (int i = 0; i < instanceIds.length; i++) {
			String[] selectionArgs = { Long.toString(instanceIds[i]) };
			batch.add(ContentProviderOperation
					.newDelete(EventCounterContent.Instances.CONTENT_URI)
					.withSelection(whereClause, selectionArgs).build());

		}
		try {
			getContentResolver().applyBatch(EventCounterProvider.AUTHORITY,
					batch);
		} catch (RemoteException e) {
			Log.e(EventCounterApp.TAG, "Couldn't batch delete instances", e);
		} catch (OperationApplicationException e) {
			Log.e(EventCounterApp.TAG, "Couldn't batch delete instances", e);
		}
		// The recount runs even when the batch failed, because the exceptions above are only
		// logged.
		final Event event = intent.getParcelableExtra(Constants.PARAM_EVENT);
		if (event != null)
			calculateEventCounter(event.getId());
	}

	/**
	 * Calculate and update the event counter for the given event.
	 * 
	 * @param eventId
	 *            the id of the event to calculate.
	 */
	private void calculateEventCounter(long eventId) {
		// The event id is appended to the events URI, so id 12 gives CONTENT_URI/12.
		Uri requestUri = ContentUris.withAppendedId(
				EventCounterContent.Events.CONTENT_URI, eventId);
		Event thisEvent = mCupboard.withContext(this).get(requestUri,
				Event.class);
		// An unknown id returns early: the counter is not written and no widget update is
		// scheduled.
		if (thisEvent == null)
			return;
		DateTime now = new DateTime();
		DateTime limitFrom, limitTo;
		// Timespan 0 counts today, 1 this week and 2 this month; each window runs from limitFrom
		// inclusive to limitTo exclusive.
		switch (thisEvent.getCounterTimespan()) {
		case 0:
			// For example, at Wednesday 15:30 the window runs from Wednesday 00:00 to Thursday
			// 00:00.
			limitFrom = now.withTimeAtStartOfDay();
			limitTo = limitFrom.plusDays(1);
			break;
		case 1:
			// Joda weeks start on Monday, so Wednesday and Sunday both map to the Monday of the
			// same week, and the window spans seven days from its midnight.
			now = now.withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay();
			limitFrom = now;
			limitTo = now.plusWeeks(1);
			break;
		case 2:
			// Any day in March gives 1 March 00:00 up to 1 April 00:00.
			limitFrom = now.withDayOfMonth(1).withTimeAtStartOfDay();
			limitTo = limitFrom.plusMonths(1);
			break;
		default:
			// Any other value throws, so the stored counter stays as it was.
			throw new IllegalStateException("CounterTimeSpan must be 0, 1 or 2, "
					+ "was: " + thisEvent.getCounterTimespan());
		}

		// The three placeholders take the event id, the lower bound and the upper bound in
		// milliseconds, in that order.
		String selection = EventCounterContent.Instances.Columns.EVENT_ID
				.getName()
				+ " = ? AND "
				+ EventCounterContent.Instances.Columns.INSTANCE_TSTP
				+ " >= ? AND "
				+ EventCounterContent.Instances.Columns.INSTANCE_TSTP
				+ " < ?";

		Cursor c = null;
		try {
			c = this.getContentResolver().query(
					EventCounterContent.Instances.CONTENT_URI,
					EventCounterContent.Instances.PROJECTION, selection,
					new String[] {
							Long.toString(thisEvent.getId()),
							Long.toString(limitFrom.getMillis()),
							Long.toString(limitTo.getMillis()) },
					"instance_tstp ASC");
			if (c != null) {
				// The counter becomes the number of matching instance rows; the sort order does
				// not affect the count.
				thisEvent.setEventCounter(c.getCount());
				ContentValues values = new ContentValues();
				values.put(
						EventCounterContent.Events.Columns.EVENT_COUNTER
								.getName(), thisEvent.getEventCounter());
				getContentResolver().update(requestUri, values, null, null);
			}
			// Widget updates are scheduled even when the query returns no cursor.
			WidgetUtils.INSTANCE.scheduleWidgetUpdates(this, eventId);

		} finally {
			if (c != null)
				c.close();
		}
	}

}
