/*
 * Builds its screen from the preferences XML resource; PreferenceActivity then writes each changed
 * value to the default shared preferences by itself.
 */
package com.solvavan.rremote;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Vibration and channel row settings, stored in the default preferences that the remote reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
