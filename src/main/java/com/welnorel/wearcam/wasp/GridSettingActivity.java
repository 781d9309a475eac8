/*
 * A preference screen loaded from R.xml.gridperference whose wifi_grid entry opens the system
 * Wi-Fi settings when tapped; the API object from AppContext.getApiVersion is fetched once at
 * creation.
 */
package com.welnorel.wearcam.wasp;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;

public class GridSettingActivity extends PreferenceActivity {

	PreferenceScreen wifi_grid;
	AmbaApiInterface api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.gridperference);
		
		api = AppContext.getApiVersion(this);
		
		PreferenceManager manager =  getPreferenceManager();
		wifi_grid = (PreferenceScreen) manager.findPreference("wifi_grid");

		// Returning false leaves the click not marked as handled, so the preference's own click
		// handling still runs after the Wi-Fi settings screen is started.
		wifi_grid.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
				return false;
			}
		});
	}
}
