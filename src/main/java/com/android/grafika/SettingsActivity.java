/*
 * Builds the settings screen from R.xml.settings; CameraCaptureActivity reloads the stored values
 * in onResume, so changes apply on returning to the camera.
 */
package com.android.grafika;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: what is drawn on the photos, kept in the default preferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
