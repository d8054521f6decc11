/*
 * Binds rows of an instance cursor to list items, choosing the layout and text by type: 0 shows
 * only the time, 1 and 2 show the abbreviated weekday with the date. bindView tags each row view
 * with the row id from column 0 and its cursor position. Selection is held as a set of cursor
 * positions, toggled through a view's tag and read back as positions that getIdForPosition maps to
 * ids. The cursor must be replaced through swapCursor with a type, so the layout type and the kept
 * cursor reference change together.
 */
package de.prinevan.count_it;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ActivitiesListAdapter extends CursorAdapter {
	// 0: time based, 1 and 2: date based
	private int type = 0;

	/**
	 * Set on each row view by bindView; position is the cursor position at bind time and is the
	 * key for selection.
	 */
	private static class Tag {
		long id;
		int position;

		@Override
		public String toString() {
			return "id: " + id + ", position: " + position;
		}
	}

	// TODO if we create a real model for instances we should move the Tag there
	private Cursor cursor;
	private View.OnClickListener onClickListener;
	private View.OnLongClickListener onLongClickListener;
	/**
	 * Keys are cursor positions; only selected positions are stored, deselected ones are removed.
	 */
	private SparseBooleanArray selectedItems = null;

	public ActivitiesListAdapter(Context context, View.OnClickListener onClickListener,
	                             View.OnLongClickListener onLongClickListener, Cursor c, int type) {
		// Flags 0 turn off automatic requery and content observing, so new data arrives only
		// through swapCursor.
		super(context, c, 0);

		this.type = type;
		this.onClickListener = onClickListener;
		this.onLongClickListener = onLongClickListener;
		this.selectedItems = new SparseBooleanArray();
		// Kept so getIdForPosition can move to a row; swapCursor updates it together with the
		// adapter's own cursor.
		this.cursor = c;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int res;
		// Any type outside 0 to 2 throws, both here and in bindView.
		switch (type) {
			case 0:
				res = R.layout.single_activity_time_based;
				break;
			case 1:
			case 2:
				res = R.layout.single_activity_date_based;
				break;
			default:
				throw new IllegalStateException("state must be between 0 and 2");
		}

		View result = LayoutInflater.from(context).inflate(res, parent, false);
		// Every row shares the same listeners; they find the row through getIdOfView.
		result.setOnClickListener(onClickListener);
		result.setOnLongClickListener(onLongClickListener);
		return result;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		Tag tag = new Tag();
		tag.id = cursor.getLong(0);
		tag.position = cursor.getPosition();
		view.setTag(tag);

		// recycled views may still be activated, so always apply the current selection state
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setActivated only exists from Honeycomb on; older devices show no selection state.
			view.setActivated(selectedItems.get(tag.position, false));
		}

		boolean isAddition = "Addition".equals(cursor.getString(2));
		long timestamp = cursor.getLong(3);

		switch (type) {
			case 0:
				bindTimebasedView(view, context, isAddition, timestamp);
				break;
			case 1:
			case 2:
				bindDatebasedView(view, context, isAddition, timestamp);
				break;
			default:
				throw new IllegalStateException("state must be between 0 and 2");
		}
	}

	private void bindTimebasedView(View view, Context context, boolean isAddition, long timestamp) {
		String time = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME);

		TextView txtTimestampOfActivity = ((TextView) view.findViewById(R.id.txt_timestamp_of_activity));
		txtTimestampOfActivity.setText(time);
	}

	private void bindDatebasedView(View view, Context context, boolean isAddition, long timestamp) {

		String day = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_WEEKDAY
				| DateUtils.FORMAT_ABBREV_WEEKDAY);
		String date = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_YEAR
				| DateUtils.FORMAT_SHOW_DATE);

		// Weekday and date are passed as format arguments to the string resource pattern.
		String text = context.getString(R.string.pattern_day_with_date, day, date);

		TextView txtTimestampOfActivity = ((TextView) view.findViewById(R.id.txt_timestamp_of_activity));
		txtTimestampOfActivity.setText(text);

	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	public Cursor swapCursor(Cursor cursor, int type) {
		// Set before swapping because the swap notifies the list and the rebinding reads type.
		this.type = type;
		this.cursor = cursor;
		return super.swapCursor(cursor);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Blocked so the cursor cannot change without its type.
		throw new RuntimeException("You must not call swapCursor without type argument");
	}

	public long getIdOfView(View v) {
		Tag tag = (Tag) v.getTag();
		return tag.id;
	}

	public long getIdForPosition(int position) {
		// Moves the same cursor that bindView reads; position must name an existing row.
		cursor.moveToPosition(position);
		return cursor.getLong(0);
	}

	/**
	 * Removes all selections and resets the adapters state
	 */
	public void clearAllSelection() {
		selectedItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Marks the given view as selected. If it was marked earlier it will toggle the selection
	 *
	 * @param v the selected view
	 */
	public void toggleSelection(View v) {
		Tag tag = (Tag) v.getTag();

		// Example: tapping position 3 once stores it, tapping it again deletes it, so size counts
		// only selected rows.
		if (selectedItems.get(tag.position, false)) {
			selectedItems.delete(tag.position);
		} else {
			selectedItems.put(tag.position, true);
		}
		// Makes bindView run again so activated states match the selection.
		notifyDataSetChanged();
	}

	/**
	 * Returns an array filled with all positions that are selected
	 *
	 * @return the positions
	 */
	public int[] getSelectedItems() {
		// SparseBooleanArray keeps keys ascending, so selecting 5 and then 2 returns [2, 5].
		int[] result = new int[selectedItems.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = selectedItems.keyAt(i);
		}
		return result;
	}

}
