/*
 * Supplies the three pages of the event detail pager: the editable detail page, a report and an
 * activities list, each created once and cached in mFragments. The constructor subscribes the
 * adapter to the EventBus, and mEvent keeps the last posted event. When getItem is asked again for
 * a cached report or list page, it pushes that event into the fragment so the page shows the
 * latest edits. onPause unregisters the adapter and onResume registers it again.
 */
package de.prinevan.count_it;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.reports.ReportFragment;
import de.prinevan.count_it.util.Log;

public class EventDetailPagerAdapter extends FragmentStatePagerAdapter {

	private String[] mTabTitles;
    /**
     * Its size matches getCount; getItem throws for any position outside 0 to 2.
     */
    private Fragment[] mFragments = new  Fragment[3];
    private Event mEvent;
    private int mSortOrder = -1;
    private long mTimestamp;
    
    public EventDetailPagerAdapter(FragmentManager fm, Event pEvent, long pSessionTimestamp, int pSortOrder, String[] pTabTitles) {
        super(fm);
        mEvent = pEvent;
        mSortOrder = pSortOrder;
        mTabTitles = pTabTitles;
        mTimestamp = pSessionTimestamp;
        onResume();
    }

    @Override
    public Fragment getItem(int position) {
        
        if (mFragments[position] == null) {
            switch (position) {
                case 0:
                    mFragments[position] = EventDetailFragment.newInstance(mEvent, mSortOrder);
                    break;
                case 1:
                	mFragments[position] = ReportFragment.newInstance(mEvent, mSortOrder, mTimestamp, false);
                    break;
                case 2:
                	mFragments[position] = ActivitiesListFragment.newInstance(mEvent, mSortOrder, mTimestamp);
                    break;
                default:
                    throw new IllegalStateException("Idx: " + position + " is not allowed");
            }
        }
        else if (mEvent != null) {
        	switch (position) {
	        	case 1:
					((ReportFragment)mFragments[position]).onEventMainThread(mEvent);
					break;
	        	case 2:
					((ActivitiesListFragment)mFragments[position]).onEventMainThread(mEvent);
					break;
				default:
					break;
        	}
        }

        return mFragments[position];
    }


    @Override
    public int getCount() {
        return 3;
    }


    @Override
    public CharSequence getPageTitle(int pPosition) {

        // mTabTitles needs at least three entries, one per page.
        return mTabTitles[pPosition];
    }
    
    public void onEventMainThread(Event pEvent) {
    	if(Log.isLogEnabled()) {
	        Log.v(EventCounterApp.TAG, 
	    			"EventDetailPagerAdapter - updated event: " + pEvent.getEventName() 
	    			+ ", limit: " + pEvent.getCounterLimit()
	    			+ ", type: " + pEvent.getCounterType()
	    			+ ", timeSpan: " + pEvent.getCounterTimespan()
	    			+ ", object: " + pEvent
	    			+ ", adapter: " + Integer.toHexString(this.hashCode())
	    			);
    	}
    	mEvent = pEvent;
    }

	public void onPause() {
		EventBus.getDefault().unregister(this);
	}
	
	public void onResume() {
		// Guards against registering the same adapter twice when the constructor and a later
		// onResume both call this.
		if(!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	
}
