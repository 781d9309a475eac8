/*
 * Serializable so that a list of these can travel in a Bundle, as the file-list message does. The
 * four strings are fixed at construction; only the download flag changes, and UpdateApkThread sets
 * it false when a download fails.
 */
package com.welnorel.wearcam.wasp.models;

import java.io.Serializable;

/**
 * A file on the camera's card or in the phone's download folder.
 */
public class FilesModels implements Serializable {
	private String mText;
	private String mPath;
	private String mSize;
	private String mTime;
	private boolean download = false;

	public FilesModels(String text, String path, String size, String time) {
		mText = text;
		mPath = path;
		mSize = size;
		mTime = time;
	}

	public String getmText() {
		return mText;
	}

	public String getmPath() {
		return mPath;
	}

	public String getmSize() {
		return mSize;
	}

	public String getmTime() {
		return mTime;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}
}
