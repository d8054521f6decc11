/*
 * Builds the report screen for one counted event over one period: a loader queries the period's
 * instances, the fragment rebuilds the net count, fills in text for the count, prognosis, limit or
 * target and a verdict, and draws a line graph of the running count against a flat limit line. The
 * same report is also rendered into a detached copy of a share layout, drawn into a PNG in the
 * app's files directory and offered through the share action. Event-bus callbacks on the main
 * thread either append single instances or swap in an edited event. mUpdatesLock guards mEvent and
 * mInstances wherever loader results and bus events replace them. onCreate must run before
 * onActivityCreated starts a loader, and onLoadFinished drives all rendering after that.
 */
package de.prinevan.count_it.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;

import de.greenrobot.event.EventBus;
import de.prinevan.count_it.BasePagingFragment;
import de.prinevan.count_it.Constants;
import de.prinevan.count_it.EventCounterApp;
import de.prinevan.count_it.R;
import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import de.prinevan.count_it.util.Log;
import de.prinevan.count_it.util.PeriodPagingHelper;
import de.prinevan.count_it.widget.WidgetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.QueryResultIterable;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

import org.joda.time.DateTime;

public class ReportFragment extends BasePagingFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Loader ids select the query in onCreateLoader and the row mapping in onLoadFinished; the
	 * sort-order loader is used when the event has no database id yet.
	 */
	private static final int LOADER_INSTANCES_BY_ID = 35;
	private static final int LOADER_EVENTINSTANCES_BY_SORT_ID = 30;
	/**
	 * Candidate gridline counts for the y axis, tried in this order by getTicksForYAxis; the first
	 * one that divides the limit wins outright.
	 */
	private static final int[] PREFERRED_NO_OF_REPORT_GRIDLINES = new int[] { 5, 4, 3, 2 };

	private View mRootView;

	private ShareActionProvider mShareActionProvider;

	/**
	 * Null means the share image is stale; setShareIntent rebuilds only while this is null, so
	 * callers clear it to force a new image.
	 */
	private Intent mShareIntent;
	private View mShareRootView;

	private Cupboard mCupboard;

	private Spinner mHeaderSpinner;
	private List<Instance> mInstances;

	/**
	 * Held while mEvent and mInstances are replaced or extended, so a loader result and a bus
	 * event do not interleave.
	 */
	private final Object mUpdatesLock = new Object();

    private boolean mUsePreviousPeriod;

	private PeriodPagingHelper mPeriodPagingHelper;
	private int mShareImageHeightMeasureSpec;
	private int mShareImageReportHeight;
	private int mShareImageReportWidth;
	private int mShareImageWidthMeasureSpec;

	/**
	 * Packs all construction state into the arguments bundle so it survives fragment re-creation;
	 * onCreate reads the same keys back.
	 */
	public static BasePagingFragment newInstance(Event event, int sortOrder, long timestamp, boolean usePreviousPeriod) {
		Bundle args = new Bundle();
		args.putInt(KEY_SORT_ORDER, sortOrder);
		args.putParcelable(KEY_EVENT, event);
        args.putLong(KEY_TIMESTAMP, timestamp);
        args.putBoolean(Constants.PARAM_USE_PREVIOUS_PERIOD, usePreviousPeriod);

		ReportFragment reportFragment = new ReportFragment();
		reportFragment.setArguments(args);
		return reportFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the arguments; the timestamp falls back to the field's
		// current value if the key is absent.
		if (savedInstanceState != null) {
			mSortOrder = savedInstanceState.getInt(KEY_SORT_ORDER);
			mEvent = savedInstanceState.getParcelable(KEY_EVENT);
            mUsePreviousPeriod = savedInstanceState.getBoolean(Constants.PARAM_USE_PREVIOUS_PERIOD);
            mTimestamp = savedInstanceState.getLong(KEY_TIMESTAMP, mTimestamp);
		} else {
			if (getArguments() != null) {
				mSortOrder = getArguments().getInt(KEY_SORT_ORDER);
				mEvent = getArguments().getParcelable(KEY_EVENT);
				mTimestamp = getArguments().getLong(KEY_TIMESTAMP);
                mUsePreviousPeriod = getArguments().getBoolean(Constants.PARAM_USE_PREVIOUS_PERIOD);
			}
		}

		setHasOptionsMenu(true);

		// Both domain types are registered so withCursor(...).get/iterate can map rows from either
		// loader into Event and Instance objects.
		mCupboard = new Cupboard(new DefaultConverterFactory(true));
		mCupboard.register(Event.class);
		mCupboard.register(Instance.class);

        initializeReportHelper(mUsePreviousPeriod);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_report, container, false);
		// Inflated with no parent because this view is never shown; it is only measured and drawn
		// off-screen for the share image.
		mShareRootView = inflater.inflate(R.layout.share_report_view, null, false);

		mShareImageReportWidth = getResources().getDimensionPixelSize(R.dimen.report_width);
		mShareImageReportHeight = getResources().getDimensionPixelSize(R.dimen.report_height);
		// EXACTLY specs force the detached share view to the fixed report size, since it has no
		// parent to size it.
		mShareImageWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mShareImageReportWidth, View.MeasureSpec.EXACTLY);
		mShareImageHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mShareImageReportHeight, View.MeasureSpec.EXACTLY);

		mBtnNextPeriod = (ImageButton) mRootView.findViewById(R.id.btn_next_period);
		mBtnNextPeriod.setOnClickListener(this);
		mBtnPreviousPeriod = (ImageButton) mRootView.findViewById(R.id.btn_previous_period);
		mBtnPreviousPeriod.setOnClickListener(this);
		// The share image is static, so the paging arrows are removed from its layout.
		mShareRootView.findViewById(R.id.btn_next_period).setVisibility(View.GONE);
		mShareRootView.findViewById(R.id.btn_previous_period).setVisibility(View.GONE);

        enablePagerButtons();
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With neither an event nor a valid sort order there is nothing to query, so no loader is
		// started and the view stays empty.
		if (mEvent == null) {
			if (mSortOrder != -1) {
				getLoaderManager().initLoader(LOADER_EVENTINSTANCES_BY_SORT_ID, null, this);
			}
			return;
		}
		if (mEvent.getId() == null) {
			getLoaderManager().initLoader(LOADER_EVENTINSTANCES_BY_SORT_ID, null, this);
		} else {
			getLoaderManager().initLoader(LOADER_INSTANCES_BY_ID, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		long start = System.currentTimeMillis();

		// Returning null here means no loader is created, which happens when the report helper is
		// missing or there is no usable key.
		if ((mSortOrder == -1 && mEvent.getId() == -1L) || mReportHelper == null) {
			return null;
		}
		long periodStart = mReportHelper.getStartOfPeriod().getMillis();
		long periodEnd = mReportHelper.getEndOfPeriod().getMillis();

		CursorLoader cursorLoader = null;
		// The sort-order query goes through the joined event/instance URI, so its first row also
		// carries the event columns that onLoadFinished maps into mEvent.
		if (id == LOADER_EVENTINSTANCES_BY_SORT_ID) {
			// The period is half-open, start inclusive and end exclusive, so an instance exactly
			// at periodEnd belongs to the next period.
			String selection = EventCounterContent.Events.Columns.SORT_ORDER.getName() + " = ? AND " + EventCounterContent.Instances.Columns.INSTANCE_TSTP + " >= ? AND " + EventCounterContent.Instances.Columns.INSTANCE_TSTP + " < ?";
			String[] selectionArgs = new String[] { Integer.toString(mSortOrder), Long.toString(periodStart),
					Long.toString(periodEnd) };
			cursorLoader = new CursorLoader(getActivity(), EventCounterContent.EventInstances.CONTENT_URI,
					EventCounterContent.EventInstances.PROJECTION_ALL, selection, selectionArgs, "instance_tstp ASC");
		} else {
			String selection = EventCounterContent.Instances.Columns.EVENT_ID.getName() + " = ?  AND " + EventCounterContent.Instances.Columns.INSTANCE_TSTP
					+ " >= ? AND " + EventCounterContent.Instances.Columns.INSTANCE_TSTP + " < ?";
			String[] selectionArgs = new String[] { Long.toString(mEvent.getId()), Long.toString(periodStart),
					Long.toString(periodEnd) };
			cursorLoader = new CursorLoader(getActivity(), EventCounterContent.Instances.CONTENT_URI, EventCounterContent.Instances.PROJECTION, selection,
					selectionArgs, "instance_tstp ASC");
		}

		if (Log.isLogEnabled()) {
			Log.v(EventCounterApp.TAG, "ReportFragment - duration: " + (System.currentTimeMillis() - start));
		}
		return cursorLoader;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v(EventCounterApp.TAG, "ReportHelper.onLoadfinished");
		long time = System.currentTimeMillis();

		if (getActivity() == null) {
			return;
		}

		Log.v(EventCounterApp.TAG, "cursor.isClosed: " + cursor.isClosed());
		// A closed or empty cursor resets the report to zero instances and a zero count instead of
		// keeping stale data.
		if (cursor.isClosed() || !cursor.moveToFirst()) {
			mInstances = new ArrayList<Instance>();
			mEvent.setEventCounter(0);
		} else {
			synchronized (mUpdatesLock) {
				if (loader.getId() == LOADER_EVENTINSTANCES_BY_SORT_ID) {
					// Only the sort-order loader's joined rows contain event columns, so only then
					// is mEvent rebuilt from the first row.
					mEvent = mCupboard.withCursor(cursor).get(Event.class);
				}
				mInstances = createInstancesFromCursor(cursor);
			}
		}

		if (mEvent != null) {
			mSortOrder = mEvent.getSortOrder();
		}
		// Clearing the intent makes createShareImage below regenerate the PNG for the newly loaded
		// data.
		mShareIntent = null;

		enablePagerButtons();

		createReportFromEvent(mRootView, false);
		createGraph(mRootView);
		// Runs after the on-screen report so the share copy reflects the same freshly computed
		// counter and helper state.
		createShareImage(mShareRootView, true, true);

		if (Log.isLogEnabled()) {
			Log.v(EventCounterApp.TAG, "ReportFragment - duration: " + (System.currentTimeMillis() - time));
		}

	}

	/**
	 * Silently does nothing once the fragment is detached, because getString and getResources need
	 * an activity.
	 */
	private void createReportFromEvent(View view, boolean forShareImage) {
		if (getActivity() == null) {
			return;
		}

        boolean currentPeriod = mReportHelper.isCurrentPeriod();
        createReportForCurrentPeriod(view, forShareImage, currentPeriod);
		
	}
	
	
    private void createReportForCurrentPeriod(View view, boolean forShareImage, boolean currentPeriod) {
        ViewGroup reportContainer = (ViewGroup)view.findViewById(R.id.container_report_messages);
        reportContainer = (ViewGroup)reportContainer.findViewById(R.id.container_report_messages_current_period);

        TextView txtUpToNowCount = (TextView) reportContainer.findViewById(R.id.txt_up_to_now_count);
        TextView txtPrognosis = (TextView) reportContainer.findViewById(R.id.txt_prognosis);
        View txtPrognosisLabel = reportContainer.findViewById(R.id.txt_label_prognosis);
        TextView txtTextualPrognosis = (TextView) reportContainer.findViewById(R.id.txt_textual_prognosis);
        TextView txtLimit = (TextView) reportContainer.findViewById(R.id.txt_limit);
        TextView txtLabelLimit = (TextView) reportContainer.findViewById(R.id.txt_label_limit);
        TextView txtUpToNowLabel = (TextView) reportContainer.findViewById(R.id.txt_label_up_to_now_count);

        // Past periods have no prognosis, so its value and label are hidden and the count label
        // switches to the past wording.
        if (currentPeriod) {
            txtPrognosis.setVisibility(View.VISIBLE);
            txtPrognosisLabel.setVisibility(View.VISIBLE);
            txtUpToNowLabel.setText(getString(R.string.report_up_to_now));
        }
        else {
            txtPrognosis.setVisibility(View.GONE);
            txtPrognosisLabel.setVisibility(View.GONE);
            txtUpToNowLabel.setText(getString(R.string.report_past_count));
        }
        ((TextView) view.findViewById(R.id.txt_report_activity)).setText(mEvent.getEventName());
        int upToNowCount = mEvent.getEventCounter();
        int limit = mEvent.getCounterLimit();
        int type = mEvent.getCounterType();

        // The prognosis is computed even for past periods, where it is hidden, because the text
        // view is filled in either way.
        int prognosis = getPrognosis(upToNowCount);

        if (currentPeriod) {
            txtTextualPrognosis.setText(getTextualPrognosis(prognosis, upToNowCount, limit, type));
        }
        else {
            txtTextualPrognosis.setText(getPastResultMessage(upToNowCount, limit, type));
        }
        txtPrognosis.setText(Integer.toString(prognosis));
        txtUpToNowCount.setText(Integer.toString(upToNowCount));
        // type 0: the counter value is an upper limit
        if (type == 0) {
            txtLabelLimit.setText(getResources().getString(R.string.report_limit));
        } else {
            txtLabelLimit.setText(getResources().getString(R.string.report_target));
        }
        txtLimit.setText(Integer.toString(mEvent.getCounterLimit()));

        mHeaderSpinner = (Spinner) view.findViewById(R.id.spinner_report_time_header);
        TextView txtHeader = (TextView) view.findViewById(R.id.txt_report_header);
        // A new paging helper is created on every call, so after a share render it is bound to the
        // share view's header widgets.
        mPeriodPagingHelper = new PeriodPagingHelper(txtHeader, mHeaderSpinner, this);
        // Only the on-screen report builds the period spinner list; the share image only needs the
        // header text.
        if (!forShareImage) {
            mReportListWrapper = mPeriodPagingHelper.preparePaging(mReportHelper);
            mHeaderTuples = mReportListWrapper.tuples;
        }
        else {
            mPeriodPagingHelper.setTextHeaderForReport(mReportHelper);
        }	
    }
	
	
	/**
	 * Net count = additions minus removals, clamped at zero. Example: 2 additions and 3 removals
	 * give -1, stored as 0. The count is written into mEvent as a side effect, so this must run
	 * before the report text is built.
	 */
	private List<Instance> createInstancesFromCursor(Cursor cursor) {
        cursor.moveToFirst();

		List<Instance> instances = new ArrayList<Instance>();

		QueryResultIterable<Instance> iterate = mCupboard.withCursor(cursor).iterate(Instance.class);
		int counter = 0;
		for (Instance instance : iterate) {
			instances.add(instance);
			if (instance.getType() == Instance.Type.Addition) {
				counter++;
			} else {
				counter--;
			}
		}
		// Closed explicitly once all rows are copied into the list.
		iterate.close();

		if (counter < 0) {
			counter = 0;
		}

		mEvent.setEventCounter(counter);
		return instances;

	}

	/**
	 * For type 0 (upper limit), reaching the limit exactly still counts as achieved; for other
	 * types, reaching the target exactly is the achievement.
	 */
	public String getPastResultMessage(int upToNowCount, int limit, int type) {
		String message;
		if (type == 0) {
			if (upToNowCount > limit) {
				message = getResources().getString(R.string.report_past_exceeding);
			} else {
				message = getResources().getString(R.string.report_past_achievement);
			}
		} else {
			if (upToNowCount >= limit) {
				message = getResources().getString(R.string.report_past_achievement);

			} else {
				message = getResources().getString(R.string.report_past_miss);
			}
		}
		return message;
	}

	/**
	 * Picks a verdict from the count so far and the ratio prognosis/limit. Type 0, limit 10, count
	 * 6, prognosis 11: ratio 1.1 > 0.9 gives possible exceeding. Other types, limit 10, count 4,
	 * prognosis 8: ratio 0.8 <= 0.8 gives probable miss. A count already past the limit (type 0)
	 * or at the target (other types) decides the outcome before the ratio is used.
	 */
	public String getTextualPrognosis(int prognosis, int upToNowCount, int limit, int type) {
		String message;
		// With limit 0 the ratio becomes Infinity, or NaN when the prognosis is also 0; NaN fails
		// every comparison and falls through to the final else branch.
		double ratio = prognosis / (double) limit;
		if (type == 0) {
			if (upToNowCount > limit) {
				message = getResources().getString(R.string.report_prognosis_target_definite_exceeding);
			} else {
				if (ratio >= 1.2) {
					message = getResources().getString(R.string.report_prognosis_target_probable_exceeding);
				} else if (ratio > 0.9) {
					message = getResources().getString(R.string.report_prognosis_target_possible_exceeding);
				} else {
					message = getResources().getString(R.string.report_prognosis_on_track_upper_limit);
				}
			}
		} else {
			if (upToNowCount >= limit) {
				message = getResources().getString(R.string.report_prognosis_target_definite_achievement);
			} else {
				if (ratio <= 0.8) {
					message = getResources().getString(R.string.report_prognosis_target_probable_miss);
				} else if (ratio < 1.1) {
					message = getResources().getString(R.string.report_prognosis_target_possible_miss);
				} else {
					message = getResources().getString(R.string.report_prognosis_on_track_lower_limit);
				}
			}
		}
		return message;
	}

	private int getPrognosis(int upToNowCount) {
        return mReportHelper.getPrognosis(upToNowCount);
	}

	/**
	 * Draws a step line of the running count with one point per period bucket (as grouped by
	 * isSamePeriod), a flat limit line across the whole period, and axes sized to fit both. Reads
	 * mInstances in timestamp order, as the loader sorts them.
	 */
	private void createGraph(View view) {
		LineGraph graph = (LineGraph) view.findViewById(R.id.graph);
		graph.setUsingDips(true);

		Line eventLine = new Line();
		eventLine.setUsingDips(true);
		eventLine.setStrokeWidth(3);
		DateTime instanceTime = mReportHelper.getTarget();
		DateTime lastInstanceTime = mReportHelper.getStartOfPeriod();

		// Every graph starts at the origin, so a line with only this point means nothing has been
		// counted.
		LinePoint startPoint = new LinePoint();
		startPoint.setColor(getResources().getString(R.color.point_color));
		startPoint.setY(0);
		startPoint.setX(0);
		eventLine.addPoint(startPoint);

		int eventCounter = 0;
		// count as drawn: never below zero
		int shownCounter = 0;
		// last value added as a point of the event line
		int lastEventCounter = 0;
		// Tracks the highest plotted value so the y range covers the line's peak, not just the
		// final count.
		int upperDiagramLimit = 0;
		int limit = mEvent.getCounterLimit();
		// instanceTime is reused as a scratch DateTime; only its millis change for each instance.
		for (Instance instance : mInstances) {
			instanceTime = instanceTime.withMillis(instance.getTimestamp().getTime());

			// A point is emitted only when a bucket ends and the value changed. Example: two
			// additions in bucket 1, then one in bucket 2: on the third instance a point (bucket 1
			// time, 2) is added, and after the loop the final point (bucket 2 time, 3) is added.
			if (!mReportHelper.isSamePeriod(instanceTime, lastInstanceTime)) {
				if (lastEventCounter != shownCounter) {
					LinePoint point = new LinePoint();
					point.setColor(getResources().getString(R.color.point_color));
					point.setY(shownCounter);
					point.setX(mReportHelper.getIntValueOfTimestamp(lastInstanceTime));
					eventLine.addPoint(point);
					if (shownCounter > upperDiagramLimit) {
						upperDiagramLimit = shownCounter;
					}
					lastEventCounter = shownCounter;
				}

			}

			if (Instance.Type.Addition == instance.getType()) {
				eventCounter++;
			} else {
				eventCounter--;
			}

			// eventCounter keeps the true net value, which may go negative; only shownCounter is
			// clamped for plotting.
			if (eventCounter < 0) {
				shownCounter = 0;
			} else {
				shownCounter = eventCounter;
			}

			lastInstanceTime = instanceTime;

		}
		// Skips the closing point only when nothing was plotted beyond the origin and the count is
		// zero.
		if (eventLine.getSize() != 1 || shownCounter != 0) {
			LinePoint point = new LinePoint();
			point.setColor(getResources().getString(R.color.point_color));
			point.setY(shownCounter);
			point.setX(mReportHelper.getIntValueOfTimestamp(lastInstanceTime));
			eventLine.addPoint(point);
		}
        // A finished period is extended flat to the period end so the line spans the whole x axis.
        if (!mReportHelper.isCurrentPeriod()) {
            if (mReportHelper.getIntValueOfTimestamp(lastInstanceTime) != mReportHelper.getIntValueOfPeriodEnd()) {
                LinePoint point = new LinePoint();
                point.setColor(getResources().getString(R.color.point_color));
                point.setY(shownCounter);
                point.setX(mReportHelper.getIntValueOfPeriodEnd());
                eventLine.addPoint(point);
            }
		}

		eventLine.setColor(Color.parseColor("#FFBB33"));

		graph.removeAllLines();
		graph.setUsingDips(true);
		// In the current period an all-zero line is left out; past periods always show their line.
		if (eventCounter != 0 || !mReportHelper.isCurrentPeriod()) {
			graph.addLine(eventLine);
		}

		// From here eventCounter no longer holds the count; it becomes max(count, limit) so the y
		// range includes the limit line.
		if (eventCounter <= limit) {
			eventCounter = limit;
		}
		if (upperDiagramLimit <= eventCounter) {
			upperDiagramLimit = eventCounter;
		}

		// Keeps a minimal range of 0..2 when both values are tiny. Example: limit 1 and count 0
		// give a y range of 0 to 2.
		if (upperDiagramLimit < 2 && limit < 2) {
			upperDiagramLimit = 2;
		}

		DateTime endOfPeriod = mReportHelper.getEndOfPeriod();
		Line limitLine = new Line();
		limitLine.setUsingDips(true);
		limitLine.setStrokeWidth(1);
		limitLine.setColor(getResources().getColor(R.color.target_line));
		// The limit line is horizontal at y = limit from x = 0 to the period end; its points are
		// hidden.
		LinePoint point = new LinePoint(0, limit);
		point.setColor(getResources().getString(R.color.point_color));
		limitLine.addPoint(point);
		limitLine.addPoint(new LinePoint(mReportHelper.getIntValueOfPeriodEnd(), limit));
		limitLine.setShowingPoints(false);
		graph.addLine(limitLine);

		graph.setRangeY(0, upperDiagramLimit);
		graph.setRangeX(0, mReportHelper.getIntValueOfPeriodEnd());

		int[] shownTicksValuesY = getTicksForYAxis(upperDiagramLimit, limit);

		String[] shownTicksY = new String[shownTicksValuesY.length];

		for (int i = 0; i < shownTicksValuesY.length; i++) {
			shownTicksY[i] = Integer.toString(shownTicksValuesY[i]);
		}

		graph.setXAxisTicks(mReportHelper.getTicks(), mReportHelper.getTickLabels());
		
		graph.setYAxisTicks(shownTicksValuesY, shownTicksY);
	}

	/**
	 * Chooses a tick step for 0..upperLimit. Limit 10, upper 12: 10 % 5 == 0, so the step is 12/5
	 * = 2 and the ticks are 0,2,...,12. Limit 7, upper 9: the scores are 5: 2+2*2=6, 4: 3+4=7, 3:
	 * 1+4=5, 2: 1+4=5; 3 wins because ties keep the earlier candidate, giving step 3 and ticks
	 * 0,3,6,9.
	 */
	private int[] getTicksForYAxis(int upperLimit, int targetLimit) {
		int bestGridline = 0;
		int delta = Integer.MAX_VALUE;
		for (int preferredGridlineCount : PREFERRED_NO_OF_REPORT_GRIDLINES) {
			// is target divideable...
			if (targetLimit % preferredGridlineCount == 0) {
				int gridlineDistance = upperLimit / preferredGridlineCount;
				return getTicks(upperLimit, gridlineDistance);
			} else {
				if (targetLimit >= preferredGridlineCount) {
					// The score adds the limit's remainder to twice the remainder of upperLimit
					// over the limit; a lower score is better, and only candidates no larger than
					// the limit are scored.
					int localDelta = (targetLimit % preferredGridlineCount + ((upperLimit % targetLimit) * 2));
					if (localDelta < delta) {
						bestGridline = preferredGridlineCount;
						delta = localDelta;
					}
				}
			}
		}

		// No candidate qualified, e.g. limit 1 with upper 2; it falls back to a tick on every
		// integer: 0,1,2.
		if (bestGridline == 0) {
			return getTicks(upperLimit, 1);
		}
		return getTicks(upperLimit, (upperLimit / bestGridline));
	}

	/**
	 * Produces multiples of the step up to and including upperBoundary. Example: upper 12, step 5
	 * gives length 12/5+1 = 3, so the ticks are 0,5,10. A zero step is treated as 1 to avoid
	 * division by zero.
	 */
	private int[] getTicks(int upperBoundary, int gridlineDistance) {
		if (gridlineDistance == 0) {
			gridlineDistance = 1;
		}
		int[] ticks = new int[(upperBoundary / gridlineDistance) + 1];
		for (int i = 0; i < ticks.length; i++) {
			ticks[i] = i * gridlineDistance;
		}
		return ticks;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_fragment_report, menu);

		MenuItem shareItem = menu.findItem(R.id.menu_share_report);
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		// The share provider exists only once the menu is inflated, so this is the first point
		// where an already loaded report can be attached to it.
		setShareIntent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Revokes URI read grants on the shared report files URI that were handed out through the
		// share intent's read-permission flag.
		getActivity().revokeUriPermission(EventCounterContent.Files.CONTENT_URI, 0);
	}

	private void setShareIntent() {
		// Needs the share view, a stale intent and the menu's provider; otherwise it returns
		// without rendering anything.
		if (mShareRootView == null || mShareIntent != null || mShareActionProvider == null) {
			return;
		}
		// The detached view must be measured and laid out by hand before draw, or it would render
		// at zero size.
		mShareRootView.measure(mShareImageWidthMeasureSpec, mShareImageHeightMeasureSpec);
		mShareRootView.layout(0, 0, mShareRootView.getMeasuredWidth(), mShareRootView.getMeasuredHeight());
		mShareRootView.requestLayout();
		mShareRootView.invalidate();

		Bitmap imageBitmap = Bitmap.createBitmap(mShareImageReportWidth, mShareImageReportHeight,
                Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(imageBitmap);
		// Without an explicit background the bitmap's unpainted areas would stay transparent in
		// the PNG.
		mShareRootView.setBackgroundColor(Color.WHITE);
		mShareRootView.draw(canvas);

		createReportImage(imageBitmap);

		mShareIntent = new Intent();
		mShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		mShareIntent.setAction(Intent.ACTION_SEND);
		// The stream points at the app's files content URI rather than the file path; the read
		// grant flag lets the receiving app open it.
		mShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(EventCounterContent.Files.CONTENT_URI + "/1"));
		mShareIntent.setType("image/png");

		mShareActionProvider.setShareIntent(mShareIntent);
	}

	/**
	 * Writes the bitmap off the main thread to REPORT_FILE_NAME in the app's files directory,
	 * overwriting the previous report image. Write and close failures are only logged.
	 */
	private void createReportImage(final Bitmap imageBitmap) {
		final Context context = getActivity().getApplicationContext();
		AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
			@Override
			protected Void doInBackground(Integer... params) {
				long time = System.currentTimeMillis();
				File file = new File(context.getFilesDir(), Constants.REPORT_FILE_NAME);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					// PNG is lossless, so the quality value of 90 has no effect on the output.
					imageBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				} catch (IOException e) {
					Log.e(EventCounterApp.TAG, "error while storing image", e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							Log.e(EventCounterApp.TAG, "error while closing FileOutputStream", e);
						}
					}
				}
				if (Log.isLogEnabled()) {
					Log.v(EventCounterApp.TAG, "duration for report image: ", (System.currentTimeMillis() - time));
				}
				return null;
			}
		};

		task.execute(mSortOrder);

	}

	/**
	 * The flags let a bus update redraw only the graph in the share copy while leaving its text as
	 * last rendered.
	 */
	private void createShareImage(View shareRootView, boolean report, boolean graph) {
		if (report) {
			createReportFromEvent(shareRootView, true);
		}
		if (graph) {
			createGraph(shareRootView);
		}
		setShareIntent();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_delete: {
				menuClickDelete();
				return true;
			}

			default:
				return false;
		}
	}

	private void menuClickDelete() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// The deletion command is posted before the background delete starts, so listeners react
		// before the row is gone.
		EventBus.getDefault().post(Constants.COMMAND_DELETED);

		AsyncTask<Event, Void, Void> task = new AsyncTask<Event, Void, Void>() {
			@Override
			protected Void doInBackground(Event... events) {
				if (events != null && events.length > 0) {
					Log.v(EventCounterApp.TAG, "deleting event: ", events[0].getEventName());
					// With a database id the single event row is deleted and widgets for that id
					// are refreshed; without one, every event row with this sort order is deleted
					// and all scrolling widgets are refreshed.
					if (events[0].getId() != null) {
						mCupboard.withContext(activity).delete(EventCounterContent.Events.CONTENT_URI, events[0]);
						WidgetUtils.INSTANCE.scheduleWidgetUpdates(activity, events[0].getId());
					} else {
						activity.getContentResolver().delete(EventCounterContent.Events.CONTENT_URI,
								EventCounterContent.Events.Columns.SORT_ORDER + " = ? ",
                                new String[] { Integer.toString(events[0].getSortOrder()) });
						WidgetUtils.INSTANCE.updateAllScrollingWidgets(activity);
					}
				} else {
					Log.e(EventCounterApp.TAG, "no event to delete... - " + mSortOrder);
				}
				return null;
			}
		};
		task.execute(mEvent);
	}

	/**
	 * Applies one new instance incrementally instead of reloading: adjusts the counter by ±1
	 * without clamping at zero, appends the instance and redraws the graph and the share image;
	 * the report text is not rebuilt here.
	 */
	public void onEventMainThread(Instance instance) {
		if (Log.isLogEnabled()) {
			Log.v(EventCounterApp.TAG,
                    "new instances posted as event: " + instance.getType()
                            + ", date: " + instance.getTimestamp() + ", event_id: "
                            + instance.getEventId() + ", object: " + instance);
		}
		synchronized (mUpdatesLock) {
			if (instance.getType() == Instance.Type.Addition) {
				mEvent.setEventCounter(mEvent.getEventCounter() + 1);
			} else {
				mEvent.setEventCounter(mEvent.getEventCounter() - 1);
			}

			mInstances.add(instance);
			createGraph(mRootView);
			mShareIntent = null;
			createShareImage(mShareRootView, false, true);
		}
	}

	/**
	 * Replaces the event with the edited one; a changed timespan first re-creates the report
	 * helper, then replaceReportHelperAfterNewEvent runs in either case.
	 */
	public void onEventMainThread(Event event) {
		if (Log.isLogEnabled()) {
			Log.v(EventCounterApp.TAG, "ReportFragment - updated event: " + event.getEventName() + ", limit: "
                    + event.getCounterLimit() + ", type: " + event.getCounterType() + ", timeSpan: "
                    + event.getCounterTimespan() + ", object: " + event);
		}
		synchronized (mUpdatesLock) {
			mEvent = event;

            if (mReportHelper != null) {

                if (mEvent.getCounterTimespan() != mReportHelper.getTimespan()) {
                    initializeReportHelper(false);
                }
                replaceReportHelperAfterNewEvent();

            }
		}
	}

    @Override
    protected void restartLoader() {
        // Picks the loader by the same rule as onActivityCreated, so an event without an id is
        // reloaded by sort order.
        if (mEvent.getId() == null) {
            getLoaderManager().restartLoader(LOADER_EVENTINSTANCES_BY_SORT_ID, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_INSTANCES_BY_ID, null, this);
        }
    }

    @Override
    protected void reloadAfterCreatingNewReportHelper() {
        // Broadcasts the new target time under KEY_TIMESTAMP before the superclass reload runs.
        EventBus.getDefault().post(new Pair<String, Object>(KEY_TIMESTAMP, mReportHelper.getTarget().getMillis()));
        super.reloadAfterCreatingNewReportHelper();
    }


}
