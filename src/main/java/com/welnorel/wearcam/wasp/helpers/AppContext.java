/*
 * Holds static state that both the screens and the camera api classes read and write, and builds
 * the api object for the camera kind saved in settings. token is volatile because api threads set
 * it while screens read it. cmdModelList is replaced whole by HttpThreadHelper after each settings
 * read rather than changed in place.
 */
package com.welnorel.wearcam.wasp.helpers;

import android.content.Context;

import com.welnorel.wearcam.wasp.api.AmbaA5Api;
import com.welnorel.wearcam.wasp.api.AmbaA7Api;
import com.welnorel.wearcam.wasp.api.NovaTekApi;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.models.CmdModel;
import com.welnorel.wearcam.wasp.utils.Constants;
import com.welnorel.wearcam.wasp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by every screen: whether the controls may be used, the A7 session token, the
 * NovaTek settings last read, and which camera kind the app talks to.
 */
public class AppContext {
	public static boolean mBuuton = false;
	public static volatile List<CmdModel> cmdModelList = new ArrayList<CmdModel>();
	/**
	 * Starts at zero; only setToken changes it.
	 */
	private static volatile int token = 0;

	public static int getToken() {
		return token;
	}

	public static void setToken(int newToken) {
		token = newToken;
	}

	/**
	 * The setting api_version (A5, A7 or NovaTek; A7 when unset) picks the camera kind. The
	 * setting camera_address, when set, replaces the camera's address.
	 */
	public static AmbaApiInterface getApiVersion(Context context) {
		String version = Utils.getShared(context, "api_version");
		AmbaApiInterface api;
		// Any other value, an unset one included, falls through to A7; NovaTek gets a new object
		// on each call, while the A5 and A7 kinds come from getInstance.
		if ("A5".equals(version)) {
			api = AmbaA5Api.getInstance(context);
		} else if ("NovaTek".equals(version)) {
			api = new NovaTekApi();
		} else {
			api = AmbaA7Api.getInstance(context);
		}
		String address = Utils.getShared(context, "camera_address");
		if (address != null && address.length() > 0) {
			// Changing this static changes the address that every later request is built from.
			Constants.CAMERA_ADDRESS = address;
		}
		return api;
	}
}
