/*
 * Lists the events named in a notification and shows the report of the event the user picks. On
 * two-pane layouts the report appears in a side pane; otherwise a ReportActivity is launched. The
 * list fragment talks to this activity through EventBus: clicks arrive as Bundles, the first
 * finished load arrives as a command string, and timestamp changes arrive as Pairs. The activity
 * is registered only between onResume and onPause. mTimestamp starts as the notification time and
 * is replaced by any posted timestamp, which is then passed on to each new report.
 */
package de.prinevan.count_it.reports;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.BasePagingFragment;
import de.prinevan.count_it.Constants;
import de.prinevan.count_it.EmptyFragment;
import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.EventCounterBaseActivity;
import de.prinevan.count_it.R;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.util.AndroidLogger;
import de.prinevan.count_it.util.AndroidNotificationBuilder;
import de.prinevan.count_it.util.AndroidPreferences;
import de.prinevan.count_it.util.IntentUtils;
import de.prinevan.count_it.util.Log;

public class ReportListActivity extends EventCounterBaseActivity {

	private boolean mTwoPane = false;
	private long mTimestamp;
	// Cleared once mTimestamp holds the target of a shown report rather than the notification time.
	private boolean mUsePreviousPeriod = true;
	/**
	 * Created on the main thread, so posted runnables run there in a later loop turn.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_list);
		mHandler = new Handler();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getResources().getBoolean(R.bool.twoPane)) {
			mTwoPane = true;
		}

		final Intent intent = getIntent();
		IntentUtils.debugIntent(intent, EventCounterApp.TAG);

		// A value of 0 means the activity was not opened from a notification, so nothing is
		// cancelled.
		mTimestamp = intent.getLongExtra(Constants.EXTRA_NOTIFICATION_TIMESTAMP, 0);
		final String ids = intent.getStringExtra(Constants.EXTRA_NOTIFICATION_REPORT_IDS);

		if (mTimestamp != 0) {
			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(Constants.NOTIFICATION_TAG, Constants.NOTIFICATION_NR);
			// Besides cancelling this notification by tag and number, the builder may also drop
			// the group notification.
			new AndroidNotificationBuilder(getApplicationContext(), new AndroidPreferences(getApplicationContext()),
					new AndroidLogger()).removeGroupNotificationIfNecessary();
		}

		Log.v(EventCounterApp.TAG, "ids: ", ids);

		// Fragments are created only on first start; after recreation the restored ones stay in
		// their containers.
		if (savedInstanceState == null) {

			createAndAddListFragment(ids);

			if (mTwoPane) {

				// The detail pane starts as a placeholder with listAvailable false;
				// notifyEmptyView flips it once the list has loaded.
				final EmptyFragment newFragment = EmptyFragment.newInstance(true, false);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.container_detail_fragment, newFragment, "eventDetails")
						.commit();
			}
		}
	}

	private void createAndAddListFragment(final String ids) {
		final ReportListFragment listFragment = ReportListFragment.newInstance(ids);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container_event_list_fragment, listFragment, "eventList")
				.commit();
	}

	private void createReportFragment(final Event event) {

		// mUsePreviousPeriod is still true here unless a timestamp has been posted since creation.
		final BasePagingFragment newFragment = ReportFragment.newInstance(event, -1, mTimestamp, mUsePreviousPeriod);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container_detail_fragment, newFragment, "eventDetails")
				.commit();
	}

	private void startReportActivity(final boolean finish, final Event event) {
		final Intent intent = new Intent(this, ReportActivity.class);
		intent.putExtra(Constants.PARAM_EVENT, event);
		// The detail activity receives the current timestamp so it opens at the same point in
		// time.
		intent.putExtra(Constants.PARAM_TIMESTAMP, mTimestamp);
		IntentUtils.debugIntent(intent, EventCounterApp.TAG);
		startActivity(intent);

		// The only shown caller passes false, so this list stays underneath the detail activity.
		if (finish) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration is limited to the resumed state, so bus events posted while the activity is
		// paused are not received.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(final Bundle bundle) {
		// Only EVENT_SHOW_DETAIL, posted by a list item click, is handled; others are ignored.
		final int keyEvent = bundle.getInt(Constants.KEY_EVENT, -1);

		switch (keyEvent) {
			case Constants.EVENT_SHOW_DETAIL:
				final Event event = bundle.getParcelable(Constants.PARAM_EVENT);
				// The same event object goes either into the side pane or into a new activity,
				// depending on the layout.
				if (mTwoPane) {
					createReportFragment(event);
				} else {
					startReportActivity(false, event);
				}
				break;

			default:
				break;
		}
	}

	public void onEventMainThread(final String cmd) {

		if (Constants.COMMAND_LIST_READY.equals(cmd)) {
			// The command is posted by the list fragment after its first load, so the placeholder
			// learns the list is ready.
			notifyEmptyView(true);
		}
	}

	/* *********** Event bus *************** */

	@SuppressWarnings("unused")
	public void onEvent(final Pair<String, Long> tuple) {
		Log.v(EventCounterApp.TAG, "ReportListActivity timestamp: ", tuple.second);
		mTimestamp = tuple.second;
		// From now on reports start at the posted timestamp rather than at the period before the
		// notification time.
		mUsePreviousPeriod = false;
	}

	private void notifyEmptyView(final boolean listAvailable) {
		// In single-pane layouts there is no detail container to update.
		if (!mTwoPane)
			return;

		// first try to just reuse an existing fragment

		final FragmentManager fragmentManager = getSupportFragmentManager();

		final Fragment fragment = fragmentManager.findFragmentByTag("eventDetails");

		// When the detail pane already holds a placeholder, only its flag is changed. In any other
		// case, including while a report is shown, the pane is replaced by a new placeholder.
		if (fragment != null && fragment instanceof EmptyFragment) {

			((EmptyFragment) fragment).setListAvailable(listAvailable);

		} else {

			// otherwise post a runnable to replace the detail fragment

			mHandler.post(new Runnable() {
				// The replacement runs on a later main-loop turn rather than inside the event
				// callback, using the fragment manager captured above.
				@Override
				public void run() {
					final EmptyFragment newFragment = EmptyFragment.newInstance(true, listAvailable);

					fragmentManager.beginTransaction()
							.replace(R.id.container_detail_fragment, newFragment,
									"eventDetails").commit();
				}
			});
		}
	}
}
