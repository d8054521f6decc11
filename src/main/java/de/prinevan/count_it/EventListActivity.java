/*
 * Shows the event list and, on two-pane layouts, a tabbed detail pager beside it; on one-pane
 * layouts a selection opens EventDetailActivity instead. Selection state (sort order, event, pager
 * tab, timestamp) comes from the saved-instance bundle, the launching intent or EventBus handlers,
 * and createDetailFragment turns it into a fresh pager adapter. A sort order of -1 means nothing
 * is selected; the detail container then holds an EmptyFragment tagged "eventDetails" that is told
 * whether the list has entries. The activity listens on the bus only between onResume and onPause
 * and passes those transitions on to the pager adapter. It may also show a rating prompt,
 * depending on a stored start count.
 */
package de.prinevan.count_it;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.util.IntentUtils;
import de.prinevan.count_it.util.Log;
import de.prinevan.count_it.util.RateAndRecommendUtils;

import fr.nicolaspomepuy.discreetapprate.RetryPolicy;
import fr.nicolaspomepuy.discreetapprate.Utils;

public class EventListActivity extends EventCounterBaseActivity {

    /**
     * Divisor for the start-count test in onCreate; also scales the quotient checked for a power
     * of two.
     */
    private static final int APP_RATE_COUNT_BASE = 5;
    /**
     * Set only from the R.bool.twoPane resource, so it follows the layout the device resolves.
     */
    private boolean mTwoPane;

    /**
     * Sort order of the selected event, or -1 for no selection; several branches test for -1.
     */
    private int mLastSortOrder = -1;
    private Event mEvent;

