package com.talmenex.jeeran;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences screen opened from the settings hub. Its preferences (res/xml/preferences.xml)
 * are kept in the default shared preferences, which App.pref reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
