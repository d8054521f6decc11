package de.prinevan.count_it;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.calendar.CalendarFragment;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.reports.AbstractReportHelper;
import de.prinevan.count_it.reports.ReportHelper;
import de.prinevan.count_it.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Common base class for fragments showing a list of activities. It allows to navigate forwards and
 * backwards in time (day, week,...) by using the paging buttons in the fragment. It also allows to
 * jump to a specific time by using the header spinner.
 *
 * <p>
 * Clients are required to set following fields: {@link #mSortOrder}, {@link #mEvent} on startup
 * directly within their fragment. These values have to be stored within the fragments bundle to
 * make sure, we can re-create the object after the system re-created the fragment.
 * </p>
 *
 */
public abstract class BasePagingFragment extends Fragment implements AdapterView.OnItemSelectedListener
{
    /** Used as key for storing the time stamp to a bundle. */
    protected static final String KEY_TIMESTAMP = "p_tstp";
    /**
     * The subclasses also read their arguments under these keys.
     */
    protected static final String KEY_EVENT = "p_Event";
    protected static final String KEY_SORT_ORDER = "p_SO";
    protected ImageButton mBtnPreviousPeriod;
    protected ImageButton mBtnNextPeriod;
    /**
     * Header tuples of the periods that can be selected in the header spinner.
     */
    protected List<ReportHelper.HeaderDateTimeTuple> mHeaderTuples;
    /**
     * -1 marks a sort order that has not been set.
     */
    protected int mSortOrder = -1;
    protected ReportHelper.ReportListWrapper mReportListWrapper;
    protected Event mEvent;
    /**
     * Time stamp used to initialize the pager. From this time stamp the period gets calculated.
     */
    protected long mTimestamp;
    /**
     * Reference to the report helper used for determining navigation actions and produce header
     * data.
     */
    protected ReportHelper mReportHelper;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The target time of the shown period is saved; without a helper, the current time is
        // saved instead.
        if (mReportHelper != null && mReportHelper.getTarget() != null)
        {
            outState.putLong(KEY_TIMESTAMP, mReportHelper.getTarget().getMillis());
        }
        else
        {
            outState.putLong(KEY_TIMESTAMP, System.currentTimeMillis());
        }
        outState.putParcelable(KEY_EVENT, mEvent);
        outState.putInt(KEY_SORT_ORDER, mSortOrder);
    }

    /**
     * Initializes the report helper object from {@link #mEvent} and {@link #mTimestamp}.
     * 
     * @param usePreviousPeriod
     *            Set to <code>true</code> to start with the period before the one containing
     *            {@link #mTimestamp}.
     */
    protected void initializeReportHelper(boolean usePreviousPeriod)
    {
        // This does nothing while the fragment is detached or has no event, and mReportHelper then
        // keeps its previous value.
        if (getActivity() != null && mEvent != null)
        {
            final Locale userLocale = getActivity().getResources().getConfiguration().locale;
            mReportHelper = AbstractReportHelper.createReportHelper(
                    mEvent, mTimestamp, userLocale, getActivity().getResources().getString(
                            R.string.report_week_of_year_header));
            if (usePreviousPeriod)
            {
                mReportHelper = mReportHelper.getNewReportHelperForPreviousPeriod();
            }
            // mTimestamp is synced to the helper's target, and the timestamp is posted so other
            // subscribers can follow.
            mTimestamp = mReportHelper.getTarget().getMillis();
            EventBus.getDefault().post(new Pair<>(KEY_TIMESTAMP, mReportHelper.getTarget().getMillis()));
        }
    }

    /**
     * Enables/disables the pager buttons.
     */
    protected void enablePagerButtons()
    {
        // Without a helper there is nowhere to page to.
        if (mReportHelper == null)
        {
            mBtnPreviousPeriod.setEnabled(false);
            mBtnNextPeriod.setEnabled(false);
            return;
        }
        if (mReportHelper.isFirstPeriod())
        {
            mBtnPreviousPeriod.setEnabled(false);
        }
        else
        {
            mBtnPreviousPeriod.setEnabled(true);
        }
        if (mReportHelper.isLastPeriod())
        {
            mBtnNextPeriod.setEnabled(false);
        }
        else
        {
            mBtnNextPeriod.setEnabled(true);
        }

    }

    public void onClick(View v)
    {
        Log.v(EventCounterApp.TAG, "clicked: " + v);
        // Only the two paging buttons are handled; other views are ignored.
        if (v.getId() == R.id.btn_previous_period)
        {
            showPreviousPeriod();
        }
        else
        {
            if (v.getId() == R.id.btn_next_period)
            {
                showNextPeriod();
            }
        }
    }

    /**
     * Moves one period forwards to show its data.
     */
    private void showNextPeriod()
    {
        if (mReportHelper == null)
        {
            return;
        }
        replaceReportHelper(mReportHelper.getNewReportHelperForNextPeriod());
    }

    /**
     * Moves one period backwards (in it's time) to show its data.
     */
    private void showPreviousPeriod()
    {
        if (mReportHelper == null)
        {
            return;
        }
        replaceReportHelper(mReportHelper.getNewReportHelperForPreviousPeriod());
    }

    /**
     * This method disabled the pager buttons.
     */
    protected void disablePagerButtons()
    {
        mBtnPreviousPeriod.setEnabled(false);
        mBtnNextPeriod.setEnabled(false);
    }

    /**
     * Re-creates the report helper for the current event at the current target time. After this
     * has been done we trigger the restart loader so the new data get fetched and the UI gets
     * updated accordingly.
     */
    protected void replaceReportHelperAfterNewEvent()
    {
        if (mEvent == null || getActivity() == null)
        {
            // Fragment isn't prepared yet to do anything.
            return;
        }
        final Locale userLocale = getActivity().getResources().getConfiguration().locale;
        // The old helper's target is read before the replacement, so the new event keeps showing
        // the same period. This requires an existing helper.
        mTimestamp = mReportHelper.getTarget().getMillis();
        mReportHelper = AbstractReportHelper.createReportHelper(
                mEvent, mTimestamp, userLocale, getActivity().getResources().getString(
                        R.string.report_week_of_year_header));
        reloadAfterCreatingNewReportHelper();
    }

    /**
     * Replaces the current report helper with the one passed into this method. The fragment will
     * post the report helper to the event bus so other subscribers get the new report helper.
     * After the new report helper is set, we call {@link #reloadAfterCreatingNewReportHelper()} to
     * reload the fragment data and update its UI accordingly.
     *
     * @param replaceHelper
     *            The new ReportHelper for resetting {@link #mReportHelper} and for reloading the
     *            fragments data.
     */
    protected void replaceReportHelper(ReportHelper replaceHelper)
    {
        mReportHelper = replaceHelper;
        // Other fragments receive this helper through onEventMainThread(ReportHelper).
        EventBus.getDefault().post(mReportHelper);
        reloadAfterCreatingNewReportHelper();
    }

    /**
     * When a new report helper is posted, we replace the current {@link #mReportHelper} with
     * {@code replaceHelper} and trigger reloading the actual fragment's data.
     *
     * @param replaceHelper
     *            The new report helper delivered by the event bus.
     */
    public void onEventMainThread(ReportHelper replaceHelper)
    {
        // The identity check stops the poster from handling its own helper again, which would post
        // it endlessly.
        if (mReportHelper != replaceHelper)
        {
            replaceReportHelper(replaceHelper);
        }
    }

    /**
     * This method disables the pager buttons and restarts the loader. This method should be called,
     * if the report helper for restarting the loader has been set. Set the new report helper by
     * calling {@link #replaceReportHelper(ReportHelper)}.
     */
    protected void reloadAfterCreatingNewReportHelper()
    {
        // Paging stays disabled until the loader delivers data for the new period.
        disablePagerButtons();
        restartLoader();
    }

    /**
     * Jumps to a specific time.
     * 
     * @param date
     *            The date selected on the calendar.
     */
    public void onEventMainThread(Date date)
    {
        final DateTime dateTime = new DateTime(date);
        // Requires an existing report helper. Every paging fragment receives the date itself, so
        // the new helper is not posted: two different helpers would be handed back and forth.
        mReportHelper = mReportHelper.getNewReportHelperForTimestamp(dateTime);
        reloadAfterCreatingNewReportHelper();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Bus events are only received while the fragment is resumed.
        EventBus.getDefault().unregister(this);
        Log.v(EventCounterApp.TAG, "BasePagingFragment.onPause()");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.getDefault().register(this);
        Log.v(EventCounterApp.TAG, "BasePagingFragment.onResume()");
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View text, int position, long id)
    {
        if (text == null)
        {
            return;
        }
        if (text.getId() == android.R.id.text1)
        {
            // FLAG_HAS_MORE_BEFORE: the first item opens the calendar; FLAG_HAS_MORE_AFTER: an
            // item after the tuples does too
            boolean hasCalendarItem = (mReportListWrapper.compareToLimit & ReportHelper.ReportListWrapper.FLAG_HAS_MORE_BEFORE) != 0;
            // With FLAG_HAS_MORE_BEFORE and three tuples, position 0 opens the calendar and positions 1 to 3
            // map to tuple indexes 0 to 2.
            boolean selectedCalendarItem = position == 0 && hasCalendarItem;
            // Position tuples+offset (4 in that example) opens the calendar when FLAG_HAS_MORE_AFTER
            // is set.
            // The picker is bounded by the first period's start and by one millisecond before the
            // last period's exclusive end.
            if (!selectedCalendarItem
                    && !(position == (mHeaderTuples.size() + (hasCalendarItem ? 1 : 0)) && (mReportListWrapper.compareToLimit & ReportHelper.ReportListWrapper.FLAG_HAS_MORE_AFTER) != 0))
            {
                final DateTime selectedPeriod = mHeaderTuples.get(position - (hasCalendarItem ? 1 : 0)).dateTime;
                // Selecting the period already shown triggers no reload.
                if (mReportHelper.getTarget().equals(selectedPeriod))
                {
                    // nothing to do here (because the currently shown report is the one the
                    // user selected)
                }
                else
                {
                    // get number of current selected item, get `DateTime` from mHeaderTuples
                    // and call `replaceReportHelper`
                    replaceReportHelper(mReportHelper.getNewReportHelperForTimestamp(selectedPeriod));
                }
            }
            else
            {
                // show date picker
                CalendarFragment.newInstance(
                        mReportHelper.getStartOfFirstPeriod().getMillis(),
                        mReportHelper.getEndOfLastPeriod().getMillis() - 1)
                        .show(getFragmentManager(),
                                "dialog");
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Restarts the loader so the data for the current report helper get loaded.
     */
    protected abstract void restartLoader();
}
