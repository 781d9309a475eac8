/*
 * Runs one NovaTek camera request per thread. Each constructor stores the request and then calls
 * start, so every field must be set before start. run either loops over a delete list or sends one
 * GET, reads the Status in the reply, and maps command and outcome to one handler message.
 * Settings reads also fill AppContext.cmdModelList, and file-list reads send the same bundle the
 * file screen parses. The camera address is read from Constants.CAMERA_ADDRESS when each request
 * is built.
 */
package com.welnorel.wearcam.wasp.helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welnorel.wearcam.wasp.MainActivity;
import com.welnorel.wearcam.wasp.R;
import com.welnorel.wearcam.wasp.SettingActivity_NovaTek;
import com.welnorel.wearcam.wasp.models.CmdModel;
import com.welnorel.wearcam.wasp.models.FilesModels;
import com.welnorel.wearcam.wasp.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One NovaTek command over HTTP on a thread of its own, started by the constructor. The camera
 * answers each "?custom=1&cmd=" request with XML holding the command and its status (0 = done);
 * the handler then gets the message its caller waits for.
 */
public class HttpThreadHelper extends Thread {
	/** The settings the screens show: command, name and the array of its labels. */
	private static final int[] SETTING_CMDS = { 2002, 1002, 2003, 2007, 3007 };
	/**
	 * Parallel to SETTING_CMDS: the entry at each index belongs to the command at that same index,
	 * as does the entry in SETTING_ARRAYS.
	 */
	private static final String[] SETTING_NAMES = { "_MOVIE_SIZE", "_PHOTO_SIZE",
			"_MOVIE_CYCLICREC", "_MOVIE_AUDIO", "_POWEROFF_SETTING" };
	private static final int[] SETTING_ARRAYS = { R.array._MOVIE_SIZE, R.array._PHOTO_SIZE,
			R.array._MOVIE_CYCLICREC, R.array._MOVIE_AUDIO, R.array._POWEROFF_SETTING };
	/**
	 * Matches one Cmd and Status pair; a settings reply holds one pair per setting, found by
	 * calling find repeatedly.
	 */
	private static final Pattern CMD_STATUS = Pattern
			.compile("<Cmd>(\\d+)</Cmd>\\s*<Status>(-?\\d+)</Status>");
	/**
	 * The reluctant groups keep each match to one file's NAME, FPATH, SIZE and TIME, in that
	 * order.
	 */
	private static final Pattern FILE = Pattern.compile(
			"<NAME>(.*?)</NAME>\\s*<FPATH>(.*?)</FPATH>\\s*<SIZE>(.*?)</SIZE>\\s*<TIME>(.*?)</TIME>");

	private Handler handler;
	private int cmd;
	private String par;
	private String url;
	private List<FilesModels> files, resultList;
	private boolean isList;

	public HttpThreadHelper(Handler handler, int cmd, String par) {
		this.handler = handler;
		this.cmd = cmd;
		this.par = par;
		// Example: cmd 3001 with par 2 gives CAMERA_ADDRESS + ?custom=1&cmd=3001&par=2; a null or
		// empty par adds nothing.
		url = Constants.CAMERA_ADDRESS + "?custom=1&cmd=" + cmd
				+ (par == null || par.length() == 0 ? "" : "&par=" + par);
		start();
	}

	/** Deletes each of files on the camera (command 4003), reporting as AmbaA7Api.deleteFile does. */
	public HttpThreadHelper(Handler handler, int cmd, List<FilesModels> files, boolean isList,
			List<FilesModels> resultList) {
		this.handler = handler;
		this.cmd = cmd;
		this.files = files;
		this.isList = isList;
		this.resultList = resultList;
		start();
	}

	/** A request whose reply nobody waits for. */
	public HttpThreadHelper(String address, String path, String query) {
		// handler stays null, so run returns after the GET without reporting anything.
		url = address + path + query;
		start();
	}

