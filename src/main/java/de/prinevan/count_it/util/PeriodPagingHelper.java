/*
 * Shows a report's period header either as a plain TextView or as a spinner of periods around the
 * target. After either path, only one of the two views is visible. preparePaging asks the
 * ReportHelper for up to Constants.NO_OF_PERIODS_FOR_DROPDOWN periods. With exactly one period it
 * falls back to setTextHeaderForReport. Otherwise it fills a DateHeaderAdapter, selects the
 * current period and attaches the caller's listener. The wrapper is returned on both paths so the
 * caller can map spinner positions back to tuples.
 */
package de.prinevan.count_it.util;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.prinevan.count_it.Constants;
import de.prinevan.count_it.DateHeaderAdapter;
import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.reports.ReportHelper;

import java.util.List;

public class PeriodPagingHelper {

	private TextView txtHeader;
	private Spinner spinnerPeriod;
	private AdapterView.OnItemSelectedListener listener;

	public PeriodPagingHelper(
			final TextView txtHeader,
			final Spinner spinnerPeriod,
			final AdapterView.OnItemSelectedListener listener) {
		this.txtHeader = txtHeader;
		this.spinnerPeriod = spinnerPeriod;
		this.listener = listener;
	}

	public ReportHelper.ReportListWrapper preparePaging(final ReportHelper reportHelper) {

		ReportHelper.ReportListWrapper listWrapper = reportHelper.getListOfPeriodsAroundTarget(Constants.NO_OF_PERIODS_FOR_DROPDOWN);
        List<ReportHelper.HeaderDateTimeTuple> headerTuples = listWrapper.tuples;

        // Only a size of exactly one takes the text path; an empty list goes on to the spinner
        // branch.
        if (headerTuples.size() == 1) {
        	setTextHeaderForReport(reportHelper);
        	return listWrapper;
        }

        Log.v(EventCounterApp.TAG, "headerTuples.size(): ", headerTuples.size());

        int indexOfCurrentItem = listWrapper.indexOfCurrentItem;
        // The adapter receives the current index and compareToLimit from the wrapper along with
        // the tuples.
        ArrayAdapter<ReportHelper.HeaderDateTimeTuple> adapter = new DateHeaderAdapter(spinnerPeriod.getContext(),
				android.R.layout.simple_spinner_item ,
				android.R.id.text1,
				headerTuples,
				indexOfCurrentItem,
				listWrapper.compareToLimit);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerPeriod.setAdapter(adapter);
        spinnerPeriod.setSelection(indexOfCurrentItem);
        spinnerPeriod.setOnItemSelectedListener(listener);
		spinnerPeriod.setVisibility(View.VISIBLE);
		txtHeader.setVisibility(View.GONE);

		return listWrapper;
	}

	/**
	 * Also usable on its own to force the text header; it hides the spinner so the two views never
	 * show together.
	 */
	public void setTextHeaderForReport(ReportHelper reportHelper) {
		txtHeader.setText(reportHelper.getHeader());

		spinnerPeriod.setVisibility(View.GONE);
        txtHeader.setVisibility(View.VISIBLE);
	}

}