    private ViewPager mPager;
    /**
     * Detail tab to open, defaulting to 1; restored from state or intent and applied by
     * setCurrentItem in createDetailFragment.
     */
    private int mPagerTabIdx = 1;
    /**
     * Last timestamp received through onEvent(Pair); it is passed only to detail adapters built
     * afterwards.
     */
    private long mTimestamp;
    /**
     * Posts fragment replacements from notifyEmptyView to a later main-thread message.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        mHandler = new Handler();
        final Intent intent = getIntent();

        final boolean twoPane = getResources().getBoolean(R.bool.twoPane);
        if (twoPane) {
            mTwoPane = true;
        }

        if (savedInstanceState != null) {
            mLastSortOrder = savedInstanceState.getInt(Constants.PARAM_SORT_ORDER);
            mEvent = savedInstanceState.getParcelable(Constants.PARAM_EVENT);
            mPagerTabIdx = savedInstanceState.getInt(Constants.PARAM_PAGER_TAB_INDEX, mPagerTabIdx);
            mTimestamp = savedInstanceState.getLong(Constants.PARAM_TIMESTAMP, 0);
            Log.v(EventCounterApp.TAG, "mLast: ", mLastSortOrder);
            // With a saved selection, one-pane mode hands the state to the detail activity and
            // finishes, returning before any list fragment is added.
            if (mLastSortOrder != -1) {
                if (!mTwoPane) {
                    startDetailActivity(true);
                    return;
                }
                createDetailFragment(mLastSortOrder);
            }
        } else {
            // On a fresh start, only two-pane mode reads selection extras from the launching
            // intent; missing extras keep the field defaults.
            if (twoPane) {
                if (intent != null) {
                    IntentUtils.debugIntent(intent, EventCounterApp.TAG);
                    mLastSortOrder = intent.getIntExtra(Constants.PARAM_SORT_ORDER, mLastSortOrder);
                    mPagerTabIdx = intent.getIntExtra(Constants.PARAM_PAGER_TAB_INDEX, mPagerTabIdx);
                    mEvent = intent.getParcelableExtra(Constants.PARAM_EVENT);
                    mTimestamp = intent.getLongExtra(Constants.PARAM_TIMESTAMP, 0);
                }
                // With no sort order and no event, the detail container gets a placeholder under
                // the same tag that createDetailFragment later removes.
                if (mLastSortOrder == -1 && mEvent == null) {
                    final EmptyFragment fragment = EmptyFragment.newInstance(false, false);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container_detail_fragment, fragment, "eventDetails").commit();
                } else {
                    createDetailFragment(mLastSortOrder);
                }
            }
        }
        // Every path that does not return early creates the list, passing it the current sort
        // order and pane mode.
        createAndAddListFragment(mLastSortOrder);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as the first launch.
        int count = prefs.getInt(Constants.KEY_APP_START_COUNT, 1);// first launch
        // ask for a rating at start counts 5, 15, 35, 75, ...
        if (count % APP_RATE_COUNT_BASE == 0) {
            // Example: count 15 gives 15 / 5 + 1 = 4, a power of two, so the prompt runs; count 25
            // gives 6 and is skipped.
            if (Utils.isPowerOfTwo(count / APP_RATE_COUNT_BASE + 1)) {
                RateAndRecommendUtils.getDefaultAppRateObject(this, getString(R.string.msg_discrete_rate), false)
                        .retryPolicy(RetryPolicy.INCREMENTAL).initialLaunchCount(1).checkAndShow();
                // The stored count advances only here, after a prompt, and commit writes it
                // synchronously.
                prefs.edit().putInt(Constants.KEY_APP_START_COUNT, ++count).commit();
            }
        }
    }

    private void createAndAddListFragment(int lastSortOrder) {
        GrowingEventsListFragment listFragment = GrowingEventsListFragment.newInstance(lastSortOrder, mTwoPane);
        // replace swaps out a list fragment already in the container instead of stacking a second
        // one.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_event_list_fragment, listFragment, "eventList").commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the bus while paused means no handler here runs while the activity is in the
        // background; the adapter is paused as well.
        EventBus.getDefault().unregister(this);
        if (mPager != null && mPager.getAdapter() != null) {
            final EventDetailPagerAdapter adapter = (EventDetailPagerAdapter)mPager.getAdapter();
            adapter.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        if (mPager != null && mPager.getAdapter() != null) {
            final EventDetailPagerAdapter adapter = (EventDetailPagerAdapter)mPager.getAdapter();
            adapter.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(Constants.PARAM_SORT_ORDER, mLastSortOrder);
        // Without a pager, no tab index is saved and onCreate falls back to the field default.
        if (mPager != null) {
            int currentItem = mPager.getCurrentItem();
            outState.putInt(Constants.PARAM_PAGER_TAB_INDEX, currentItem);
        }
        outState.putParcelable(Constants.PARAM_EVENT, mEvent);
        outState.putLong(Constants.PARAM_TIMESTAMP, mTimestamp);
    }

    /**
     * EVENT_SHOW_DETAIL selects an event. EVENT_ADD_ACTIVITY and EVENT_EDIT_ACTIVITY open the
     * activities screen for PARAM_ID, which is -1 if absent. Any other value is ignored.
     */
    public void onEventMainThread(Bundle bundle) {
        // A bundle without KEY_EVENT yields -1, which hits the empty default branch.
        switch (bundle.getInt(Constants.KEY_EVENT, -1)) {
            case Constants.EVENT_SHOW_DETAIL:
                // A missing sort order reads as 0 here, not -1.
                mLastSortOrder = bundle.getInt(Constants.PARAM_SORT_ORDER);
                mEvent = bundle.getParcelable(Constants.PARAM_EVENT);
                if (mTwoPane) {
                    createDetailFragment(mLastSortOrder);
                } else {
                    startDetailActivity(false);
                    // The list stays without a selection in one pane, so a recreation does not
                    // reopen the detail screen.
                    mLastSortOrder = -1;
                }
                break;
            case Constants.EVENT_ADD_ACTIVITY:
            case Constants.EVENT_EDIT_ACTIVITY:
                Log.v(EventCounterApp.TAG, "Bundle: " + bundle);
                long id = bundle.getLong(Constants.PARAM_ID, -1);
                Event e = bundle.getParcelable(Constants.PARAM_EVENT);
                Intent intent = new Intent(this, ActivitiesDetailActivity.class);
                intent.putExtra(Constants.PARAM_ID, id);
                intent.putExtra(Constants.PARAM_EVENT, e);
                startActivity(intent);
                break;
            default:

        }
    }

    /**
     * Only the Long is kept; the String half of the pair is ignored. The pager already showing is
     * not rebuilt.
     */
    public void onEvent(Pair<String, Long> pair) {
        Log.v(EventCounterApp.TAG, "timestamp: ", pair.second);
        mTimestamp = pair.second;
    }

