/*
 * Maps camera operations onto numeric command codes, passed to a new HttpThreadHelper together
 * with the caller's Handler and a parameter string; building the helper is the whole body of each
 * such method. The constructor first rewrites shared Constants for the camera endpoints, so they
 * change for all readers as soon as one instance exists. Several operations, including
 * stopSession, getSingleConfigOption and loadFrames, do nothing or return null here.
 */
package com.welnorel.wearcam.wasp.api;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.welnorel.wearcam.wasp.helpers.HttpThreadHelper;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.models.FilesModels;
import com.welnorel.wearcam.wasp.models.PrencesMode;
import com.welnorel.wearcam.wasp.utils.Constants;

import java.util.List;

public class NovaTekApi implements AmbaApiInterface{
	Bitmap bitmap = null;

	/**
	 * Overwrites shared Constants for every reader. RTSP_URL is assigned twice and the second
	 * value, the live stream, wins; FILE_URL uses backslash separators.
	 */
	public NovaTekApi() {
		super();
		System.out.println("NovaTekApi  - manager    ======");
		Constants.CAMERA_ADDRESS = "http://192.168.1.254/";
		Constants.RTSP_URL = "rtsp://192.168.1.254/CARDV/MOVIE/2014_1107_162229_022.MOV";
		Constants.RTSP_URL = "rtsp://192.168.1.254:554/xxx.mov";
		Constants.FILE_URL = "\\CARDV\\MOVIE\\";
	}

	@Override
	public void startSession(Handler handler, boolean isVideoRecord) {
		new HttpThreadHelper(handler, 3024, "");
	}

	@Override
	public void stopSession() {
		
	}

	@Override
	public void takePhoto(final Handler handler) {
		// Uses the same command code as getFileList; only the parameter differs ("0" here, "2"
		// there).
		new HttpThreadHelper(handler, 3001, "0");
	}

	@Override
	public void startRecord(final Handler handler, final boolean isRecord) {

		if (isRecord) {
			// isRecord true sends parameter "0" and false sends "1", both with command 2001.
			new HttpThreadHelper(handler, 2001, "0");
		} else {
			new HttpThreadHelper(handler, 2001, "1");
		}
	
	
	}

	@Override
	public void getConfig(final Handler handler) {

		new HttpThreadHelper(handler, 3014, "");


	}

	@Override
	public void formatSD(final Handler handler) {

		new HttpThreadHelper(handler, 3010, "1");

	}
	@Override
	public void getFileList(Handler handler) {
		new HttpThreadHelper(handler, 3001, "2");

	}

	@Override
	public void getSingleConfigOption(final Handler handler, PrencesMode param) {


	}

	@Override
	public void sendConfigWithPrarm(final String cmd, final String param, final Handler handler) {

		// cmd must be a decimal integer; anything else throws NumberFormatException on the calling
		// thread before any helper is created.
		new HttpThreadHelper(handler, Integer.valueOf(cmd), param);
	
	}

	@Override
	public List<FilesModels> readSDFile(Handler handler) {
		return null;
	}

	@Override
	public void RESET_VF() {

	}

	@Override
	public void sendBackToCMD() {
		
	}

	@Override
	public void deleteFile(final List<FilesModels> delresult,
			final Handler handler, final boolean isList, final List<FilesModels> resultList) {
	
       new HttpThreadHelper(handler, 4003, delresult, isList, resultList);

	}

	@Override
	public Bitmap loadFrames(final Handler handler) {

		return null;
	}


	/**
	 * Delays delivery by time milliseconds and skips sending when handler is null.
	 */
	private void sendMyMessage(Handler handler, int what, int time) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			handler.sendMessageDelayed(msg, time);
		}
	}



}
