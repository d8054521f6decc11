/*
 * Shows the detail fragment for one event instance, built from the id, event and counter timespan
 * carried by the launching intent, and finishes at once if no event was passed. The action bar is
 * replaced by a custom view with cancel and done buttons. Back and done are posted as string
 * commands on the default EventBus before the activity finishes, so the fragment can store the
 * instance; cancel finishes without posting anything.
 */
package de.prinevan.count_it;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.domain.Event;

public class ActivitiesDetailActivity extends EventCounterBaseActivity {
	private View doneView;

	@Override
	public void onBackPressed() {
		// Posted before super.onBackPressed so the fragment is still registered when the command
		// arrives.
		EventBus.getDefault().post(Constants.COMMAND_ON_BACK_PRESSED);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_detail);

		// Stays -1 when the intent has no id, which the fragment treats as a new instance.
		long id = getIntent().getLongExtra(Constants.PARAM_ID, -1);
		Event event = getIntent().getParcelableExtra(Constants.PARAM_EVENT);
		if (event == null) {
			finish();
			return;
		}
		int type = event.getCounterTimespan();

		// After a recreation the fragment manager restores the fragment itself, so adding it again
		// would create a second copy.
		if (savedInstanceState == null) {
			ActivitiesDetailFragment fragment = ActivitiesDetailFragment.newInstance(id, event, type);
			getSupportFragmentManager().beginTransaction().add(R.id.container_detail_fragment, fragment).commit();
		}

		// Cancel/ Done-Button in Header
		doneView = getLayoutInflater().inflate(R.layout.actionbar_done_custom_view, null);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final ActionBar ac = getSupportActionBar();

		ac.setDisplayHomeAsUpEnabled(false);
		// show only the custom view, hide home and title
		ac.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

		// Custom View
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		ac.setCustomView(doneView, params);

		// Cancel posts no command, so the fragment stores nothing.
		doneView.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});

		doneView.findViewById(R.id.txt_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posted before finish so the fragment can store the edited timestamp while still
				// registered.
				EventBus.getDefault().post(Constants.COMMAND_DONE_CLICKED);
				finish();
			}

		});
		return true;
	}

}
