/*
 * Shows the preference screen inflated from the preferences resource, logging each creation.
 */
package de.lanrotro.uforadar;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

/**
 * Preferences
 */
public class PrefsActivity extends PreferenceActivity {

	private static final String APP_TAG = "de.lanrotro.uforadar";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.i(APP_TAG, "PrefsActivity");
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.layout.preferences);
	}
}