	@Override
	public void run() {
		// Only the delete constructor sets files, so its presence selects the delete loop.
		if (files != null) {
			deleteFiles();
			return;
		}
		String reply = get(url);
		if (handler == null) {
			return;
		}
		// done needs a reply, a Cmd and Status pair in it, and a first Status of 0; a timeout, a
		// non-200 answer or a Status such as -1 all count as failure.
		boolean done = reply != null && CMD_STATUS.matcher(reply).find()
				&& statusOf(reply) == 0;
		switch (cmd) {
		case 3024:
			handler.sendEmptyMessage(done ? MainActivity.START_SESSION
					: MainActivity.ERROR_START_SESSION);
			break;
		case 3014:
			List<CmdModel> list = new ArrayList<CmdModel>();
			// A null reply is read as empty, which gives an empty list and GET_CONFIG_ERROR.
			Matcher m = CMD_STATUS.matcher(reply == null ? "" : reply);
			while (m.find()) {
				int setting = Integer.parseInt(m.group(1));
				String name = null;
				int arraysR = 0;
				// Commands missing from SETTING_CMDS keep a null name and array 0 but are still
				// listed.
				for (int i = 0; i < SETTING_CMDS.length; i++) {
					if (SETTING_CMDS[i] == setting) {
						name = SETTING_NAMES[i];
						arraysR = SETTING_ARRAYS[i];
					}
				}
				// Example: <Cmd>2002</Cmd><Status>1</Status> becomes CmdModel(2002, 1,
				// "_MOVIE_SIZE", R.array._MOVIE_SIZE).
				list.add(new CmdModel(setting, Integer.parseInt(m.group(2)), name, arraysR));
			}
			// The list is swapped in whole, and only once it is complete, so readers of the
			// volatile field never see it half filled.
			AppContext.cmdModelList = list;
			handler.sendEmptyMessage(list.isEmpty() ? MainActivity.GET_CONFIG_ERROR
					: MainActivity.GET_CONFIG_OK);
			break;
		case 3001:
			// With par 2 the code treats this command as a file list read rather than a photo.
			if ("2".equals(par)) {
				sendFileList(reply == null ? "" : reply);
			} else {
				handler.sendEmptyMessage(done ? MainActivity.TAKEPHOTO_SUCCESS
						: MainActivity.TAKEPHOTO_ERROR);
			}
			break;
		case 2001:
			// Only failure is reported for this command; success sends nothing.
			if (!done) {
				handler.sendEmptyMessage(MainActivity.RECORD_ERROR_NOVA);
			}
			break;
		case 3010:
			handler.sendEmptyMessage(done ? SettingActivity_NovaTek.FORMATTING_TRUE
					: SettingActivity_NovaTek.FORMATTING_FALSE);
			break;
		default:
			handler.sendEmptyMessage(done ? SettingActivity_NovaTek.MODIFYSUCCESS
					: SettingActivity_NovaTek.MODIFYFAILURE);
			break;
		}
	}

	/** The same message AmbaA5Api.getFileList sends: state 100, the reply text and the files. */
	private void sendFileList(String reply) {
		ArrayList<FilesModels> result = new ArrayList<FilesModels>();
		Matcher m = FILE.matcher(reply);
		while (m.find()) {
			result.add(new FilesModels(m.group(1), m.group(2), m.group(3), m.group(4)));
		}
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("state", 100);
		b.putString("sb", reply);
		b.putSerializable("result", result);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	private void deleteFiles() {
		if (isList) {
			// Example: 3 files with isList true send 109 (0, 3), then three 111s, then 107 with
			// the success count and 3.
			sendListMessage(109, 0, files.size());
		}
		int success = 0;
		boolean firstDone = false;
		for (int i = 0; i < files.size(); i++) {
			// Each file's camera path goes in the str parameter, with one request per file, in
			// list order.
			String reply = get(Constants.CAMERA_ADDRESS + "?custom=1&cmd=" + cmd + "&str="
					+ files.get(i).getmPath());
			boolean done = reply != null && statusOf(reply) == 0;
			if (done) {
				success++;
			}
			if (i == 0) {
				// Without the list, only the first file's outcome is reported: 103 if it was
				// deleted, else 104.
				firstDone = done;
			}
			// Each file is taken out of the caller's result list after its request, whatever the
			// outcome.
			resultList.remove(files.get(i));
			handler.sendEmptyMessage(111);
		}
		if (isList) {
			sendListMessage(107, success, files.size());
		} else {
			handler.sendEmptyMessage(firstDone ? 103 : 104);
		}
	}

	private void sendListMessage(int what, int done, int total) {
		Message msg = handler.obtainMessage(what, done, total);
		handler.sendMessage(msg);
	}

	/** The first Status in the reply; -1 when it has none. */
	private static int statusOf(String reply) {
		Matcher m = CMD_STATUS.matcher(reply);
		// Only the first pair counts, so a reply with several pairs reports the first Status.
		return m.find() ? Integer.parseInt(m.group(2)) : -1;
	}

	/** The reply's body on HTTP 200, else null. */
	private static String get(String address) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(8000);
			// Any other status code is treated like a network failure.
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			conn.disconnect();
			// The body is decoded as UTF-8 only after all of it is read, so a multi-byte character
			// split across two reads stays whole.
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
