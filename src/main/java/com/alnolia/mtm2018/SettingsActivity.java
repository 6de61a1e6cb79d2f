/*
 * Builds the settings list from R.xml.preferences with the deprecated PreferenceActivity API,
 * which is why onCreate suppresses deprecation warnings.
 */
package com.alnolia.mtm2018;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification settings screen. Its preferences are stored in the default SharedPreferences,
 * where Notifications seeds them and NotificationsMessagingService reads them.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
