package com.ericsson.uecontrol.gui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ericsson.uecontrol.R;

/**
 * The settings screen; MainActivity reacts to the changed preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
