/*
 * Lists the events whose ids arrive as a comma-separated string argument, loading them from the
 * content provider with a CursorLoader sorted by sort_order. A click converts the clicked cursor
 * row into an Event through Cupboard and posts it inside a Bundle on EventBus. The first finished
 * load posts COMMAND_LIST_READY; this happens once until the loader is reset.
 */
package de.prinevan.count_it.reports;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.Constants;
import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.util.Log;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

public class ReportListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Identifies the loader within this fragment's LoaderManager; it must not clash with other
	 * loaders there.
	 */
	private static final int EVENT_LOADER_ID = 310;

	private SimpleCursorAdapter mAdapter;
	private String mIdList;
	private Cupboard mCupboard;
	private boolean mListAvailable = false;

	public static ReportListFragment newInstance(final String eventList) {
		final Bundle bundle = new Bundle();
		bundle.putString(Constants.KEY_EVENTS_LIST, eventList);

		final ReportListFragment reportFragment = new ReportListFragment();
		reportFragment.setArguments(bundle);
		return reportFragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mIdList = getArguments().getString(Constants.KEY_EVENTS_LIST);

		// The adapter starts without a cursor and shows only the event name column in text1 until
		// onLoadFinished supplies data.
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, new String[] {
				EventCounterContent.Events.Columns.EVENT_NAME.getName(), }, new int[] { android.R.id.text1 }, 0);

		setListAdapter(mAdapter);

		// Event must be registered before withCursor(...).get(Event.class) can map a row to it.
		mCupboard = new Cupboard(new DefaultConverterFactory(true));
		mCupboard.register(Event.class);

		// initLoader reuses an existing loader with this id after recreation; otherwise it builds
		// one through onCreateLoader.
		getLoaderManager().initLoader(EVENT_LOADER_ID, null, this);

	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		Log.v(EventCounterApp.TAG, "clicked: ", position, getListAdapter().getItem(position));

		// A cursor adapter returns its shared cursor as the item, so the cursor is placed on the
		// clicked row before being read.
		final Cursor cursor = (Cursor) getListAdapter().getItem(position);
		cursor.moveToPosition(position);

		final Event event = mCupboard.withCursor(cursor).get(Event.class);

		final Bundle bundle = new Bundle();
		bundle.putInt(Constants.KEY_EVENT, Constants.EVENT_SHOW_DETAIL);
		bundle.putParcelable(Constants.PARAM_EVENT, event);

		// The hosting activity handles EVENT_SHOW_DETAIL and decides whether to show the report in
		// a pane or in a new activity.
		EventBus.getDefault().post(bundle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

		// only digits and commas may go into the id list of the query
		final String idList = mIdList == null ? null : mIdList.replaceAll("[^0-9,]", "");
		// For example, "3, 7" becomes "3,7" and yields an "in (3,7)" clause. A null list yields
		// "in (null)", which matches no row.
		final String where = EventCounterContent.Events.Columns._ID.getName() + " in (" + idList + ")";
		return new CursorLoader(getActivity(), EventCounterContent.Events.CONTENT_URI,
				EventCounterContent.Events.PROJECTION, where, null, "sort_order ASC");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader
	 * , java.lang.Object)
	 */
	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		mAdapter.swapCursor(data);
		// The flag limits the ready command to the first load; later reloads after data changes
		// only swap the cursor.
		if (!mListAvailable) {
			EventBus.getDefault().post(Constants.COMMAND_LIST_READY);
			mListAvailable = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Resetting clears the flag, so the next completed load announces readiness again.
		mAdapter.swapCursor(null);
		mListAvailable = false;
	}
}
