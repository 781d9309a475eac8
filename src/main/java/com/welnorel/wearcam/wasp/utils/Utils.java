/*
 * Two helpers: an alert dialog with a title, a message and one confirm button, and a string read
 * from the app's default shared preferences.
 */
package com.welnorel.wearcam.wasp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import com.welnorel.wearcam.wasp.R;

public class Utils {

	public static void SimpleTipsDialog(Context context, String title, String msg) {
		// A null listener leaves the button doing nothing but closing the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.confirm, null).show();
	}

	/** The app's setting key, or null when it is unset. */
	public static String getShared(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}
}
