/*
 * Edits one counted event's name, counter limit, limit type and limit timespan, and shows how many
 * of its instances fall into the current period. The event is loaded by its sort order through a
 * CursorLoader. Once it arrives, a second loader fetches its instances between the period bounds
 * from a report helper, and their net sum is shown and posted on the EventBus. Edits flow back
 * through getEventFromForm, which puts the text fields and spinner positions onto a copy of
 * mEvent, and through saveEvent, which writes that copy in a background content-provider batch and
 * refreshes widgets. Focus loss, spinner changes, onPause and paging away via onPauseFragment each
 * trigger that write or a post, and undo restores the first event loaded.
 */
package de.prinevan.count_it;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.data.provider.EventCounterProvider;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.reports.AbstractReportHelper;
import de.prinevan.count_it.reports.ReportHelper;
import de.prinevan.count_it.util.Log;
import de.prinevan.count_it.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Locale;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

public class EventDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener, EventDetailPagerOnPageChangeListener.FragmentLifecycle, View.OnFocusChangeListener {

	private static final String KEY_SELECTED_ITEMS = "keySelectedItems";
	/**
	 * Bundle keys under which onSaveInstanceState stores the two spinner positions, which
	 * onCreateView reads back.
	 */
	private static final String KEY_SELECTED_TIMESPAN = "keyTimespan";
	private static final String KEY_SELECTED_LIMITTYPE = "keyType";
	/**
	 * Loader ids: LOADER_EVENT fetches the event row and LOADER_INSTANCES fetches its instances in
	 * the current period; onCreateLoader and onLoadFinished branch on them.
	 */
	private static final int LOADER_EVENT = 20;
	private static final int LOADER_INSTANCES = 40;

	private Spinner mSpinnerLimitTimespans, mSpinnerLimitTypes;
	private Event mEvent;
	/**
	 * -1 means no sort order was passed in the arguments; onCreateLoader then creates neither
	 * loader.
	 */
	private int mSortOrder = -1;
	private TextView mTxtEventName, mTxtEventCounter, mTxtCounterLimit;

	private Cupboard mCupboard;
	/**
	 * Snapshot of the first event loaded into this fragment, set only once so that later reloads
	 * do not overwrite what undo restores.
	 */
	private Event mOldEvent = null;
	/**
	 * sum of the counted instances loaded for the current period
	 */
	private int mLoadedSum = 0;
	/**
	 * Text a field held when it gained focus; on focus loss it is compared with the current text
	 * so that unchanged fields are not saved.
	 */
	private CharSequence mOldTextValue = null;
	/**
	 * Last spinner positions seen; onItemSelected ignores callbacks that report the same position,
	 * which filters out those caused by setSelection in onCreateView and populateFormWithEvent.
	 */
	private int mSelectedSpinnerLimitTimespan, mSelectedSpinnerLimitType;
	private ReportHelper mReportHelper;
	/**
	 * Activity kept from onAttach until onDetach, used by getParentActivity when getActivity()
	 * returns null.
	 */
	private Activity mParentActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sort order locates the event row in the loader; the parcelled event serves as mEvent
		// until that row arrives.
		mSortOrder = getArguments().getInt(Constants.PARAM_SORT_ORDER, -1);
		mEvent = getArguments().getParcelable(Constants.PARAM_EVENT);

		mCupboard = new Cupboard(new DefaultConverterFactory(true));// can
																	// deal with
																	// null
		mCupboard.register(Event.class);
		// Both entity classes must be registered before withCursor, withEntity or delete are used
		// with them.
		mCupboard.register(Instance.class);
		
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// Only the event loader starts here, because the instances loader needs the loaded event;
		// onLoadFinished starts it.
		getLoaderManager().initLoader(LOADER_EVENT, null, this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SELECTED_LIMITTYPE, mSelectedSpinnerLimitType);
		outState.putInt(KEY_SELECTED_TIMESPAN, mSelectedSpinnerLimitTimespan);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The positions are restored before the setSelection calls below, so the first selection
		// callbacks match the stored values and are ignored.
		if(savedInstanceState != null) {
			mSelectedSpinnerLimitTimespan = savedInstanceState.getInt(KEY_SELECTED_TIMESPAN, 0);
			mSelectedSpinnerLimitType = savedInstanceState.getInt(KEY_SELECTED_LIMITTYPE, 0);
		}
		View v = inflater.inflate(R.layout.fragment_event_detail, container, false);

