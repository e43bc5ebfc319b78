package com.bralatia.traitementdimagesscsd;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the format of saved pictures (export_format) and the use of RenderScript
 * (enable_renderscript), both read through the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
