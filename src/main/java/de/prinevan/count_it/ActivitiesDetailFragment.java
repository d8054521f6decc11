package de.prinevan.count_it;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.util.Log;

import org.joda.time.DateTime;

/**
 * A fragment showing and editing the date (and for time based events the time) of a single event instance.
 */
public class ActivitiesDetailFragment extends Fragment
		implements View.OnClickListener, LoaderManager
		.LoaderCallbacks<Cursor>, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	/**
	 * Loader id, only needs to be unique within this fragment's LoaderManager.
	 */
	private static final int LOADER_INSTANCE = 29;
	private static final String DATEPICKER_TAG = "tagDatePicker";
	private static final String TIMEPICKER_TAG = "tagTimePicker";

	private long instanceId;
	private Event event;
	private TextView txtDate;
	private TextView txtTime;
	private DateTime timeStamp;
	private int type;


	public static ActivitiesDetailFragment newInstance(long instanceId, Event event, int type) {
		ActivitiesDetailFragment fragment = new ActivitiesDetailFragment();

		Bundle bundle = new Bundle();
		bundle.putLong(Constants.PARAM_ID, instanceId);
		bundle.putParcelable(Constants.PARAM_EVENT, event);
		bundle.putInt(Constants.PARAM_EVENT_TIMESTAMP_TYPE, type);

		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation
	 * changes).
	 */
	public ActivitiesDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// we need the original id for updating the right instance, if the user didn't changed anything
		// we can't use the event id from the event because the id is from the event type (from the original model)
		instanceId = getArguments().getLong(Constants.PARAM_ID, -1);
		event = getArguments().getParcelable(Constants.PARAM_EVENT);
		// 0 marks a time based event and enables the time field; any other value shows the date
		// only.
		type = getArguments().getInt(Constants.PARAM_EVENT_TIMESTAMP_TYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_activity_detail, container, false);

		((TextView) rootView.findViewById(R.id.txt_event_name)).setText(event.getEventName());

		txtDate = (TextView) rootView.findViewById(R.id.txt_activity_date);
		txtDate.setOnClickListener(this);

		// currently we only support instance times on time based events (type 0)
		if (type == 0) {
			txtTime = (TextView) rootView.findViewById(R.id.txt_activity_time);

			View label = rootView.findViewById(R.id.txt_label_time);
			label.setVisibility(View.VISIBLE);
			txtTime.setVisibility(View.VISIBLE);
			txtTime.setOnClickListener(this);
		}
		// Starts at now, or at the edited value saved before a recreation. onLoadFinished replaces
		// it only when a stored instance row is found.
		timeStamp = savedInstanceState == null ? new DateTime() : new DateTime(savedInstanceState.getLong(Constants.PARAM_TIMESTAMP));
		setDateAndTime(timeStamp.getMillis());

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a recreation the saved timestamp holds the user's edit, so the stored row is not
		// loaded over it.
		if (savedInstanceState == null) {
			getLoaderManager().initLoader(LOADER_INSTANCE, null, this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(Constants.PARAM_TIMESTAMP, timeStamp.getMillis());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so commands posted while paused are not received.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	// --------------------------------------
	// Events
	// --------------------------------------
	private void storeActivitiesDetails(boolean donePressed) {
		// FIXME: check that all necessary data is really set?
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// An existing instance is updated on both back and Done. A new one (id -1) is created only
		// on Done, so back discards it.
		if (instanceId != -1) {
			Intent service = new Intent(activity, EventCounterService.class);
			service.setAction(EventCounterService.ACTION_UPDATE_ACTIVITY_INSTANCE);
			service.putExtra(Constants.PARAM_TIMESTAMP, timeStamp.getMillis());
			service.putExtra(Constants.PARAM_ID, instanceId);
			service.putExtra(Constants.PARAM_EVENT, event);
			activity.startService(service);
		} else if (donePressed) {
			Intent service = new Intent(activity, EventCounterService.class);
			service.setAction(EventCounterService.ACTION_CREATE_ACTIVITY_INSTANCE);
			service.putExtra(Constants.PARAM_TIMESTAMP, timeStamp.getMillis());
			service.putExtra(Constants.PARAM_EVENT, event);
			activity.startService(service);
		}
	}

	// --------------------------------------
	// EventBus-Events
	// --------------------------------------
	@SuppressWarnings("UnusedDeclaration")
	public void onEventMainThread(String cmd) {
		if (Constants.COMMAND_ON_BACK_PRESSED.equals(cmd)) {
			storeActivitiesDetails(false);
		} else if (Constants.COMMAND_DONE_CLICKED.equals(cmd)) {
			storeActivitiesDetails(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_activity_date) {
			// Upper bound for the picker's year range. The lower bound is fixed at 2013.
			int maxYear = new DateTime().getYear();
			if (maxYear < 2014) {
				// the year range of the picker always reaches at least to 2014
				maxYear = 2014;
			}
			// The picker counts months from 0 and Joda from 1, so March is passed as 2.
			DatePickerDialog dialog = DatePickerDialog.newInstance(this, timeStamp.getYear(), timeStamp.getMonthOfYear() - 1, timeStamp.getDayOfMonth(), false);
			dialog.setYearRange(2013, maxYear);
			dialog.setCloseOnSingleTapDay(true);
			//noinspection SpellCheckingInspection
			dialog.show(getFragmentManager(), DATEPICKER_TAG);
		} else if (v.getId() == R.id.txt_activity_time) {
			TimePickerDialog dialog = TimePickerDialog.newInstance(this, timeStamp.getHourOfDay(), timeStamp.getMinuteOfHour(), true, false);
			dialog.setCloseOnSingleTapMinute(true);
			//noinspection SpellCheckingInspection
			dialog.show(getFragmentManager(), TIMEPICKER_TAG);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Activity activity = getActivity();
		if (activity == null) {
			return null;
		}
		CursorLoader loader = new CursorLoader(activity, EventCounterContent.Instances.CONTENT_URI,
				EventCounterContent.Instances.PROJECTION,
				EventCounterContent.Instances.Columns._ID.getName() + " = ?",
				new String[]{Long.toString(instanceId)},
				null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v(EventCounterApp.TAG, "loader finished: ", loader.getId(), cursor.getCount());
		// With an empty cursor the timestamp and the displayed values are left unchanged.
		if (cursor.moveToFirst()) {
			// column 3 of the projection holds the timestamp
			long timestamp = cursor.getLong(3);
		    timeStamp = new DateTime(timestamp);
			Log.v(EventCounterApp.TAG, new DateTime(timestamp));
			setDateAndTime(timestamp);
		}
	}

	private void setDateAndTime(long timestamp) {
		final FragmentActivity activity = getActivity();
		// Without an attached activity there is no context for formatting, so the display is not
		// touched.
		if (activity == null) {
			return;
		}
		String datetime = DateUtils.formatDateTime(activity, timestamp, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
		txtDate.setText(datetime);

		// FIXME: currently we don't have times in date based events, the model should match visually
		if (type == 0) {
			String time = DateUtils.formatDateTime(activity, timestamp, DateUtils.FORMAT_SHOW_TIME);
			txtTime.setText(time);
		}
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
		// Month must be set before day. Joda clamps the day when changing month, so Jan 31 becomes
		// Feb 28 and then takes the picked day. Setting day 31 on a February date first would
		// throw.
		timeStamp = timeStamp.withYear(year)
				.withMonthOfYear(monthOfYear + 1)  // Month start with 1 match MonthOfYear with start 1
		        .withDayOfMonth(dayOfMonth);
		setDateAndTime(timeStamp.getMillis());
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		// Seconds and milliseconds are carried over from the previous timestamp.
		timeStamp = timeStamp.withHourOfDay(hourOfDay)
		             .withMinuteOfHour(minute);
		setDateAndTime(timeStamp.getMillis());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// we don't need to do anything, we change the data in onLoadFinished and don't keep any reference to the cursor
	}
}
