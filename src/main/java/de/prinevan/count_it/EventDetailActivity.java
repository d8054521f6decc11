/*
 * Shows one event's details as tabs in a ViewPager. When the boolean resource twoPane is true, it
 * instead forwards its sort order, tab index, event and timestamp to EventListActivity and
 * finishes. On first creation these values come from the launching intent, and later from the
 * saved bundle, which onSaveInstanceState fills with the same keys. While resumed it is registered
 * on the default EventBus. There a deleted command closes the screen, a Bundle opens
 * ActivitiesDetailActivity and a picked date-time pair replaces the reference timestamp. onResume
 * and onPause also pass through to the pager adapter.
 */
package de.prinevan.count_it;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.MenuItem;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.util.IntentUtils;
import de.prinevan.count_it.util.Log;

/**
 * Show the event details in a view pager (on smaller devices) or start the
 * EventListActivity on larger devices. Intent needs to provide:
 * <ul>
 * <li>"p_SO"</li> the sort order to show
 * <li>"p_PTI"</li> the page of the view pager to show
 * <li>"p_Event"</li> event to show
 * <li>"p_tstp"</li> reference timestamp
 * </ul>
 */
public class EventDetailActivity extends EventCounterBaseActivity {
    
    /** The activity detail pager. */
    private ViewPager mPager;
    
    /** The event to show. */
    private Event mEvent = null;
    
    /** The sort order of the event. */
    private int mSortOrder = -1;
    
    /** Flag to identifiy tablet layout. */
    private boolean mTwoPane = false;
    
