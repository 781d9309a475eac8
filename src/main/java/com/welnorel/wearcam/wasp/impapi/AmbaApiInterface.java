/*
 * Declares the operations that every camera kind implements, so a screen can hold one
 * AmbaApiInterface without knowing which camera it talks to. Most methods report through the
 * handler passed in; readSDFile and loadFrames also return a value directly.
 */
package com.welnorel.wearcam.wasp.impapi;

import android.graphics.Bitmap;
import android.os.Handler;

import com.welnorel.wearcam.wasp.models.FilesModels;
import com.welnorel.wearcam.wasp.models.PrencesMode;

import java.util.List;

/**
 * What every camera kind (A5, A7, NovaTek) offers the screens. Results reach the screens as
 * messages on the handler they pass in.
 */
public interface AmbaApiInterface {

	void startSession(Handler handler, boolean isVideoRecord);

	void stopSession();

	void takePhoto(Handler handler);

	void startRecord(Handler handler, boolean isRecord);

	void getConfig(Handler handler);

	void sendBackToCMD();

	void formatSD(Handler handler);

	void getSingleConfigOption(Handler handler, PrencesMode param);

	List<FilesModels> readSDFile(Handler handler);

	void sendConfigWithPrarm(String type, String param, Handler handler);

	/**
	 * Callers pass a copy as resultList when the shown list must stay unchanged, as
	 * FilesListActivity does.
	 */
	void deleteFile(List<FilesModels> delel, Handler handler, boolean isList, List<FilesModels> resultList);

	Bitmap loadFrames(Handler handler);

	void RESET_VF();

	void getFileList(Handler handler);
}
