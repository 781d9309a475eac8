/*
 * Streams an HTTP download straight into a file, 8 KB at a time, on the thread its constructor
 * starts; every field is set before start, so run sees them all. Success reaches the adapter's
 * listener through a post to the main looper, while failure is reported through ToastShow.
 */
package com.welnorel.wearcam.wasp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welnorel.wearcam.wasp.R;
import com.welnorel.wearcam.wasp.adapter.FilesListAdapter;
import com.welnorel.wearcam.wasp.models.FilesModels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into dir + name on a thread of its own, started by the constructor, then tells
 * listener on the main thread. A failed download leaves no file, clears the file's download flag
 * and says so.
 */
public class UpdateApkThread extends Thread {
	private String url;
	private File target;
	private Context context;
	private FilesModels file;
	private int position;
	private FilesListAdapter.onDownloadLisener listener;

	public UpdateApkThread(String url, String dir, String name, Context context, FilesModels file,
			int position, FilesListAdapter.onDownloadLisener listener) {
		this.url = url;
		this.target = new File(dir, name);
		this.context = context;
		this.file = file;
		this.position = position;
		this.listener = listener;
		start();
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(8000);
			// A non-200 answer is turned into an IOException, so it takes the same cleanup path as
			// a network error.
			if (conn.getResponseCode() != 200) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			// The output is opened only after the status check, so a refused download never
			// creates the file.
			OutputStream out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			conn.disconnect();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.downLoadSuccess(position, file);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			// Removes a partial file; delete just returns false when no file exists.
			target.delete();
			// The flag is cleared on the caller's own FilesModels object, which its list still
			// holds.
			file.setDownload(false);
			ToastShow.toastShow(context, R.string.download_failure);
		}
	}
}
