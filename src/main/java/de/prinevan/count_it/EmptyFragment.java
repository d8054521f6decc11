/*
 * A placeholder pane that shows either a message or a loading spinner, chosen by two flags.
 * newInstance packs the flags into the arguments, onCreate reads them, and onCreateView applies
 * them. setListAvailable changes the list flag later and redraws.
 */
package de.prinevan.count_it;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EmptyFragment extends Fragment {

    private static final String KEY_LIST_AVAILABLE = "keyListAvailable";
    private static final String KEY_FOR_REPORTS = "keyForReports";

    private boolean mIsListAvailable = false;
    private boolean mIsForReports = false;

    private TextView mEmptyText;
    private View mOverlayContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is dereferenced directly, so the fragment must be created through
        // newInstance or given equivalent arguments.
        mIsListAvailable = getArguments().getBoolean(KEY_LIST_AVAILABLE, false);
        mIsForReports = getArguments().getBoolean(KEY_FOR_REPORTS, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_empty, container, false);

        mOverlayContainer = (ViewGroup) rootView.findViewById(R.id.container_spinner_frame);
        mEmptyText = (TextView) rootView.findViewById(R.id.txt_emptyview_text);

        changeEmptyText();

        return rootView;
    }

    /**
     * For reports: with a list, the spinner overlay is hidden and a "no report selected" message
     * is shown; without a list, the overlay and spinner are shown and the text is hidden.
     * Otherwise only the message text changes and visibility is left untouched.
     */
    private void changeEmptyText() {

        if (mIsForReports) {
            if (mIsListAvailable) {
                mOverlayContainer.findViewById(R.id.progress_empty_spinner).setVisibility(View.GONE);
                mOverlayContainer.setVisibility(View.GONE);
                mEmptyText.setVisibility(View.VISIBLE);
                mEmptyText.setText(R.string.empty_no_report_selected);
            } else {
                if (getActivity() != null) {
                    mOverlayContainer.setVisibility(View.VISIBLE);
                    mOverlayContainer.findViewById(R.id.progress_empty_spinner).setVisibility(View.VISIBLE);
                    mEmptyText.setVisibility(View.GONE);
                }
            }
        } else {
            if (mIsListAvailable) {
                mEmptyText.setText(R.string.empty_no_detail_selected);
            } else {
                mEmptyText.setText(R.string.empty_no_list_available);
            }
        }
    }

    public static final EmptyFragment newInstance(boolean forReports, boolean isListAvailable) {
        EmptyFragment f = new EmptyFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_LIST_AVAILABLE, isListAvailable);
        args.putBoolean(KEY_FOR_REPORTS, forReports);
        f.setArguments(args);
        return f;
    }

    /**
     * Call this only after onCreateView, because changeEmptyText uses the views. The new value is
     * not written back to the arguments, so a recreated fragment reverts to the original flag.
     */
    public void setListAvailable(boolean isListAvailable) {
        mIsListAvailable = isListAvailable;
        changeEmptyText();
    }
}
