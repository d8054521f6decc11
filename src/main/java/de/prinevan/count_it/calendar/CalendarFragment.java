/*
 * Shows a dialog with a calendar for picking one day within a range passed as epoch millis.
 * newInstance stores the range in the arguments. onCreateView reads it into the bound fields and
 * sets up the picker. onDateSelected checks each pick against those bounds, closes the dialog and
 * posts the picked Date on the default EventBus.
 */
package de.prinevan.count_it.calendar;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.timessquare.CalendarPickerView;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.R;

import java.util.Date;

import org.joda.time.DateTime;

public class CalendarFragment extends DialogFragment implements CalendarPickerView.OnDateSelectedListener {

    private Date startTstp;
    private Date endTstp;

    /**
     * The "start" and "end" keys must match the ones read in onCreateView; keeping them in the
     * arguments bundle lets a recreated fragment get the range back.
     */
    public static CalendarFragment newInstance(long startMillis, long endMillis) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("start", startMillis);
        bundle.putLong("end", endMillis);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();

        long startMillis;
        long endMillis;
        // Without arguments the range is unknown, so the fragment must be created through
        // newInstance.
        if (getArguments() != null) {
            startMillis = getArguments().getLong("start");
            endMillis = getArguments().getLong("end");

            // The picker hands back midnight of the picked day, so the range starts at the first
            // day's midnight.
            startTstp = new DateTime(startMillis).withTimeAtStartOfDay().toDate();
            // The end bound keeps its exact millis, so a pick at midnight of the end day passes
            // the check whenever endMillis falls on that day.
            endTstp = new Date(endMillis);
        } else {
            throw new IllegalStateException("Arguments bundle must not be empty");
        }

        getDialog().setTitle(res.getString(R.string.cal_picker_header));


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_datepicker, container, false);

        CalendarPickerView calView = (CalendarPickerView) view.findViewById(R.id.calendar_view);
        // The picker's upper bound is exclusive, so one day is added to keep the end day
        // selectable. For example, an end of 10 March 15:00 becomes 11 March 15:00.
        calView.init(new Date(startMillis), new Date(new DateTime(endMillis).plusDays(1).getMillis())).inMode(CalendarPickerView.SelectionMode.SINGLE);

        calView.setOnDateSelectedListener(this);
        return view;
    }

    @Override
    public void onDateSelected(Date date) {
        // Both bounds are inclusive. A date outside them leaves the dialog open and posts nothing.
        if (!date.before(startTstp) && !date.after(endTstp)) {
            dismiss();
            EventBus.getDefault().post(date);
        }
    }

    @Override
    public void onDateUnselected(Date date) {
        // Do nothing
    }
}
