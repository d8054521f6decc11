/*
 * Shows a single event's report full-screen. The event and a starting timestamp come from the
 * launching intent, and a ReportFragment is added for them only on first creation. Afterwards the
 * activity keeps whatever timestamp is later posted on the event bus as a Pair.
 */
package de.prinevan.count_it.reports;

import android.os.Bundle;
import android.util.Pair;

import de.prinevan.count_it.BasePagingFragment;
import de.prinevan.count_it.Constants;
import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.EventCounterBaseActivity;
import de.prinevan.count_it.R;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.util.Log;

public class ReportActivity extends EventCounterBaseActivity {

	private Event mEvent;
	private long mTimestamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mEvent = getIntent().getParcelableExtra(Constants.PARAM_EVENT);
		// The timestamp falls back to 0 when the intent carries no timestamp extra.
		mTimestamp = getIntent().getLongExtra(Constants.PARAM_TIMESTAMP, 0);

		// After recreation the fragment manager restores the existing fragment, so adding another
		// here would stack a second report.
		if (savedInstanceState == null) {

			BasePagingFragment newFragment = ReportFragment.newInstance(mEvent, -1, mTimestamp, true);
			getSupportFragmentManager().beginTransaction().add(R.id.container_detail_fragment, newFragment).commit();
		}
	}

	/* *********** Event bus *************** */

	@SuppressWarnings("unused")
	public void onEvent(Pair<String, Long> tuple) {
		Log.v(EventCounterApp.TAG, "ReportActivity timestamp: ", tuple.second);
		// Only the Long part of the pair is used; the String key is ignored.
		mTimestamp = tuple.second;
	}
}
