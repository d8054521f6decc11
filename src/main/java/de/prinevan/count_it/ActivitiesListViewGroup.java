/*
 * A LinearLayout that creates one child view per adapter item, without recycling. Through the
 * observer it exposes for registration, it rebuilds all children whenever the adapter reports
 * changed data.
 */
package de.prinevan.count_it;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class ActivitiesListViewGroup extends LinearLayout
{
    private ListAdapter adapter;
    private DataSetObserver observer;

    public ActivitiesListViewGroup(Context context)
    {
        this(context, null);
    }

    public ActivitiesListViewGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        observer = new ActivitiesDataSetObserver();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ActivitiesListViewGroup(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setAdapter(ListAdapter adapter)
    {
        this.adapter = adapter;
        loadAdapter();
    }

    /**
     * Each call appends views, so a reload must remove the existing children first, as onChanged
     * does. Every view is built with no convertView.
     */
    private void loadAdapter()
    {
        for (int i = 0, count = (adapter.getCount()); i < count; i++)
        {
            this.addView(adapter.getView(i, null, this));
        }
        // Asks the parent for a new layout, because the list's height follows the number of rows.
        this.getParent().requestLayout();
    }

    public DataSetObserver getObserver()
    {
        return observer;
    }

    class ActivitiesDataSetObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            super.onChanged();
            ActivitiesListViewGroup.this.removeAllViews();
            ActivitiesListViewGroup.this.loadAdapter();
        }

        @Override
        public void onInvalidated()
        {
            super.onInvalidated();
        }
    }
}
