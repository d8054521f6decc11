/*
 * Defines what a report period helper offers. A helper is bound to a target date and exposes the
 * bounds of that date's period, chart ticks and labels, headers and a prognosis. It can also
 * produce helpers for neighbouring or arbitrary periods. Two nested value types carry a window of
 * period headers around the target, together with the target's position in it.
 */
package de.prinevan.count_it.reports;

import java.util.List;

import org.joda.time.DateTime;

public interface ReportHelper {

	/**
	 * Holds a list of period headers plus bit flags telling whether more periods exist beyond
	 * either end of the list.
	 */
	public static class ReportListWrapper {
		/**
		 * The two flags are separate bits, so compareToLimit can hold either, both (20) or neither
		 * (0).
		 */
		public static final int FLAG_HAS_MORE_BEFORE = 4;
		public static final int FLAG_HAS_MORE_AFTER = 16;

		public final List<HeaderDateTimeTuple> tuples;
		public final int indexOfCurrentItem;
		public final int compareToLimit;

		public ReportListWrapper(final List<HeaderDateTimeTuple> tuples, final int compareToLimit,
				final int indexOfCurrentItem) {
			this.tuples = tuples;
			this.compareToLimit = compareToLimit;
			int idxCurrent = indexOfCurrentItem;
			// The index is shifted by one when FLAG_HAS_MORE_BEFORE is set. For example, index 3
			// with compareToLimit 20 becomes 4, while compareToLimit 16 keeps it at 3.
			if (compareToLimit != 0 && (compareToLimit & FLAG_HAS_MORE_BEFORE) != 0)
				idxCurrent++;

			this.indexOfCurrentItem = idxCurrent;
		}
	}

	public static class HeaderDateTimeTuple implements Comparable<HeaderDateTimeTuple> {
		public final DateTime dateTime;
		public final String header;

		public HeaderDateTimeTuple(final DateTime dateTime, final String header) {
			this.dateTime = dateTime;
			this.header = header;
		}

		@Override
		public String toString() {
			return header;
		}

		/**
		 * Ordering uses only dateTime, so two tuples with equal times compare as 0 even when their
		 * headers differ.
		 */
		@Override
		public int compareTo(final HeaderDateTimeTuple another) {
			return dateTime.compareTo(another.dateTime);
		}
	}

	int getTimespan();

	ReportListWrapper getListOfPeriodsAroundTarget(int size);

	boolean isFirstPeriod();

	boolean isLastPeriod();

	DateTime getPreviousPeriod();

	DateTime getNextPeriod();

	DateTime getTarget();

	DateTime getStartOfPeriod();

	DateTime getEndOfPeriod();

	int[] getTicks();

	String[] getTickLabels();

	int getIntValueOfTimestamp(DateTime timestamp);

	String getHeader(DateTime target);

	String getHeader();

	boolean isSamePeriod(DateTime timestamp, DateTime target);

	boolean isCurrentPeriod();

	int getPrognosis(int current);

	ReportHelper getNewReportHelperForTimestamp(DateTime timestamp);

	int getIntValueOfPeriodEnd();

	ReportHelper getNewReportHelperForPreviousPeriod();

	ReportHelper getNewReportHelperForNextPeriod();

	DateTime getStartOfFirstPeriod();

	DateTime getEndOfLastPeriod();
}
