/*
 * Posts the toast to the main looper, so worker threads such as downloads can report without
 * touching the UI themselves.
 */
package com.welnorel.wearcam.wasp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastShow {

	/** Shows the text resId from any thread. */
	public static void toastShow(final Context context, final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
