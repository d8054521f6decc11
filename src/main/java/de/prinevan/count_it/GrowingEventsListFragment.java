/*
 * Shows counted events as a vertical list of rows that normally ends in an editable row for typing
 * a new event. Rows are built from a content-provider cursor in onLoadFinished. Typing in the last
 * row appends a spare empty row below it. When that field loses focus or Done is pressed,
 * switchLayout turns it into a regular row and queues a new Event, which saveNewRecords then hands
 * to EventCounterService in one batch. Tapping a row posts a detail request on the EventBus and
 * highlights the row, while its increase button raises the count and sends an update to the
 * service. mNewEventsList is shared by these paths and is created in onResume, and the bus
 * subscription lasts from onResume to onPause.
 */
package de.prinevan.count_it;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.util.Log;
import de.prinevan.count_it.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

public class GrowingEventsListFragment extends Fragment implements TextWatcher, LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {
    /**
     * Loader id passed to initLoader; the callbacks do not branch on it and only log it.
     */
    private static final int EVENT_LIST_LOADER = 10;
    private ViewGroup mContainer = null;

    /**
     * True when the next non-empty text change in the editable row should append a spare empty row
     * below it; afterTextChanged clears it once that row is added, so further keystrokes add no
     * more rows.
     */
    private boolean mIsEmpty = true;

    /**
     * Events shown in the list: replaced by the loaded rows on each load, with newly typed events
     * appended by switchLayout.
     */
    private List<Event> mEventsList;
    /**
     * Events created by typing that have not yet been sent to the service; created in onResume and
     * swapped for a fresh list after each save, so switchLayout and onClick need it to be
     * non-null.
     */
    private List<Event> mNewEventsList;
    /**
     * Highest sort order seen so far. It is only ever raised, by loads and by switchLayout, which
     * gives each new event the next value: after loading orders 1 to 3, the next typed event gets
     * 4.
     */
    private int mMaxSortOrder = 0;
    /**
     * Records whether the last load had rows, so COMMAND_LIST_READY is posted only when the list
     * goes from empty or unloaded to non-empty.
     */
    private boolean mListAvailable = false;
    /**
     * Last EditText that gained focus; afterTextChanged compares its row against the rows of
     * mContainer to decide whether the trailing spare row can be removed.
     */
    private EditText mCurrentlyFocused;
    private Cupboard mCupboard;
    /**
     * Row currently drawn as selected; changed by clicks, loads and bus events.
     */
    private ViewGroup mSelectedRow;
    /**
     * Sort order of the event to highlight after a load, where -1 means none. It starts from the
     * fragment arguments and follows the selection in two-pane mode.
     */
    private int mSelectedSortOrder = -1;

    /**
     * The selection is drawn with the activated state only when this is true.
     */
    private boolean mTwoPaneMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The converter factory and both entity registrations must be in place before
        // onLoadFinished reads Event rows through withCursor.
        mCupboard = new Cupboard(new DefaultConverterFactory(true));
        mCupboard.register(Event.class);
        mCupboard.register(Instance.class);

        // getArguments() is non-null only when the fragment was given arguments, as newInstance
        // does; a missing bundle would throw here.
        Bundle arguments = getArguments();
        mSelectedSortOrder = arguments.getInt(Constants.PARAM_SORT_ORDER, -1);
        mTwoPaneMode = arguments.getBoolean(Constants.PARAM_TWO_PANE_MODE, false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_growinglists, container, false);

        mContainer = (ViewGroup) rootView.findViewById(R.id.container_events_list);