		mTxtEventName = (TextView) v.findViewById(R.id.txt_event_name);
		mTxtEventName.setOnFocusChangeListener(this);
		mTxtEventName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done drops focus, which runs onFocusChange and through it the save path, and
				// then hides the keyboard.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mTxtEventName.clearFocus();
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							mTxtEventName.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		mTxtEventCounter = (TextView) v.findViewById(R.id.txt_event_count);

		mTxtCounterLimit = (TextView) v.findViewById(R.id.txt_counter_limit);
		mTxtCounterLimit.setOnFocusChangeListener(this);
		mTxtCounterLimit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Same Done handling as for the name field.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mTxtCounterLimit.clearFocus();
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							mTxtCounterLimit.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		ArrayAdapter<CharSequence> timespanAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.array_limit_timespans,
				android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		timespanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerLimitTimespans = (Spinner) v.findViewById(R.id.spinner_event_limit_timespan_type);
		mSpinnerLimitTimespans.setAdapter(timespanAdapter);
		mSpinnerLimitTimespans.setOnItemSelectedListener(this);
		mSpinnerLimitTimespans.setSelection(mSelectedSpinnerLimitTimespan);

		// create the "select limit type" spinner
		ArrayAdapter<CharSequence> limitTypeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.array_limit_types,
				android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		limitTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerLimitTypes = (Spinner) v.findViewById(R.id.spinner_event_limit_type);
		mSpinnerLimitTypes.setAdapter(limitTypeAdapter);
		mSpinnerLimitTypes.setOnItemSelectedListener(this);
		mSpinnerLimitTypes.setSelection(mSelectedSpinnerLimitType);

