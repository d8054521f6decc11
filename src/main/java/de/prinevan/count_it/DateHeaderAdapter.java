/*
 * An ArrayAdapter of header tuples for a spinner that can add a synthetic "previous" entry before
 * the real items and a "later" entry after them. Bit flags in compareToLimit decide which extras
 * exist. getCount widens the count to match, and getItem maps a spinner position back onto the
 * list. getDropDownView sizes new drop-down rows from the longest real header, and both getView
 * and getDropDownView go through the overridden getItem, so the synthetic entries show their
 * resource text.
 */
package de.prinevan.count_it;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.prinevan.count_it.reports.ReportHelper;

import java.util.List;

/**
 * Adapter for the drop down that provides headers for each item.
 *
 */
public class DateHeaderAdapter extends ArrayAdapter<ReportHelper.HeaderDateTimeTuple> {

    /**
     * Both navigation flags are bit masks tested with &, so they combine: 0x14 requests both extra
     * entries.
     */
    public static final int FLAG_SPINNER_HAS_BACK_NAVIGATION_ITEM = 0x04;

    public static final int FLAG_SPINNER_HAS_FORWARD_NAVIGATION_ITEM = 0x10;

    private Context ctx;
    private ReportHelper.HeaderDateTimeTuple previousTuple;
    private ReportHelper.HeaderDateTimeTuple laterTuple;
    private List<ReportHelper.HeaderDateTimeTuple> objects;

    /**
     * Zero means no flag is set, and the adapter then behaves like a plain ArrayAdapter.
     */
    private int compareToLimit = 0;
    private int containerResId;
    private int textViewResId;
    private int currentReportIdx = -1;
    private LayoutInflater inflater;

    public DateHeaderAdapter(Context context, int resource, int textViewResourceId,
                             List<ReportHelper.HeaderDateTimeTuple> objects, int currentReportIdx, int compareToLimit) {
        super(context, resource, textViewResourceId, objects);

        this.currentReportIdx = currentReportIdx;
        containerResId = resource;
        this.textViewResId = textViewResourceId;
        this.objects = objects;
        this.ctx = context;
        this.compareToLimit = compareToLimit;

        // The navigation tuples pass null as their first field and take only a header text from
        // resources. They are not in objects, so super never returns them.
        previousTuple = new ReportHelper.HeaderDateTimeTuple(null, context.getString(R.string.report_spinner_select_previous));
        laterTuple = new ReportHelper.HeaderDateTimeTuple(null, context.getString(R.string.report_spinner_select_later));

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only real items are measured, not the two navigation labels. Every item's header must be
        // non-null, or length() throws here.
        maxChars = 0;
        for (int i = 0; i < objects.size(); i++) {
            int currentHeaderLength = objects.get(i).header.length();
            if (currentHeaderLength > maxChars) {
                maxChars = currentHeaderLength;
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public ReportHelper.HeaderDateTimeTuple getItem(int position) {

        if (compareToLimit == 0) {
            return super.getItem(position);
        }

        // Example with both flags and 3 objects: getCount is 5. Position 0 gives previousTuple,
        // positions 1 to 3 map to items 0 to 2, and position 4 (3 + 1) gives laterTuple.
        int idxOffset = 0;

        if ((compareToLimit & FLAG_SPINNER_HAS_BACK_NAVIGATION_ITEM) != 0) {
            idxOffset = 1;
            if (position == 0) {
                return previousTuple;
            }
        }
        // With only the forward flag the offset stays 0, so the later entry sits at position
        // objects.size().
        if ((compareToLimit & FLAG_SPINNER_HAS_FORWARD_NAVIGATION_ITEM) != 0
            && position == objects.size() + idxOffset) {
            return laterTuple;
        }

        return super.getItem(position - idxOffset);
    }

    private int maxChars = 0;

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Width and appearance are applied only to newly inflated rows. Recycled rows keep them
        // and reuse the holder stored in the tag.
        if (convertView == null) {
            convertView = super.getDropDownView(position, convertView, parent);

            // min width is based on the longest header
            TextView tView = (TextView) convertView;
            // getTextSize is in pixels and is read before the Large appearance is applied.
            // Example: 12 chars at 24 px gives a minimum width of 288 px.
            int minWidth = (int) (maxChars * tView.getTextSize());
            tView.setMinWidth(minWidth);

            tView.setTextAppearance(ctx, android.R.style.TextAppearance_Large);

            viewHolder = new ViewHolder();

            // convertView is cast to TextView, so this lookup only finds a view if textViewResId
            // is that same view's id. A null result would fail at setText below.
            viewHolder.header = (TextView) convertView.findViewById(textViewResId);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The text is set again because recycled rows skip super.getDropDownView. getItem resolves
        // the navigation labels.
        ReportHelper.HeaderDateTimeTuple tuple = getItem(position);

        viewHolder.header.setText(tuple.header);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The Large appearance is applied on every call, recycled or not, so the closed spinner
        // always matches the drop-down rows.
        TextView tView = (TextView) super.getView(position, convertView, parent);

        tView.setTextAppearance(ctx, android.R.style.TextAppearance_Large);

        return tView;
    }

    @Override
    public int getCount() {
        // super.getCount counts only the real items. One is added for each navigation flag set,
        // which keeps positions in line with getItem.
        int cnt = super.getCount();
        if ((compareToLimit & FLAG_SPINNER_HAS_FORWARD_NAVIGATION_ITEM) != 0) {
            cnt++;
        }
        if ((compareToLimit & FLAG_SPINNER_HAS_BACK_NAVIGATION_ITEM) != 0) {
            cnt++;
        }
        return cnt;
    }


    static class ViewHolder {
        public TextView header;
    }
}
