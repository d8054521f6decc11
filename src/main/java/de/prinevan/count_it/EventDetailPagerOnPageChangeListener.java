/*
 * Forwards page scroll and selection callbacks to the page at the given position. It fetches the
 * fragment through the adapter's getItem and, when that fragment implements FragmentLifecycle,
 * calls onPauseFragment so that a focused edit is committed. With EventDetailPagerAdapter, getItem
 * also creates missing pages and refreshes cached ones.
 */
package de.prinevan.count_it;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

public final class EventDetailPagerOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        boolean wasTriggered = false;

        FragmentStatePagerAdapter mAdapter;

        int selected = 0;

        public EventDetailPagerOnPageChangeListener(FragmentStatePagerAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // let the fragment at this position finish its pending input
            if(mAdapter.getItem(position) instanceof FragmentLifecycle) {
	            FragmentLifecycle fragment = (FragmentLifecycle) mAdapter.getItem(position);
	            fragment.onPauseFragment();
            }

        }

        @Override
        public void onPageSelected(int position) {

            if(mAdapter.getItem(position) instanceof FragmentLifecycle) {
            	FragmentLifecycle fragment = (FragmentLifecycle) mAdapter.getItem(position);
	            fragment.onPauseFragment();
            }

        }


        // > Interface

        public interface FragmentLifecycle {

        	/**
        	 * Implemented by EventDetailFragment to commit the text field that has focus.
        	 */
        	void onPauseFragment();
        }
        
    }
