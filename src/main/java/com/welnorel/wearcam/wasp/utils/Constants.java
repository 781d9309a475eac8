/*
 * Mutable static fields that screens and api classes read and write without locking. The address
 * fields are plain strings that request code joins onto when it builds each request, so a change
 * applies to every later request.
 */
package com.welnorel.wearcam.wasp.utils;

import android.os.Handler;

import com.welnorel.wearcam.wasp.models.FilesModels;

import java.util.ArrayList;
import java.util.List;

/**
 * Addresses of the camera and state shared between the screens and the api classes. NovaTekApi
 * replaces the addresses with its own, and the setting camera_address replaces CAMERA_ADDRESS.
 */
public class Constants {
	public static String CAMERA_ADDRESS = "http://192.168.42.1/";
	public static String FILE_URL = "DCIM/100MEDIA/";
	public static String RTSP_URL = "rtsp://192.168.42.1/live";
	public static Handler handler;
	public static String newsettingvalue = "";
	/** The camera's whole file list as last read, thumbnails included. */
	public static List<FilesModels> resultall = new ArrayList<FilesModels>();
	public static int isBrokenPipe = 0;
	public static int isReconnection = 0;
	public static boolean isCloseApp = false;
	/**
	 * Read when the file screen opens, so it reopens in the view last chosen.
	 */
	public static boolean isList = true;
	/**
	 * Reset to false each time the file screen opens.
	 */
	public static boolean isMultiSelect = false;
	public static boolean isPictures = false;
	public static boolean isRecord = false;
	public static boolean isShare = false;
	public static boolean isStartSession = false;
	public static boolean isStop_VF = false;
	public static boolean isdeleteFile = false;
}
