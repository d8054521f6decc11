/*
 * Shows one event's activity instances for the current report period. A first loader fetches the
 * event row that matches mSortOrder, and its result starts a second loader that queries that
 * event's instances between the report helper's period start and end. Those instances fill
 * ActivitiesListViewGroup through ActivitiesListAdapter and set the counter text. When the paging
 * base class swaps the report helper it calls restartLoader, which reruns the query. Row taps and
 * the add button post Bundles on the EventBus, a long click starts a contextual action mode for
 * deleting selected instances through EventCounterService, and the options-menu delete removes the
 * whole event in a background task.
 */
package de.prinevan.count_it;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.reports.AbstractReportHelper;
import de.prinevan.count_it.util.Log;
import de.prinevan.count_it.util.PeriodPagingHelper;
import de.prinevan.count_it.widget.WidgetUtils;

import java.util.Locale;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

/**
 * Fragment showing the activities (instances) of an event for the selected period.
 */
public class ActivitiesListFragment extends BasePagingFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemSelectedListener, ActionMode.Callback
{
    /**
     * Held while onEventMainThread(Event) replaces mEvent and rebuilds the report helper.
     */
    private final Object mUpdatesLock = new Object();
    private View mRootView;
    private TextView mTxtEventCounter;
    private ActivitiesListAdapter mActivitiesAdapter;
    private Cupboard mCupboard;
    private TextView mTxtHeader;
    private Spinner mHeaderSpinner;
    private ActionMode mode;
    private TextView mTxtEventName;
    private ActivitiesListViewGroup mContainerActivitiesList;
    /**
     * Loader ids: the event loader starts in onActivityCreated, and the instances loader starts
     * only after an event row has arrived.
     */
    private static final int LOADER_EVENT = 200;
    private static final int LOADER_INSTANCES = 400;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Saved state takes precedence over the fragment arguments; the base class saves the
            // report helper's target time, or the current time when there is no helper.
            mSortOrder = savedInstanceState.getInt(KEY_SORT_ORDER);
            mEvent = savedInstanceState.getParcelable(KEY_EVENT);
            // Keeps the current mTimestamp if the bundle lacks the key.
            mTimestamp = savedInstanceState.getLong(KEY_TIMESTAMP, mTimestamp);
        }
        else
        {
            if (getArguments() != null)
            {
                // A missing sort order stays -1, which makes onCreateLoader return null for both
                // loaders.
                mSortOrder = getArguments().getInt(KEY_SORT_ORDER, -1);
                mEvent = getArguments().getParcelable(KEY_EVENT);
                mTimestamp = getArguments().getLong(KEY_TIMESTAMP, -1);
            }
        }
        // The log line dereferences mEvent, so the saved state or the arguments must carry an
        // event.
        Log.v(EventCounterApp.TAG, "ActivitiesListFragment created with event: " + mEvent.getEventName() + ", limit: "
                + mEvent.getCounterLimit() + ", type: " + mEvent.getCounterType() + ", timeSpan: " + mEvent.getCounterTimespan()
                + ", object: " + mEvent);

        // Event and Instance must be registered before withCursor and delete map rows to these
        // classes.
        mCupboard = new Cupboard(new DefaultConverterFactory(true));
        mCupboard.register(Event.class);
        mCupboard.register(Instance.class);
        setHasOptionsMenu(true);
        // Builds the helper for the period containing mTimestamp; when no activity or event is
        // present this is skipped, and onCreateLoader later creates a helper for timestamp 0.
        initializeReportHelper(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Load the event first; its instances are loaded once the event is available
        getLoaderManager().initLoader(LOADER_EVENT, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mActivitiesAdapter != null)
        {
            // Stores the adapter's selected positions next to the timestamp, event and sort order
            // written by the base class.
            outState.putIntArray(Constants.PARAM_SELECTED_ITEMS, mActivitiesAdapter.getSelectedItems());
        }
        if (mEvent != null)
        {
            outState.putParcelable(Constants.KEY_EVENT, mEvent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Re-use the existing view hierarchy by detaching it from its old parent
        if (savedInstanceState != null && mRootView != null && mRootView.getParent() != null)
        {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        else
        {
            // First creation: inflate the layout, and route the paging buttons and the add button
            // to onClick, which handles the add button itself and passes the paging buttons to the
            // base class.
            mRootView = inflater.inflate(R.layout.fragment_activities_list, container, false);
            mHeaderSpinner = (Spinner) mRootView.findViewById(R.id.spinner_report_time_header);
            mTxtHeader = (TextView) mRootView.findViewById(R.id.txt_report_header);
            mContainerActivitiesList = (ActivitiesListViewGroup) mRootView.findViewById(R.id.container_list_of_activities);
            mTxtEventName = (TextView) mRootView.findViewById(R.id.txt_event_name);
            mBtnNextPeriod = (ImageButton) mRootView.findViewById(R.id.btn_next_period);
            mBtnNextPeriod.setOnClickListener(this);
            mBtnPreviousPeriod = (ImageButton) mRootView.findViewById(R.id.btn_previous_period);
            mBtnPreviousPeriod.setOnClickListener(this);
            Button btnAdd = (Button) mRootView.findViewById(R.id.btn_add_activity);
            btnAdd.setOnClickListener(this);
            mTxtEventCounter = (TextView) mRootView.findViewById(R.id.txt_event_count);
        }
        return mRootView;
    }

    /**
     * Receives an updated event from the EventBus, only while registered between onResume and
     * onPause.
     */
    public void onEventMainThread(Event event)
    {
        if (Log.isLogEnabled())
        {
            Log.v(EventCounterApp.TAG, "ActivitiesListFragment - updated event: " + event.getEventName() + ", limit: " + event.getCounterLimit()
                    + ", type: " + event.getCounterType() + ", timeSpan: " + event.getCounterTimespan() + ", object: " + event);
        }
        synchronized (mUpdatesLock)
        {
            mEvent = event;
            if (mReportHelper != null)
            {
                // A changed counter timespan needs a helper of another period length, so one is
                // first rebuilt from mTimestamp; replaceReportHelperAfterNewEvent then recreates
                // it at the current target and restarts the loader.
                if (mEvent.getCounterTimespan() != mReportHelper.getTimespan())
                {
                    initializeReportHelper(false);
                }
                replaceReportHelperAfterNewEvent();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Neither query can be built without a sort order, so no loader is created.
        if (mSortOrder == -1)
        {
            // no sort order set at this point
            return null;
        }
        if (id == LOADER_EVENT)
        {
            // Selects the event by its sort order column; for example, mSortOrder 3 is passed as
            // the argument "3".
            String selection = EventCounterContent.Events.Columns.SORT_ORDER.getName() + " = ?";
            return new CursorLoader(getActivity(), EventCounterContent.Events.CONTENT_URI, EventCounterContent.Events.PROJECTION,
                    selection, new String[] { Integer
                    .toString(mSortOrder) },
                    null);
        }
        // The instance query needs the event id and a report helper, so it waits for both an
        // attached activity and an event.
        if (getActivity() == null || mEvent == null)
        {
            return null;
        }
        Locale userLocale = getActivity().getResources().getConfiguration().locale;
        if (mReportHelper == null)
        {
            // Fallback helper for timestamp 0, used only when initializeReportHelper created none.
            mReportHelper = AbstractReportHelper.createReportHelper(mEvent, 0, userLocale, getActivity().getResources().getString(
                    R.string.report_week_of_year_header));
        }
        // The period is half-open: an instance stamped exactly at the end time falls into the next
        // period. Rows come back oldest first.
        String selection = EventCounterContent.Instances.Columns.EVENT_ID.getName() + " = ? AND "
                + EventCounterContent.Instances.Columns.INSTANCE_TSTP + " >= ? AND "
                + EventCounterContent.Instances.Columns.INSTANCE_TSTP + " < ?";
        long start = mReportHelper.getStartOfPeriod().getMillis();
        long end = mReportHelper.getEndOfPeriod().getMillis();
        return new CursorLoader(getActivity(), EventCounterContent.Instances.CONTENT_URI, EventCounterContent.Instances.PROJECTION,
                selection, new String[] {
                Long.toString(mEvent.getId()), Long.toString(start), Long.toString(end) }, "instance_tstp ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        final FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }
        // Event result: the first row becomes mEvent, and only then does the instances loader
        // start, because its query needs the event's id.
        if (loader.getId() == LOADER_EVENT)
        {
            // An empty event cursor leaves mEvent unchanged and starts no instance loader.
            if (data.getCount() > 0)
            {
                data.moveToFirst();
                mEvent = mCupboard.withCursor(data).get(Event.class);
                getLoaderManager().initLoader(LOADER_INSTANCES, null, this);
                Log.v(EventCounterApp.TAG, "getEventCounter(): ", mEvent.getEventCounter());
                populateFormWithEvent(mEvent);
            }
        }
        else
        {
            // Each row whose third projected column equals "Addition" adds one and every other row
            // subtracts one. For example, Addition, Addition, other, Addition gives 2, and a
            // negative total is shown as 0.
            if (data.moveToFirst())
            {
                int eventCount = 0;
                do
                {
                    if ("Addition".equals(data.getString(2)))
                    {
                        eventCount++;
                    }
                    else
                    {
                        eventCount--;
                    }
                }
                while (data.moveToNext());
                if (eventCount < 0)
                {
                    eventCount = 0;
                }
                mTxtEventCounter.setText(Integer.toString(eventCount));
            }
            else
            {
                Log.v(EventCounterApp.TAG, "SELECT COUNT(*) produced no result!");
                // A period without instances shows 0.
                mTxtEventCounter.setText(Integer.toString(0));
            }
            // The adapter is created once, on the first instance result. The view group is
            // registered as its observer so later changes rebuild its rows; after that, each
            // result is swapped in together with the event's current timespan.
            if (mActivitiesAdapter == null)
            {
                if (mEvent != null)
                {
                    mActivitiesAdapter = new ActivitiesListAdapter(activity, this, this, data, mEvent.getCounterTimespan());
                    mContainerActivitiesList.setAdapter(mActivitiesAdapter);
                    mActivitiesAdapter.registerDataSetObserver(mContainerActivitiesList.getObserver());
                }
            }
            else
            {
                mActivitiesAdapter.swapCursor(data, mEvent.getCounterTimespan());
                mContainerActivitiesList.requestLayout();
            }
            // Header and pager buttons are refreshed from the current helper after every instance
            // load; reloadAfterCreatingNewReportHelper disabled the buttons before the reload.
            populatePagingHeader();
            enablePagerButtons();
        }
    }

    private void populateFormWithEvent(Event event)
    {
        mTxtEventName.setText(event.getEventName());
    }

    /**
     * Packs the values onCreate reads when there is no saved state; the timestamp selects the
     * period shown first.
     */
    public static ActivitiesListFragment newInstance(Event event, int sortOrder, long timestamp)
    {
        Bundle args = new Bundle();
        args.putInt(KEY_SORT_ORDER, sortOrder);
        args.putParcelable(KEY_EVENT, event);
        args.putLong(KEY_TIMESTAMP, timestamp);
        ActivitiesListFragment fragment = new ActivitiesListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v)
    {
        // Clicks are ignored until the event is known, because every posted Bundle carries it.
        if (mEvent == null)
        {
            return;
        }
        Bundle bundle = new Bundle();
        switch (v.getId())
        {
            case R.id.container_single_activity:
                // While the action mode is active, a row tap only toggles that row's selection and
                // posts nothing.
                if (mode != null)
                {
                    Log.v(EventCounterApp.TAG, "onLongClick with cab: " + v.getTag());
                    mActivitiesAdapter.toggleSelection(v);
                    return;
                }
                // The edit request carries the instance id of the tapped row.
                long id = mActivitiesAdapter.getIdOfView(v);
                bundle.putLong(Constants.PARAM_ID, id);
                bundle.putInt(Constants.KEY_EVENT, Constants.EVENT_EDIT_ACTIVITY);
                break;
            case R.id.btn_add_activity:
                bundle.putInt(Constants.KEY_EVENT, Constants.EVENT_ADD_ACTIVITY);
                break;
            default:
                // Other views, such as the paging buttons, go to the base class's period
                // navigation.
                super.onClick(v);
                return;
        }
        bundle.putParcelable(Constants.PARAM_EVENT, mEvent);
        EventBus.getDefault().post(bundle);
    }

    @Override
    protected void restartLoader()
    {
        // Called by the base class after the helper changes. An event without an id reruns the
        // event query, whose result then starts the instance loader; otherwise only the new
        // period's instances are reloaded.
        if (mEvent.getId() == null)
        {
            getLoaderManager().restartLoader(LOADER_EVENT, null, this);
        }
        else
        {
            getLoaderManager().restartLoader(LOADER_INSTANCES, null, this);
        }
    }

    private void populatePagingHeader()
    {
        // The wrapper's tuples and flags are what the base class's onItemSelected maps spinner
        // positions against.
        mReportListWrapper = new PeriodPagingHelper(mTxtHeader, mHeaderSpinner, this).preparePaging(mReportHelper);
        mHeaderTuples = mReportListWrapper.tuples;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            // Only the delete item is handled; other items return false so other handlers can act
            // on them.
            case R.id.menu_delete:
                menuClickDelete();
                return true;
        }
        return false;
    }

    /**
     * Performs delete operation: Deletes the event from the database and schedules updates for
     * the widgets.
     */
    private void menuClickDelete()
    {
        final Activity activity = getActivity();
        if (activity == null)
        {
            // getActivity() returns no Activity - seems it isn't attached any more
            return;
        }
        // The delete command goes out on the EventBus before the background deletion starts.
        EventBus.getDefault().post(Constants.COMMAND_DELETED);
        // Start delete within a async task:
        AsyncTask<Event, Void, Void> task = new AsyncTask<Event, Void, Void>()
        {
            @Override
            protected Void doInBackground(Event... params)
            {
                if (params != null && params.length > 0)
                {
                    Log.v(EventCounterApp.TAG, "deleting event: ", params[0].getEventName());
                    // Deletes the event row through the content provider off the main thread, then
                    // schedules widget updates for that event id.
                    mCupboard.withContext(activity).delete(EventCounterContent.Events.CONTENT_URI, params[0]);
                    WidgetUtils.INSTANCE.scheduleWidgetUpdates(activity, params[0].getId());
                }
                else
                {
                    Log.e(EventCounterApp.TAG, "no event to delete... - " + mSortOrder);
                }
                return null;
            }
        };
        // The task receives the mEvent that is current at the time of the click.
        task.execute(mEvent);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        super.onItemSelected(parent, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    @Override
    public boolean onLongClick(View v)
    {
        // Long clicks do nothing until the first instance result has created the adapter.
        if (mActivitiesAdapter == null)
        {
            return false;
        }
        // While the action mode is active, a long click is consumed and changes no selection.
        if (mode != null)
        {
            Log.v(EventCounterApp.TAG, "onLongClick with cab: " + v.getTag());
            return true;
        }
        // Start the CAB
        mode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        // Selects the pressed row as the first selected item.
        mActivitiesAdapter.toggleSelection(v);
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        MenuInflater inflater = mode.getMenuInflater();
        // Also stored here, because this callback runs inside startSupportActionMode, before that
        // call returns the mode.
        this.mode = mode;
        inflater.inflate(R.menu.cab_activities_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
    {
        final Activity activity = getActivity();
        if (activity == null)
        {
            // Activity is not attached, so we can't perform the work
            return false;
        }
        switch (item.getItemId())
        {
            case R.id.menu_delete:
                // Delete the selected instances via the service.
                final int[] positions = mActivitiesAdapter.getSelectedItems();
                // Selected positions are mapped to instance ids through the adapter's current
                // cursor before the service starts; the service gets the event and the id array.
                if (positions != null)
                {
                    long[] ids = new long[positions.length];
                    for (int i = 0; i < positions.length; i++)
                    {
                        ids[i] = mActivitiesAdapter.getIdForPosition(positions[i]);
                    }
                    Intent delete = new Intent(activity, EventCounterService.class);
                    delete.setAction(EventCounterService.ACTION_DELETE_ACTIVITY_INSTANCES);
                    delete.putExtra(Constants.PARAM_EVENT, mEvent);
                    delete.putExtra(Constants.PARAM_ID, ids);
                    activity.startService(delete);
                }
                // Finishing the mode calls onDestroyActionMode, which clears the selection.
                this.mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mode != null)
        {
            // Finishes any open action mode when leaving the screen; the base class also
            // unregisters from the EventBus here.
            mode.finish();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Clears every selected row and drops the mode, so later row taps open edit requests
        // again.
        mActivitiesAdapter.clearAllSelection();
        this.mode = null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }
}
