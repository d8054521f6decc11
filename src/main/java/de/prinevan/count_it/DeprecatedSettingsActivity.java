package de.prinevan.count_it;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen below API 11, where PreferenceFragment does not exist. Same preferences as
 * SettingsActivity.
 */
public class DeprecatedSettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