        // The fresh container starts with just the editable row; event rows arrive later from
        // onLoadFinished.
        addEmptyRow(inflater);
        return rootView;
    }

    /**
     * Inflates an editable row, appends it to the end of mContainer and wires the listeners that
     * drive the typing flow: text changes go to afterTextChanged, and Done or focus loss convert
     * and save the row. Returns early without an activity. A null inflater is replaced with one
     * built from the activity, which is how onLoadFinished calls this.
     */
    private void addEmptyRow(LayoutInflater inflater) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (inflater == null) {
            inflater = LayoutInflater.from(activity);
        }

        final ViewGroup container = getEmptyRowContainer(inflater);
        mContainer.addView(container);
        final TextView textName = (TextView) container.findViewById(R.id.txt_event_name);
        textName.addTextChangedListener(this);
        // Focus is requested in a posted runnable and the listener returns false, so the touch
        // still reaches the field's own handling.
        textName.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textName.requestFocus();
                        }
                    });
                }
                return false;
            }
        });

        textName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action converts the row; other actions return false and keep their
                // default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    switchLayout(activity, container, textName);
                    saveNewRecords();
                    return true;
                }
                return false;
            }
        });

        textName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus converts a non-empty field into a regular row and saves it; an
                // empty field stays as it is. mIsEmpty is reset so the next editable row adds a
                // spare row once typing starts.
                if (!hasFocus) {
                    if (Log.isLogEnabled()) {
                        Log.v(EventCounterApp.TAG, "lost focus: ", textName.getText());
                        Log.v(EventCounterApp.TAG, "newly focused: ", activity.getWindow().getCurrentFocus());
                    }

                    switchLayout(activity, container, textName);
                    saveNewRecords();
                    mIsEmpty = true;
                } else {
                    Log.v(EventCounterApp.TAG, "***** new focus: ", v.getId());
                    if (v instanceof EditText) {
                        mCurrentlyFocused = (EditText) v;
                    }
                    // The comparison is at row level, because a field's parent is its row. It
                    // holds only for the field in the last row, which gets the text watcher again
                    // and will add a spare row on its first character.
                    int childCount = mContainer.getChildCount();
                    if (childCount > 0 && v.getParent() == mContainer.getChildAt(childCount - 1)) {
                        textName.addTextChangedListener(GrowingEventsListFragment.this);
                        mIsEmpty = true;
                    }
                }
            }
        });

    }

    /**
     * Appends a read-only row for a loaded event to the end of mContainer and fills in its name;
     * the counter, tag and click handlers come from getRowContainerForEvent.
     */
    private void addRowForEvent(LayoutInflater inflater, Event event) {
        final Activity activity = getActivity();
        if (activity == null || event == null) {
            return;
        }

        if (inflater == null) {
            inflater = LayoutInflater.from(activity);
        }

        String name = event.getEventName();

        final ViewGroup container = getRowContainerForEvent(inflater, event);
        mContainer.addView(container);
        final TextView textName = (TextView) container.findViewById(R.id.txt_event_name);
        textName.setText(name);

    }

    private ViewGroup getEmptyRowContainer(LayoutInflater inflater) {
        return (ViewGroup) inflater.inflate(R.layout.single_empty_row_item, mContainer, false);
    }

    private ViewGroup getRowContainerForEvent(LayoutInflater inflater, Event event) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.single_row_item, mContainer, false);
        layout.setOnClickListener(this);
        View increaseButton = layout.findViewById(R.id.btn_increase_event_count);
        increaseButton.setOnClickListener(this);

        // The event is stored as the row's tag; onClick and changeViewState read it back from
        // here, and a row without a tag is treated as not yet an event.
        layout.setTag(event);

        TextView eventCounter = (TextView) layout.findViewById(R.id.txt_event_count);
        eventCounter.setText(Integer.toString(event.getEventCounter()));

        return layout;
    }

    /**
     * Does nothing unless the field holds text and is an EditText. Otherwise it first detaches the
     * watcher and focus listener, so removing the row below cannot fire them again. It then
     * creates the Event, records it in mNewEventsList and mEventsList, and swaps the editable row
     * for a regular row at the same index, so row order matches sort order. The event is only
     * queued here; callers save it with saveNewRecords.
     */
    private void switchLayout(final Activity activity, final ViewGroup container, final TextView textName) {
        CharSequence text = textName.getText();
        if (!TextUtils.isEmpty(text) && textName instanceof EditText) {
            textName.removeTextChangedListener(this);
            textName.setOnFocusChangeListener(null);

            Event event = new Event();
            event.setCounterTimespan(Event.CounterType.MONTHLY.ordinal());
            event.setEventName(textName.getText().toString());
            // Pre-increment, so the new event gets one more than the highest order seen.
            event.setSortOrder(++mMaxSortOrder);
            event.setCounterType(1);
            event.setCreated(new Date());
            mNewEventsList.add(event);
            if (mEventsList == null) {
                mEventsList = new ArrayList<Event>();
            }
            mEventsList.add(event);

            // replace the editable row with a regular event row at the same position
            final int position = mContainer.indexOfChild(container);
            final ViewGroup rowContainer = getRowContainerForEvent(LayoutInflater.from(activity), event);
            final TextView rowTextName = (TextView) rowContainer.findViewById(R.id.txt_event_name);
            rowTextName.setText(textName.getText());

            mContainer.removeView(container);
            mContainer.addView(rowContainer, position);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        // initLoader reuses an existing loader with this id or creates one through onCreateLoader;
        // results arrive in onLoadFinished.
        loaderManager.initLoader(EVENT_LIST_LOADER, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending typed events are sent before the fragment pauses; unregistering pairs with the
        // register call in onResume.
        saveNewRecords();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sends every queued new event to EventCounterService in one ACTION_SAVE_EVENT intent as an
     * Event array, then starts a fresh queue so the same events are not sent twice. Does nothing
     * without an activity, or when the queue is null or empty.
     */
    private void saveNewRecords() {
        final Activity activity = getActivity();
        if (activity != null) {
            if (mNewEventsList != null && mNewEventsList.size() > 0) {
                Event[] newEvents = mNewEventsList.toArray(new Event[mNewEventsList.size()]);

                // save
                Intent intent = new Intent(activity, EventCounterService.class);
                intent.setAction(EventCounterService.ACTION_SAVE_EVENT);
                intent.putExtra(Constants.KEY_EVENTS_LIST, newEvents);

                activity.startService(intent);
                resetNewEventsList();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The queue is created here, before the bus registration, so conversions that happen after
        // resuming have a list to add to.
        resetNewEventsList();
        EventBus.getDefault().register(this);
    }

    /**
     * The list is replaced before the last row's field loses its focus, so its focus-lost
     * listener does not save the same events again.
     */
    private void resetNewEventsList() {
        mNewEventsList = new ArrayList<Event>();
        if (mContainer != null) {
            int childCount = mContainer.getChildCount();
            if (childCount > 0) {
                ((ViewGroup) mContainer.getChildAt(childCount - 1)).getChildAt(0).clearFocus();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(EventCounterApp.TAG, "GrowingEventsListFragment.onSaveInstanceState()");

        super.onSaveInstanceState(outState);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Adds or removes the spare empty row below the row being typed in. Take rows [A, edit "x",
     * spare]: clearing "x" leaves 3 children, and the focused field's row is child 1, the second
     * to last, so the spare at index 2 is removed. The first non-empty change while mIsEmpty is
     * set appends a new spare row.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s == null || TextUtils.isEmpty(s.toString())) {
            int noOfChildren = mContainer.getChildCount();
            if (noOfChildren > 1 && mCurrentlyFocused != null
                    && mCurrentlyFocused.getParent() == mContainer.getChildAt(noOfChildren - 2)) {
                mContainer.removeViewAt(noOfChildren - 1);
            }
            mIsEmpty = true;
        } else {
            if (mIsEmpty) {
                addEmptyRow(LayoutInflater.from(getActivity()));
                mIsEmpty = false;
            }

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries all events through the content provider ordered by sort_order, so rows are built
        // in sort order; returns null when detached.
        Activity context = getActivity();
        if (context != null) {
            return new CursorLoader(context, EventCounterContent.Events.CONTENT_URI,
                    EventCounterContent.Events.PROJECTION,
                    null, null, "sort_order ASC");
        }

        return null;
    }

    /**
     * Rebuilds the list on each load. New rows are appended after the old ones, the old rows are
     * then removed in one call, and a fresh editable row is added at the end. Text still being
     * typed in a focused field is carried over into that new row.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.v(EventCounterApp.TAG, "onLoadFinished: ", loader.getId(), data.getCount());

        // the fragment may not be attached to an activity yet
        if (getActivity() == null) {
            return;
        }

        int noOfOldChildren = mContainer.getChildCount();

        Log.v(EventCounterApp.TAG, "childCount: ", noOfOldChildren);
        String unsavedEventText = null;

        // The field being typed in is either the last row, or the second to last when a spare
        // empty row was already added below it.
        if (noOfOldChildren > 0) {
            ViewGroup lastRow = (ViewGroup) mContainer.getChildAt(noOfOldChildren - 1);
            View eventView = lastRow.getChildAt(0);
            if (eventView instanceof EditText && eventView.isFocused()) {
                unsavedEventText = ((EditText) eventView).getText().toString();
                // Removing the listener keeps the coming removeViews call from turning the
                // half-typed text into a saved event through the focus-lost path.
                eventView.setOnFocusChangeListener(null);
            } else {
                if (noOfOldChildren > 1) {
                    lastRow = (ViewGroup) mContainer.getChildAt(noOfOldChildren - 2);
                    eventView = lastRow.getChildAt(0);
                    if (eventView instanceof EditText && eventView.isFocused()) {
                        eventView.setOnFocusChangeListener(null);
                        unsavedEventText = ((EditText) eventView).getText().toString();
                    }
                }
            }
        }

        int noOfChildren = data.getCount();
        mEventsList = new ArrayList<Event>(noOfChildren);
        data.moveToFirst();

        for (Event event : mCupboard.withCursor(data).iterate(Event.class)) {
            mEventsList.add(event);
            if (event.getSortOrder() > mMaxSortOrder) {
                mMaxSortOrder = event.getSortOrder();
            }

            addRowForEvent(null, event);
            if (event.getSortOrder() == mSelectedSortOrder) {
                // The row just added is the last child, since the old rows still sit in front of
                // it until the removeViews call below.
                mSelectedRow = (ViewGroup) mContainer.getChildAt(mContainer.getChildCount() - 1);
                changeViewState(mSelectedRow, true);
            }
        }
        // COMMAND_LIST_READY is posted once per change to a non-empty list, while
        // COMMAND_EMPTY_LIST is posted after every empty load.
        if (noOfChildren > 0) {
            if (!mListAvailable) {
                EventBus.getDefault().post(Constants.COMMAND_LIST_READY);
            }
            mListAvailable = true;
        } else {
            mListAvailable = false;
            EventBus.getDefault().post(Constants.COMMAND_EMPTY_LIST);

        }
        Log.v(EventCounterApp.TAG, "noOfOldChildren: ", noOfOldChildren);
        // After this call the loaded rows sit at indices 0 to noOfChildren-1.
        mContainer.removeViews(0, noOfOldChildren);

        addEmptyRow(null);

        if (unsavedEventText != null) {
            // restore the unsaved text value
            ViewGroup lastRow = (ViewGroup) mContainer.getChildAt(noOfChildren);

            EditText lastEventTextView = (EditText) lastRow.getChildAt(0);
            lastEventTextView.setText(unsavedEventText);
            lastEventTextView.requestFocus();
            lastEventTextView.setSelection(unsavedEventText.length());

            // Mirrors the typing flow by adding the spare row that would have followed non-empty
            // text.
            if (unsavedEventText.length() != 0) {
                addEmptyRow(null);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only logs; the rows hold their Event tags and are left in place.
        Log.v("dailyword", "GrowingEventsListFragment.onLoaderReset()");

    }

    /**
     * Handles taps on event rows and on their increase buttons; any other view id is ignored.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (viewId != R.id.container_single_row_item && viewId != R.id.btn_increase_event_count) {
            return;
        }

        int noOfChildren = mContainer.getChildCount();
        // With more than two rows, an EditText in the second-to-last row is a row being typed with
        // its spare row below it. It is converted and saved before the tap is handled, so the
        // typed event is stored before the selection or a count changes.
        if (noOfChildren > 2) {
            // save current new event
            View currentEvent = ((ViewGroup) mContainer.getChildAt(noOfChildren - 2)).getChildAt(0);
            ViewGroup parent = (ViewGroup) currentEvent.getParent();
            if (currentEvent instanceof EditText) {
                switchLayout(activity, parent, (EditText) currentEvent);
                saveNewRecords();
            }
        }

        // Row tap: posts a Bundle asking for the event's detail view, moves the highlight from the
        // old row to this one and flushes the queued new events.
        if (v.getId() == R.id.container_single_row_item) {
            Log.v(EventCounterApp.TAG, "mCurrentlyFocused: ", mCurrentlyFocused);
            Object tag = v.getTag();
            if (tag != null && tag instanceof Event) {
                Event event = (Event) tag;

                // prepare data for event bus
                Bundle data = new Bundle();
                data.putInt(Constants.KEY_EVENT, Constants.EVENT_SHOW_DETAIL);
                data.putInt(Constants.PARAM_SORT_ORDER, event.getSortOrder());
                data.putParcelable(Constants.PARAM_EVENT, event);
                EventBus.getDefault().post(data);
                if (mSelectedRow != null) {
                    changeViewState(mSelectedRow, false);
                }

                mSelectedRow = (ViewGroup) v;

                changeViewState(mSelectedRow, true);

                if (activity != null) {
                    saveNewRecords();
                }
            }

        }
        // Increase tap: the button's parent holds the counter as its first child, and that
        // parent's parent is the row that carries the Event tag.
        if (v.getId() == R.id.btn_increase_event_count) {
            Log.v(EventCounterApp.TAG, "mCurrentlyFocused: ", mCurrentlyFocused);
            ViewGroup parent = (ViewGroup) v.getParent();
            ViewGroup container = (ViewGroup) parent.getParent();

            Object tag = container.getTag();
            TextView eventCounterView = (TextView) parent.getChildAt(0);

            int counter = Integer.parseInt(eventCounterView.getText().toString());
            Event event;
            if (tag != null) {
                event = (Event) tag;
            } else {
                // the row is not an event yet, so turn it into a new event first
                TextView currentEvent = (TextView) container.getChildAt(0);
                CharSequence text = currentEvent.getText();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // switchLayout appends the new Event last to mNewEventsList, which is where it is
                // read back from on the next line.
                switchLayout(activity, container, currentEvent);
                event = mNewEventsList.get(mNewEventsList.size() - 1);
            }
            // The count is taken from the event rather than the displayed text and raised by one,
            // so 4 becomes 5, which is then shown and sent.
            counter = event.getEventCounter();
            ++counter;
            event.setEventCounter(counter);

            eventCounterView.setText(Integer.toString(counter));

            updateExistingEvent(activity, event);
        }

    }

    /**
     * Sends the changed counter to EventCounterService and drops the event from the new-events
     * queue, so a later saveNewRecords does not insert it again alongside the update. Widgets are
     * refreshed for the event's id when it has one. Otherwise all scrolling widgets are refreshed.
     */
    private void updateExistingEvent(Activity activity, Event event) {
        Intent intent = new Intent(activity, EventCounterService.class);
        intent.setAction(EventCounterService.ACTION_UPDATE_EVENT_COUNTER);
        intent.putExtra(Constants.KEY_EVENT, event);

        activity.startService(intent);

        mNewEventsList.remove(event);

        if (event.getId() != null) {
            WidgetUtils.INSTANCE.scheduleWidgetUpdates(activity, event.getId());
        } else {
            WidgetUtils.INSTANCE.updateAllScrollingWidgets(activity);
        }

    }

    /**
     * EventBus subscriber run on the main thread for posted Event objects. It copies the counter
     * and name into the selected row and is ignored when no row is selected.
     */
    public void onEventMainThread(Event event) {
        if (mSelectedRow == null) {
            return;
        }

        TextView eventCounter = (TextView) mSelectedRow.findViewById(R.id.txt_event_count);
        eventCounter.setText(Integer.toString(event.getEventCounter()));

        TextView eventName = (TextView) mSelectedRow.findViewById(R.id.txt_event_name);
        eventName.setText(event.getEventName());

        mSelectedRow.invalidate();
    }

    /**
     * Receives Integer posts on the main thread and ignores them.
     */
    public void onEventMainThread(Integer ignore) {

    }

    /**
     * On COMMAND_DELETED the selected row loses its highlight and the selection is cleared; other
     * commands are ignored.
     */
    public void onEventMainThread(String command) {
        if (Constants.COMMAND_DELETED.equals(command) && mSelectedRow != null) {
            changeViewState(mSelectedRow, false);
            mSelectedRow = null;
        }
    }

    /**
     * Draws the selection with the activated state, and only on API 11 or later in two-pane mode;
     * otherwise nothing changes, including mSelectedSortOrder. Deselecting resets the stored sort
     * order to -1. Selecting stores the tagged event's order, so the next load highlights the same
     * row again.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void changeViewState(View selectedView, boolean viewIsSelected) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mTwoPaneMode) {
                if (!viewIsSelected) {
                    mSelectedSortOrder = -1;
                    selectedView.setActivated(false);
                } else {
                    selectedView.setActivated(viewIsSelected);
                    Object tag = selectedView.getTag();
                    if (tag != null && tag instanceof Event) {
                        mSelectedSortOrder = ((Event) tag).getSortOrder();
                    }
                }

            }
        }
    }

    /**
     * Factory that stores the sort order to highlight and the pane mode as arguments; onCreate
     * reads them back and needs the bundle to be present.
     */
    static final GrowingEventsListFragment newInstance(int sortOrder, boolean twoPaneMode) {
        GrowingEventsListFragment growingEventsListFragment = new GrowingEventsListFragment();

        Bundle args = new Bundle();
        args.putInt(Constants.PARAM_SORT_ORDER, sortOrder);
        args.putBoolean(Constants.PARAM_TWO_PANE_MODE, twoPaneMode);
        growingEventsListFragment.setArguments(args);

        return growingEventsListFragment;
    }

}