    /** The current reference timestamp of the event. */
    private volatile long mTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_detail_pager);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The layout variant decides the mode through a boolean resource, not a screen-size check
        // in code.
        if (getResources().getBoolean(R.bool.twoPane)) {
            mTwoPane = true;
        }
        IntentUtils.debugIntent(getIntent(), EventCounterApp.TAG);
        if (mTwoPane) {
            // if we find two_pane, start the EventListActivity tablet version
            Intent goBackToListIntent = new Intent(this, EventListActivity.class);
            Log.v(EventCounterApp.TAG, "getIntent(): ");
            IntentUtils.debugIntent(getIntent(), EventCounterApp.TAG);
            IntentUtils.debugBundle(savedInstanceState, EventCounterApp.TAG);

            // Values saved by onSaveInstanceState take priority over the original intent, so a
            // recreated activity forwards its latest sort order, tab and timestamp.
            if (savedInstanceState != null) {
                goBackToListIntent.putExtra(
                        Constants.PARAM_SORT_ORDER,
                        savedInstanceState.getInt(
                                Constants.PARAM_SORT_ORDER, -1));
                // The tab index falls back to 0 in this branch and to 1 in the single-pane branch.
                goBackToListIntent.putExtra(
                        Constants.PARAM_PAGER_TAB_INDEX,
                        savedInstanceState.getInt(Constants.PARAM_PAGER_TAB_INDEX,
                                0));
                goBackToListIntent.putExtra(Constants.PARAM_EVENT,
                        (Parcelable) savedInstanceState
                                .getParcelable(Constants.PARAM_EVENT));
                goBackToListIntent.putExtra(
                        Constants.PARAM_TIMESTAMP,
                        savedInstanceState.getLong(
                                Constants.PARAM_TIMESTAMP, 0));
            } else {
                goBackToListIntent.putExtra(
                        Constants.PARAM_SORT_ORDER,
                        getIntent().getIntExtra(Constants.PARAM_SORT_ORDER, -1));
                goBackToListIntent.putExtra(
                        Constants.PARAM_PAGER_TAB_INDEX,
                        getIntent().getIntExtra(Constants.PARAM_PAGER_TAB_INDEX, 0));
                goBackToListIntent
                        .putExtra(Constants.PARAM_EVENT,
                                (Parcelable) getIntent()
                                        .getParcelableExtra(Constants.PARAM_EVENT));
                goBackToListIntent.putExtra(
                        Constants.PARAM_TIMESTAMP,
                        getIntent().getLongExtra(Constants.PARAM_TIMESTAMP, 0));
            }

            startActivity(goBackToListIntent);
            // finish removes this forwarding screen from the back stack, so Back does not return
            // to it.
            finish();
        } else {
            // show the detail view in this activity by adding the viewpager
            int inflateViewpagerAtPage;
            if (savedInstanceState == null) {
                mSortOrder = getIntent().getIntExtra(
                        Constants.PARAM_SORT_ORDER, -1);
                // Without an index in the intent, the pager opens on tab 1.
                inflateViewpagerAtPage = getIntent().getIntExtra(Constants.PARAM_PAGER_TAB_INDEX, 1);
                mEvent = getIntent().getParcelableExtra(
                        Constants.PARAM_EVENT);
                mTimestamp = getIntent().getLongExtra(
                        Constants.PARAM_TIMESTAMP,
                        0);
            } else {
                mSortOrder = savedInstanceState.getInt(
                        Constants.PARAM_SORT_ORDER, -1);
                mEvent = savedInstanceState
                        .getParcelable(Constants.PARAM_EVENT);
                inflateViewpagerAtPage = savedInstanceState.getInt(
                        Constants.PARAM_PAGER_TAB_INDEX, 1);
                mTimestamp = savedInstanceState.getLong(
                        Constants.PARAM_TIMESTAMP,
                        0);
            }
            mPager = (ViewPager) findViewById(R.id.pager_event_details);
            // The adapter receives the event, timestamp, sort order and tab titles once, when it
            // is built here.
            EventDetailPagerAdapter pagerAdapter = new EventDetailPagerAdapter(getSupportFragmentManager(), mEvent, mTimestamp, mSortOrder, 
                            getResources().getStringArray(R.array.event_pager_titles));
            mPager.setAdapter(pagerAdapter);
            mPager.setOnPageChangeListener(new EventDetailPagerOnPageChangeListener(pagerAdapter));
            // The current item is set after the adapter is attached, because the pager needs the
            // adapter to know its pages.
            mPager.setCurrentItem(inflateViewpagerAtPage);
            // The tab strip is looked up as a child of the pager, not of the whole layout.
            PagerTabStrip pts = (PagerTabStrip) mPager.findViewById(R.id.tab_strip_event_details);
            pts.setDrawFullUnderline(true);
            pts.setTabIndicatorColor(getResources().getColor(R.color.main_color));
            pts.setBackgroundColor(getResources().getColor(R.color.background_viewpager));

        }
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure. For
            // more details, see the Navigation pattern on Android Design:
            //
            // http://developer.android.com/design/patterns/navigation.html#up-vs-back
            //
            NavUtils.navigateUpTo(this, new Intent(this,
                    EventListActivity.class));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means the onEvent methods receive posts
        // only while the activity is in the foreground. EventBus finds those methods by their
        // names.
        EventBus.getDefault().register(this);
        // In two-pane mode the pager is never set, so this guard skips the adapter.
        if (mPager != null && mPager.getAdapter() != null) {
            EventDetailPagerAdapter adapter = (EventDetailPagerAdapter) mPager.getAdapter();
            adapter.onResume();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // mPager stays null in two-pane mode, so the adapter is only reached for the single-pane
        // layout.
        if (mPager != null) {
            EventDetailPagerAdapter adapter = (EventDetailPagerAdapter) mPager.getAdapter();
            adapter.onPause();
        }
    }
    
    /**
     * Every String posted on the bus arrives here on the main thread, but only COMMAND_DELETED
     * closes the screen.
     */
    public void onEventMainThread(String event) {
        if (Constants.COMMAND_DELETED.equals(event)) {
            Log.v(EventCounterApp.TAG, "leaving detail view");
            finish();
        }
    }
    
    /**
     * Any Bundle posted on the bus opens ActivitiesDetailActivity; a missing id is passed on as
     * -1.
     */
    public void onEventMainThread(Bundle bundle) {
        Log.v(EventCounterApp.TAG, "Bundle: " + bundle);
        // start the activities detail view
        long currentEventId = bundle.getLong(
                Constants.PARAM_ID, -1);
        Event currentEvent = bundle
                .getParcelable(Constants.PARAM_EVENT);

        Intent detailIntent = new Intent(this,
                ActivitiesDetailActivity.class);
        detailIntent.putExtra(Constants.PARAM_ID,
                currentEventId);
        detailIntent.putExtra(Constants.PARAM_EVENT, currentEvent);
        startActivity(detailIntent);
    }

    /**
     * onEvent runs on the posting thread, so mTimestamp is volatile to make the new value visible
     * to the main thread.
     */
    public void onEvent(Pair<String, Long> dateTimePicked) {
        Log.v(EventCounterApp.TAG, "timestamp: ", dateTimePicked.second);
        // The new timestamp reaches later screens only through onSaveInstanceState and the next
        // onCreate.
        mTimestamp = dateTimePicked.second;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(Constants.PARAM_SORT_ORDER, mSortOrder);
        // The tab index is stored only when a pager exists, so on restore it falls back to the
        // defaults in onCreate.
        if (mPager != null) {
            savedInstanceState.putInt(
                    Constants.PARAM_PAGER_TAB_INDEX,
                    mPager.getCurrentItem());
        }
        savedInstanceState.putParcelable(Constants.PARAM_EVENT, mEvent);
        savedInstanceState.putLong(Constants.PARAM_TIMESTAMP, mTimestamp);
    }

}
