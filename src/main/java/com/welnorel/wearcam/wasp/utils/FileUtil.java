/*
 * Builds a folder under the app's data directory, the parent of getFilesDir; mkdirs leaves a
 * folder that already exists as it is.
 */
package com.welnorel.wearcam.wasp.utils;

import android.content.Context;

import java.io.File;

public class FileUtil {

	/** The app's internal folder name, beside its files and cache folders, made if missing. */
	public static String getInternalCachePath(Context context, String name) {
		File dir = new File(context.getFilesDir().getParentFile(), name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
