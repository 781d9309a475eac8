/*
 * Small helpers shared by the camera screens: an HTTP check handed to SettingActivity, a check of
 * an A7 JSON reply, a regex scan of the camera's HTML folder listing into FilesModels, and the
 * phone's download folder.
 */
package com.welnorel.wearcam.wasp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import com.welnorel.wearcam.wasp.SettingActivity;
import com.welnorel.wearcam.wasp.json.JSONException;
import com.welnorel.wearcam.wasp.json.JSONUtilities;
import com.welnorel.wearcam.wasp.models.FilesModels;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HDCamUtils {
	/** One row of the camera's folder listing: name, size and time. */
	private static final Pattern LISTING_ROW = Pattern.compile(
			"<a href=\"([^\"]+)\">[^<]*</a></td><td>([^<]*)</td><td>([^<]*)</td>");

	/** True when the camera answers the GET with HTTP 200; false on any failure. */
	public static boolean executeHttpGet(String url) {
		try {
			return SettingActivity.executeHttpGet(url);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static ProgressDialog showProgressDialog(Context context) {
		return ProgressDialog.show(context, "", "");
	}

	/** True when reply is msgId's reply and its rval is 0. */
	public static boolean isSuccess(String reply, int msgId) {
		try {
			Map map = (Map) JSONUtilities.parse(reply);
			// Comparing the String.valueOf forms makes a numeric 0 from JSON equal to "0"; a
			// missing key gives "null" and fails the check.
			return map != null && String.valueOf(msgId).equals(String.valueOf(map.get("msg_id")))
					&& "0".equals(String.valueOf(map.get("rval")));
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Adds a file for each row of the camera's folder listing page in sb, from index start on; each
	 * file's path is FILE_URL plus its name.
	 */
	public static void listAddItem(StringBuilder sb, int start, List<FilesModels> list) {
		Matcher m = LISTING_ROW.matcher(sb);
		// The region skips the text before start, so an earlier part of the page is not scanned
		// again.
		m.region(start, sb.length());
		while (m.find()) {
			list.add(new FilesModels(m.group(1), Constants.FILE_URL + m.group(1), m.group(2), m.group(3)));
		}
	}

	/** The phone folder that downloads go to, made if missing. */
	public static String getFilePath() {
		// The folder is WearCam inside the public DCIM directory; FilesListActivity lists this
		// same folder for the phone grid.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WearCam");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