    /**
     * Passes sort order, tab and event but not the timestamp; finish is true only on the restore
     * path, so back does not return to this list.
     */
    private void startDetailActivity(boolean finish) {
        Intent intent = new Intent(this, EventDetailActivity.class);
        intent.putExtra(Constants.PARAM_SORT_ORDER, mLastSortOrder);
        intent.putExtra(Constants.PARAM_PAGER_TAB_INDEX, mPagerTabIdx);
        intent.putExtra(Constants.PARAM_EVENT, mEvent);
        IntentUtils.debugIntent(intent, EventCounterApp.TAG);
        startActivity(intent);
        if (finish) {
            finish();
        }
    }

    private void createDetailFragment(int lastSortOrder) {
        // Removes the EmptyFragment, or any other fragment under that tag, so it no longer shares
        // the container with the pager.
        Fragment f = getSupportFragmentManager().findFragmentByTag("eventDetails");
        if (f != null) {
            getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
        final ViewGroup detailContainer = (ViewGroup)findViewById(R.id.container_detail_fragment);
        // The pager view is inflated once and reused; inflating with attachToRoot false and then
        // calling addView adds it to the container exactly once.
        mPager = (ViewPager)findViewById(R.id.pager_event_details);
        if (mPager == null) {
            final View pagerView  = getLayoutInflater().inflate(R.layout.event_detail_pager, detailContainer, false);
            mPager = (ViewPager)pagerView.findViewById(R.id.pager_event_details);
            detailContainer.addView(pagerView);
        }
        mPager.setVisibility(View.VISIBLE);
        // A new adapter on each call picks up the current event, timestamp and sort order. The
        // replaced adapter leaves the event bus.
        if (mPager.getAdapter() != null) {
            ((EventDetailPagerAdapter) mPager.getAdapter()).onPause();
        }
        final EventDetailPagerAdapter adapter = new EventDetailPagerAdapter(getSupportFragmentManager(), mEvent, mTimestamp, mLastSortOrder,
            getResources().getStringArray(R.array.event_pager_titles));
        mPager.setAdapter(adapter);
        mPager.setOnPageChangeListener(new EventDetailPagerOnPageChangeListener(adapter));
        // Restores the saved or requested tab after the new adapter is set.
        mPager.setCurrentItem(mPagerTabIdx);
        // The tab strip is looked up inside the pager view.
        final PagerTabStrip tabStrip = (PagerTabStrip) mPager.findViewById(R.id.tab_strip_event_details);
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setTabIndicatorColor(getResources().getColor(R.color.main_color));
        tabStrip.setBackgroundColor(getResources().getColor(R.color.background_viewpager));
    }

    /**
     * Handles plain string commands posted on the bus.
     */
    public void onEventMainThread(String event) {
        if (Constants.COMMAND_DELETED.equals(event)) {
            if (mTwoPane) {
                // After a deletion, the two-pane pager drops its adapter, pausing it first, and is
                // hidden.
                final ViewPager pager = (ViewPager)findViewById(R.id.pager_event_details);
                ((EventDetailPagerAdapter) pager.getAdapter()).onPause();
                pager.setAdapter(null);
                pager.setVisibility(View.GONE);
            } else {
                Log.e(EventCounterApp.TAG, "Not supposed to happen :-)");
            }
            // The placeholder returns with the list marked available, and resetting the sort order
            // lets later list commands update it.
            notifyEmptyView(true);
            mLastSortOrder = -1;
        } else if (Constants.COMMAND_LIST_READY.equals(event)) {
            // Only while nothing is selected, so a shown pager is never replaced by the
            // placeholder.
            if (mLastSortOrder == -1) {
                notifyEmptyView(true);
            }
        } else if (Constants.COMMAND_EMPTY_LIST.equals(event)) {
            if (mLastSortOrder == -1) {
                notifyEmptyView(false);
            }
        }
    }

    /**
     * One-pane mode has no detail container, so nothing happens there.
     */
    private void notifyEmptyView(final boolean isListAvailable) {
        if (!mTwoPane) {
            return;
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment f = fragmentManager.findFragmentByTag("eventDetails");
        // An existing placeholder is updated in place; otherwise a new one is committed from a
        // posted Runnable, after the current callback returns.
        if (f != null && f instanceof EmptyFragment) {
            ((EmptyFragment) f).setListAvailable(isListAvailable);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final EmptyFragment fragment = EmptyFragment.newInstance(false, isListAvailable);
                    fragmentManager.beginTransaction().replace(R.id.container_detail_fragment, fragment, "eventDetails").commit();
                }
            });
        }
    }
}
