/*
 * Builds the about dialog from the resource ids passed to newInstance. The ids travel in the
 * fragment's argument bundle, and onCreateDialog reads them by fixed position to assemble the
 * title and the message text. Each title string is paired with the content string at the same
 * index, so the contents array must have at least as many entries as the titles array, or the
 * lookup throws.
 */
package de.prinevan.count_it.about;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * About dialog. The resource ids come in one array ending in -1: titles array, contents array,
 * about text, app name, copyright.
 */
public class AboutFragment extends DialogFragment {

    private static final String KEY_RES_IDS = "keyResIds";
    private static final String KEY_FLAG = "keyFlag";

    private static final int IDX_TITLES = 0;
    private static final int IDX_CONTENTS = 1;
    private static final int IDX_ABOUT_TEXT = 2;
    private static final int IDX_APP_NAME = 3;
    private static final int IDX_COPYRIGHT = 4;

    /**
     * Keeping the ids in the argument bundle rather than in fields lets the framework hand them
     * back when it recreates the fragment.
     */
    public static AboutFragment newInstance(int[] resIds, boolean flag) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putIntArray(KEY_RES_IDS, resIds);
        args.putBoolean(KEY_FLAG, flag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] resIds = getArguments().getIntArray(KEY_RES_IDS);
        Resources res = getResources();

        String[] titles = res.getStringArray(resIds[IDX_TITLES]);
        String[] contents = res.getStringArray(resIds[IDX_CONTENTS]);

        StringBuilder text = new StringBuilder(res.getString(resIds[IDX_ABOUT_TEXT]));
        for (int i = 0; i < titles.length; i++) {
            text.append("\n\n").append(titles[i]).append("\n").append(contents[i]);
        }
        text.append("\n\n").append(res.getString(resIds[IDX_COPYRIGHT]));

        // The title takes the app name by resource id, and the OK button has no listener, so a tap
        // only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(resIds[IDX_APP_NAME])
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