		return v;
	}

	@Override
	public void onDetach() {
		Log.v(EventCounterApp.TAG, "activity detach: ", getActivity());
		super.onDetach();
		mParentActivity = null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.v(EventCounterApp.TAG, "activity attach: ", getActivity());
		super.onAttach(activity);
		mParentActivity = activity;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int pId, Bundle pArgs) {
		// Without a sort order no event row can be matched, so no loader is created.
		if (mSortOrder == -1) {
			return null;
		}
		if(pId == LOADER_EVENT) {
			// load the event by its sort order
			String selection = EventCounterContent.Events.Columns.SORT_ORDER.getName() + " = ?";
			String[] selectionArgs = new String[] { Integer.toString(mSortOrder) };
	
			return new CursorLoader(getActivity(), EventCounterContent.Events.CONTENT_URI, EventCounterContent.Events.PROJECTION, selection, selectionArgs, null);
		} else {
			// get report helper
			
			if (getActivity() != null && mEvent != null) {
				Configuration config = getActivity().getResources().getConfiguration();
				Locale locale = config.locale;
				mReportHelper = AbstractReportHelper.createReportHelper(mEvent, 0, locale,
						getActivity().getResources().getString(R.string.report_week_of_year_header));
			}
			else {
				// no need to create the reporthelper
				return null;
			}
			
			// load the instances of this event within the current period
			String selection = EventCounterContent.Instances.Columns.EVENT_ID.getName() + " = ? AND "
					+ EventCounterContent.Instances.Columns.INSTANCE_TSTP + " >= ? AND " + EventCounterContent.Instances.Columns.INSTANCE_TSTP + " < ?";
			// The selection uses >= start and < end, so an instance stamped exactly at the end
			// timestamp is not counted.
			long timeSpanStart = mReportHelper.getStartOfPeriod().getMillis();
			long timeSpanEnd = mReportHelper.getEndOfPeriod().getMillis();

			String[] selectionArgs = new String[] { Long.toString(mEvent.getId()), Long.toString(timeSpanStart),
					Long.toString(timeSpanEnd) };
			return new CursorLoader(getActivity(), EventCounterContent.Instances.CONTENT_URI, EventCounterContent.Instances.PROJECTION, selection, selectionArgs, "instance_tstp ASC");

		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> pLoader, Cursor pData) {
		// Results that arrive after the fragment has left its activity are dropped.
		Activity context = getActivity();
		if(context == null) {
			return;
		}
		
		if(pLoader.getId() == LOADER_EVENT) {
			// An empty result leaves mEvent and the form unchanged.
			if(pData.getCount() > 0) {
				pData.moveToFirst();
			
				// The row is mapped to mEvent, whose id the instances query needs; initLoader
				// below reuses a running instances loader, so later reloads of the event do not
				// restart it.
				mEvent = mCupboard.withCursor(pData).get(Event.class);
				if(mOldEvent == null) {
					mOldEvent = new Event(mEvent);
				}
				
				// start loader for listing instances
				getLoaderManager().initLoader(LOADER_INSTANCES, null, this);
				
				Log.v(EventCounterApp.TAG, "getEventCounter(): ", mEvent.getEventCounter());
				populateFormWithEvent(mEvent);
			}
		} else {
			// Net count read from column index 2 of the instances projection: rows Addition,
			// Addition and one of another type give 2 - 1 = 1, while two rows of other types give
			// -2, which is clamped to 0.
			int sum = 0;
			if (pData.moveToFirst()) {
				do {
					// additions count up, all other instances count down
					if ("Addition".equals(pData.getString(2))) {
						sum++;
					}
					else {
						sum--;
					}
				} while (pData.moveToNext());
				if(sum < 0) {
					sum = 0;
				}
				mLoadedSum = sum;
			
				mTxtEventCounter.setText(Integer.toString(mLoadedSum));
				// The posted event carries the form's current values, so subscribers such as the
				// pager adapter see the user's edits.
				EventBus.getDefault().post(getEventFromForm(context));
				
				Log.v(EventCounterApp.TAG, "mLoadedSum: ", mLoadedSum);
			} else {
				Log.v(EventCounterApp.TAG, "SELECT COUNT(*) produced no result!");
				mLoadedSum = 0;
				mTxtEventCounter.setText(Integer.toString(0));
			}
		}
	}

	/**
	 * Fills the form from an event without changing mEvent.
	 */
	private void populateFormWithEvent(Event pEvent) {
		mTxtEventName.setText(pEvent.getEventName());
		mTxtCounterLimit.setText(Integer.toString(pEvent.getCounterLimit()));
		// set spinner states - notice: calling the set-selection methods will
		// initiate a EventBus-send event
		mSelectedSpinnerLimitTimespan = pEvent.getCounterTimespan();
		mSpinnerLimitTimespans.setSelection(mSelectedSpinnerLimitTimespan);
		mSelectedSpinnerLimitType = pEvent.getCounterType();
		mSpinnerLimitTypes.setSelection(mSelectedSpinnerLimitType);
	}

	/**
	 * The event and sort order travel as arguments, so they survive recreation of the fragment;
	 * onCreate reads them back.
	 */
	public static EventDetailFragment newInstance(Event pEvent, int pSortOrder) {
		Bundle args = new Bundle();
		args.putInt(Constants.PARAM_SORT_ORDER, pSortOrder);
		args.putParcelable(Constants.PARAM_EVENT, pEvent);
		EventDetailFragment fragment = new EventDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(EventCounterApp.TAG, "DetailFragment.onPause()");
		// The form is written on every pause, whether or not anything changed.
		Event eventFromForm = getEventFromForm(getParentActivity());

		saveEvent(eventFromForm);
	}
	
	/**
	 * Prefers the live activity and falls back to the one stored in onAttach.
	 */
	private Activity getParentActivity() {
		Activity context = getActivity();
		if(context != null) {
			return context;
		}
		else {
			return mParentActivity;
		}
	}

	/**
	 * Runs the update on an AsyncTask and returns at once if the event or the activity is null. A
	 * provider failure is only logged, and widgets are refreshed either way.
	 */
	private void saveEvent(Event pEvent) {
		final Activity context = getParentActivity();
		if(pEvent == null || context == null) {
			return;
		}
		// and update database, return result as event
		AsyncTask<Event, Void, Void> task = new AsyncTask<Event, Void, Void>() {
			@Override
			public Void doInBackground(Event... pParams) {
				final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
				Event event = pParams[0];
				// An empty name is replaced with mEvent's name as it is when the task runs.
				if(TextUtils.isEmpty(event.getEventName())) {
					event.setEventName(mEvent.getEventName());
					Crouton.showText(context, R.string.crouton_reverted_name, 
							Style.INFO);
				}

				// build selection expression
				String selection;
				String[] selectionArgs;
				// An event without an id is matched by its sort order instead.
				if(event.getId() != null) {
					selection = EventCounterContent.Events.Columns._ID.getName() + " = ?";
					selectionArgs = new String[] { Long.toString(event.getId()) };
				} else {
					selection = EventCounterContent.Events.Columns.SORT_ORDER.getName() + " = ?";
					selectionArgs = new String[] { Long.toString(event.getSortOrder())};
				}
				ContentValues values = mCupboard
						.withEntity(Event.class)
						.toContentValues(event);

				
				final ContentProviderOperation update = ContentProviderOperation.newUpdate(EventCounterContent.Events.CONTENT_URI)
						.withSelection(selection, selectionArgs)
						.withValues(values)
						.build();
				
				batch.add(update);

				try {
					context.getContentResolver().applyBatch(
							EventCounterProvider.AUTHORITY, batch);
				} catch (RemoteException re) {
					Log.e(EventCounterApp.TAG, "RemoteException while trying to update event: " + event.getId(), re);
				} catch (OperationApplicationException oae) {
					Log.e(EventCounterApp.TAG, "OperationApplicationException while trying to update event: " + event.getId(), oae);
				}
				// With a known id only that event's widgets are scheduled; otherwise all scrolling
				// widgets are updated.
				if(event.getId() != null) {
					WidgetUtils.INSTANCE.scheduleWidgetUpdates(context, event.getId());
				}
				else {
					WidgetUtils.INSTANCE.updateAllScrollingWidgets(context);
				}
				return null;
			}
		};
		task.execute(pEvent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_event_detail, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Unknown items return false, so other handlers can still process them.
			case R.id.menu_undo:
				menuClickUndo();
			    return true;
			case R.id.menu_delete:
				menuClickDelete();
			    return true;
			default:
				return false;
		}
	}
	
	/**
	 * Writes back and shows the first-loaded snapshot; mEvent itself keeps its current value.
	 */
	private void menuClickUndo() {
		if(mOldEvent != null) {
			saveEvent(mOldEvent);
			populateFormWithEvent(mOldEvent);
		}
	}
	
	/**
	 * COMMAND_DELETED is posted before the background delete is started; nothing happens without
	 * an attached activity.
	 */
	private void menuClickDelete() {
		Activity context = getActivity();
		if (context != null) {
			EventBus.getDefault().post(Constants.COMMAND_DELETED);

			AsyncTask<Event, Void, Void> task = new AsyncTask<Event, Void, Void>() {
				
				@Override
				protected Void doInBackground(Event... params) {
					if (params != null && params.length > 0) {
						Log.v(EventCounterApp.TAG, "deleting event: ", params[0].getEventName());
						// With an id, Cupboard deletes by that id; without one, rows with the
						// event's sort order are deleted.
						if(params[0].getId() != null) {
							mCupboard.withContext(context).delete(EventCounterContent.Events.CONTENT_URI, 
									params[0]);
							WidgetUtils.INSTANCE.scheduleWidgetUpdates(context, params[0].getId());
						}
						else {
							context.getContentResolver().delete(EventCounterContent.Events.CONTENT_URI, 
									EventCounterContent.Events.Columns.SORT_ORDER + " = ? ", 
									new String[] { Integer.toString(params[0].getSortOrder()) });
							WidgetUtils.INSTANCE.updateAllScrollingWidgets(context);
						}
						
					} else {
						Log.e(EventCounterApp.TAG, "no event to delete... - " + mSortOrder);
					}
					return null;
				}
			};
			task.execute(mEvent);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> pLoader) {}

	/**
	 * A timespan change reloads the instances for the new period, while a limit type change only
	 * notifies listeners and sets the pager preference.
	 */
	@Override
	public void onItemSelected(AdapterView<?> pParent, View pView, int pPos, long pId) {
		// the timespan spinner set state needs to be treated differently
		Event eventFromForm;
		switch (pParent.getId()) {
			case R.id.spinner_event_limit_timespan_type:
				// ignore selections that haven't changed the item
				if (pPos != mSelectedSpinnerLimitTimespan) {
					mSelectedSpinnerLimitTimespan = pPos;
					// mEvent is replaced before restartLoader because onCreateLoader builds the
					// report helper from mEvent; if no form event could be built, mEvent becomes
					// null and the instances query is not made.
					eventFromForm = getEventFromForm(getParentActivity());
					changePagerDefaultToReport(getParentActivity());
					mEvent = eventFromForm;
					getLoaderManager().restartLoader(LOADER_INSTANCES, null, this);
					if(eventFromForm != null) {
						WidgetUtils.INSTANCE.scheduleWidgetUpdates(getParentActivity(), eventFromForm.getId());
						EventBus.getDefault().post(eventFromForm);
					}

					
				}
				break;
			case R.id.spinner_event_limit_type:
				// ignore selections that haven't changed the item
				if (pPos != mSelectedSpinnerLimitType) {
					mSelectedSpinnerLimitType = pPos;
					notifyListenersOfChangedEvent();

				}
				break;
			default:
				// Only the two spinners register this listener; any other view id throws.
				throw new IllegalStateException("Illegal view id: " + pParent.getId());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}

	/**
	 * Copies mEvent's non-editable fields and takes name, limit and spinner positions from the
	 * form; it returns null without an activity or an event. Invalid input falls back to mEvent's
	 * value and shows an info crouton.
	 */
	private Event getEventFromForm(Activity pContext) {
		if(pContext == null || mEvent == null) {
			return null;
		}
		Event eventFromForm = new Event();
		eventFromForm.setEventCounter(mEvent.getEventCounter());
		eventFromForm.setCreated(mEvent.getCreated());
		eventFromForm.setSortOrder(mEvent.getSortOrder());
		eventFromForm.setId(mEvent.getId());
		eventFromForm.setCounterMultiplier(mEvent.getCounterMultiplier());
		eventFromForm.setEventDescription(mEvent.getEventDescription());
		CharSequence eventName = mTxtEventName.getText();
		if (TextUtils.isEmpty(eventName)) {
			eventFromForm.setEventName(mEvent.getEventName());
			Crouton.showText(pContext, R.string.crouton_reverted_name, 
					Style.INFO);
		}
		else {
			eventFromForm.setEventName(eventName.toString());
		}

		CharSequence limitAmount = mTxtCounterLimit.getText();
		// Empty text and text with non-digits, such as "-3" or "2.5", keep the old limit.
		if (TextUtils.isEmpty(limitAmount) || !TextUtils.isDigitsOnly(limitAmount)) {
			eventFromForm.setCounterLimit(mEvent.getCounterLimit());
			Crouton.showText(pContext, R.string.crouton_reverted_limit, 
					Style.INFO);
		} else {
			// Digits alone can still exceed int range, for example "99999999999", which parseInt
			// rejects; the catch then keeps the old limit.
			try {
				eventFromForm.setCounterLimit(Integer.parseInt(limitAmount.toString()));
			} catch (NumberFormatException nfe) {
				Log.e(EventCounterApp.TAG, "invalid number for event counter limit given: " + limitAmount);
				eventFromForm.setCounterLimit(mEvent.getCounterLimit());
				Crouton.showText(pContext, R.string.crouton_reverted_limit, 
						Style.INFO);
			}
		}
		// Spinner positions are stored directly as the type and timespan values, so the order of
		// the resource arrays defines their meaning.
		eventFromForm.setCounterType(mSpinnerLimitTypes.getSelectedItemPosition());
		eventFromForm.setCounterTimespan(mSpinnerLimitTimespans.getSelectedItemPosition());
		return eventFromForm;
	}

	/* TextField callbacks */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Log.v(EventCounterApp.TAG, "focusChange on view: ", v, hasFocus);
		if (!hasFocus) {
			onTextFieldFocusLoss(v);
		}
		else {
			// save the old value, to be able to distinct a changed value from clicks that do not change the field
			mOldTextValue = ((TextView) v).getText().toString();
		}
	}

	/**
	 * Acts only when the text is non-empty, the fragment is not being removed and the text differs
	 * from the value at focus gain; for example "5" left as "5" does nothing, while "5" changed to
	 * "7" saves and posts.
	 */
	private void onTextFieldFocusLoss(View v) {
		CharSequence textValue = ((TextView) v).getText(); 
		if (!TextUtils.isEmpty(textValue) && !isRemoving() && !textValue.toString().equals(mOldTextValue)) {
			// only if text has really changed, update counter and post an update
			if(v.getId() == R.id.txt_event_name || v.getId() == R.id.txt_counter_limit) {
				// if the name or the limit has changed, update it in db
				saveEvent(getEventFromForm(getParentActivity()));
			}
			notifyListenersOfChangedEvent();
		}
	}

	/**
	 * Needs both mEvent and an attached activity; otherwise nothing is posted and the preference
	 * stays as it is.
	 */
	private void notifyListenersOfChangedEvent() {
		// eventBus notification
		
		if(mEvent != null) {
			Activity context = getActivity();
			if (context != null) {
				EventBus.getDefault().post(getEventFromForm(context));
				changePagerDefaultToReport(context);
			}
		}
		
	}
	
	/**
	 * Stores true under KEY_PAGER_DEFAULT_IS_REPORT; from Gingerbread on, apply writes in the
	 * background, and older versions use the synchronous commit.
	 */
	private void changePagerDefaultToReport(Context pContext) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(pContext).edit();
		editor.putBoolean(Constants.KEY_PAGER_DEFAULT_IS_REPORT, true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		}
		else {
			editor.commit();
		}
		
	}

	@Override
	public void onPauseFragment() {
		if (mTxtCounterLimit != null && mTxtCounterLimit.hasFocus()) {
			onTextFieldFocusLoss(mTxtCounterLimit);
		}
		else if (mTxtEventName != null && mTxtEventName.hasFocus()) {
			onTextFieldFocusLoss(mTxtEventName);
		}
	}
}
