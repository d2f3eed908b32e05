package com.solvovan.wifi.wifichecker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that MainActivity applies to ScanService when it binds and when this screen returns.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
