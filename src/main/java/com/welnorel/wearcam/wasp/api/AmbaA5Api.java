/*
 * Controls a Wi-Fi camera over HTTP and a TCP socket and reports each outcome to an Android
 * Handler as a Message code. Most commands start a worker thread that sends a cgi-bin GET through
 * HDCamUtils and then posts a success or error code, while stopSession and formatSD block the
 * calling thread instead. File browsing shares one static list: executeHttpGet rebuilds it from
 * the camera's listing, getFileList hands out a copy, and deleteFile trims it after deleting
 * through token-based JSON messages on the socket. Session state is published in
 * Constants.isStartSession, and deleteFile stops the HTTP session before using the socket and
 * restarts it when the socket stop succeeds or no token was obtained.
 */
package com.welnorel.wearcam.wasp.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welnorel.wearcam.wasp.MainActivity;
import com.welnorel.wearcam.wasp.SettingActivity;
import com.welnorel.wearcam.wasp.helpers.SocketManager;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.models.FilesModels;
import com.welnorel.wearcam.wasp.models.PrencesMode;
import com.welnorel.wearcam.wasp.utils.Constants;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class AmbaA5Api implements AmbaApiInterface {
	/**
	 * Holds the instance that getInstance returns; the Context passed on later calls is ignored,
	 * so the first caller's Context is the one kept.
	 */
	static AmbaA5Api api;
	Context mContext;
	private boolean video_recoding = false;
	int i = 0;
	/**
	 * Body of the last listing request answered with 200, its lines joined without separators; it
	 * stays null until one succeeds, and getFileList then sends an empty string.
	 */
	private static StringBuilder sb;
	/**
	 * Last decoded preview frame. loadFrames returns this field, so after a timeout or other
	 * exception the caller gets the previous frame, or null if none was decoded yet.
	 */
	Bitmap bitmap = null;
	SocketManager socket ;
	public AmbaA5Api(Context context) {
		this.mContext = context;
		socket = SocketManager.getInstance();
	}

	public static AmbaA5Api getInstance(Context context) {
		if (api == null) {
			api = new AmbaA5Api(context);
		}
		return api;
	}

	@Override
	public void startSession(final Handler mHandler , final boolean startRecord) {

		new Thread() {
			@Override
			public void run() {
				// Posted at the end whether or not the request succeeded; on success it carries
				// the startRecord flag under isRecord.
				Message msg = new Message();
				System.out.println("startSession  isVideoRecord --------" + startRecord);

				boolean isStartSession = HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS + "cgi-bin/cgi?CMD=SESSION_START");
				if (isStartSession) {
					// Set before the message is posted, so the handler already sees the updated
					// flag.
					Constants.isStartSession = true;
					msg.what = MainActivity.START_SESSION;
					Bundle bundle = new Bundle();
					bundle.putBoolean("isRecord", startRecord);
					msg.setData(bundle);
				} else {
					Constants.isStartSession = false;
					msg.what = MainActivity.ERROR_START_SESSION;
					// On failure the handler gets CONNECTTIMEOUT after 60 ms as well as
					// ERROR_START_SESSION.
					sendMyMessage(mHandler, MainActivity.CONNECTTIMEOUT, 60);
				}
				// With a null handler, as deleteFile passes, the call only updates the flag.
				if (mHandler != null)
					mHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void stopSession() {
		// Runs on the calling thread and only logs the outcome, so callers learn nothing about a
		// failure.
		boolean isStopSession = HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS + "cgi-bin/cgi?CMD=SESSION_STOP");
		if (isStopSession) {
			System.out.println("SESSION_STOP  yes");
		} else {
			System.out.println("SESSION_STOP  no");
		}
	}

	@Override
	public void takePhoto(Handler mHandler) {
		takePicture(mHandler);
	}

	private void takePicture(final Handler mHandler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// TAKEPHOTO_SUCCESS or TAKEPHOTO_ERROR is posted with no delay, chosen only by the
				// result of this request.
				boolean isTaken = HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS
						+ "cgi-bin/cgi?CMD=TAKE_PHOTO");
				sendMyMessage(mHandler, isTaken ? MainActivity.TAKEPHOTO_SUCCESS
						: MainActivity.TAKEPHOTO_ERROR, 0);
			}
		}).start();
	}

	@Override
	public void startRecord(final Handler handler, final boolean isRecord) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isStartRecord = false;
				System.out.println("startRecord  isRecord --------"
						+ isRecord);
				System.out.println("startRecord  i --------" + i);
				// isRecord true means a recording is running and this call stops it; false starts
				// one. The handler is used without a null check here, unlike in startSession.
				if (isRecord) {
					System.out.println("停止录像！");
					// Drops queued UPDATATIMER messages so none is handled after the stop.
					handler.removeMessages(MainActivity.UPDATATIMER);
					// Restart the session only on every other stop
					if (i <= 0) {
						startSession(handler, true);

						// Trace with i starting at 0: the first stop restarts the session and sets
						// i to 1, the second only resets i to 0, and the third restarts again;
						// each restart also posts START_SESSION with isRecord true to the same
						// handler.
						i++;
					} else {
						i = 0;
					}

					Bundle dataBundler = new Bundle();
					dataBundler.putBoolean("isRecord", false);
					Message msg = new Message();
					msg.setData(dataBundler);
					msg.what = MainActivity.STOPRECORD;
					// STOPRECORD is queued before the STOP_RECORD request is made, so it may be
					// handled before that request returns.
					handler.sendMessageDelayed(msg, 60);

					isStartRecord = false;
					video_recoding = false;
					HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS
							+ "cgi-bin/cgi?CMD=STOP_RECORD");

				} else {
					video_recoding = true;
					isStartRecord = HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS
							+ "cgi-bin/cgi?CMD=START_RECORD");

					if (isStartRecord) {
						Message mm2 = new Message();
						mm2.what = MainActivity.UPDATATIMER;
						// A successful start is followed by UPDATATIMER after 10 ms; a failed
						// start gets STOPRECORD after 60 ms with no isRecord extra.
						handler.sendMessageDelayed(mm2, 10);

					} else {
						Message msg = new Message();
						msg.what = MainActivity.STOPRECORD;
						handler.sendMessageDelayed(msg, 60);
					}
				}
			}
		}).start();
	}

	@Override
	public void getConfig(final Handler handler) {

		new Thread() {
			@Override
			public void run() {
				String wifiUrl = Constants.CAMERA_ADDRESS + "pref/config";
				String resultData = "";
				URL url = null;
				try {
					url = new URL(wifiUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				if (url != null) {
					HttpURLConnection urlConnection = null;
					try {
						urlConnection = (HttpURLConnection) url
								.openConnection();
						InputStream in = urlConnection.getInputStream();
						InputStreamReader isr = new InputStreamReader(in);
						BufferedReader buffered = new BufferedReader(isr);
						String inputLine = null;
						while ((inputLine = buffered.readLine()) != null) {
							// Lines are joined with no separator, so line breaks in the response
							// are dropped.
							resultData += inputLine;
						}

						// An empty body is only logged; the handler gets no message then, nor on
						// an IOException.
						if (resultData.equals("")) {
							System.out.println("\u00fb\u0221\ufffd\ufffd\ufffd\ufffd\ufffd");
						} else {
							System.out.println("resultData>>>>>>>>>>>>>>>"
									+ resultData);
							Message msg = new Message();
							msg.what = MainActivity.GET_CONFIG_OK;
							Bundle data = new Bundle();
							// The result is stored with the full URL string as its key, so a
							// receiver must read it with the same CAMERA_ADDRESS + pref/config
							// value.
							data.putString(wifiUrl, resultData);
							msg.setData(data);
							handler.sendMessage(msg);
						}

						isr.close();
					} catch (IOException e) {
						System.out.println("IOException");
						e.printStackTrace();
					} finally {
						// A read that fails partway closes the connection and its stream too.
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}

				} else {
					System.out.println("url null");
				}
			}
		}.start();
	}

	@Override
	public void sendBackToCMD() {

	}

	@Override
	public void formatSD(Handler handler) {
		// Runs on the calling thread and blocks until the camera answers; the handler must be
		// non-null.
		boolean isFormat = HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS
				+ "cgi-bin/cgi?CMD=FORMAT_SD");

		Message msg = new Message();
		msg.what = SettingActivity.FORMAT;
		Bundle data = new Bundle();
		data.putBoolean("isFormat", isFormat);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	@Override
	public void getSingleConfigOption(Handler mHandler, PrencesMode prenceMod) {

	}

	@Override
	public ArrayList<FilesModels> readSDFile(Handler mHandler) {
		return null;
	}

	@Override
	public void sendConfigWithPrarm(String pref, String value, Handler mHandler) {
	}

	/**
	 * Shared file list. executeHttpGet refills it, deleteFile removes from it, and getFileList
	 * hands a copy of it to the handler, each under the list's lock.
	 */
	private static ArrayList<FilesModels> result = new ArrayList<FilesModels>();

	@Override
	public void deleteFile(final List<FilesModels> delel, final Handler handler,
			final boolean isList, List<FilesModels> resultList) {
		// Posted on the caller's thread before any work, with arg1 0 and arg2 the number of files
		// requested.
		sendListMessage(handler, 109, 0, delel.size());
		new Thread() {
			@Override
			public void run() {
				// The HTTP session is stopped before the socket exchange begins.
				stopSession();
				String res = null;
				String path;
				Map<String, Object> map = new HashMap<String, Object>();
				// msg_id 1 with token 0 asks the socket for a token; param[0] of the reply is
				// reused as the token in each request below.
				map.put( "msg_id",1 );
				map.put( "token",0 );
				res = socket.sendTCP(map);

				JSONObject json;
				JSONArray arr = null;
				String arrs = null;
                // Any failure here, such as no reply, bad JSON or a missing or empty param, leaves
                // arrs null and takes the else branch.
                try {
                    json = new JSONObject(res);
                    arr = json.getJSONArray("param");
                    System.out.println("deleteFile   res "+res);
                    arrs = String.valueOf(arr.get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if(arrs!=null){
                    int[] derval = new int[delel.size()];
                    // A file counts as deleted only once the camera answers rval 0 for it.
                    Arrays.fill(derval, -1);
                    for (int i = 0; i < delel.size(); i++) {
                        try {
                            String de = null;
                            Map<String, Object> del = new HashMap<String, Object>();
                            // Names are looked up under the fixed DCIM/100MEDIA folder; param_size
                            // is the path length in characters, so DCIM/100MEDIA/A.MP4 gives 19.
                            path = "DCIM/100MEDIA/"+delel.get(i).getmText();
                            del.put( "msg_id", 10 );
                            del.put( "token", arr.get(0) );
                            del.put( "param", path );
                            del.put( "param_size", path.length() );
                            System.out.println("path "+path);
                            de = socket.sendTCP(del);

                            JSONObject dejson = new JSONObject(de);
                            derval[i] = dejson.getInt("rval");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The entry leaves the shared list whether or not the camera answered rval
                        // 0, and 111 is posted once per file after each attempt.
                        synchronized (result) {
                            result.remove(delel.get(i));
                        }

                        handler.sendEmptyMessage(111);
                    }


                    int succes = 0;
                    // Example: replies 0, error and 0 for three files give succes 2, so 107
                    // carries arg1 2 and arg2 3.
                    for (int i = 0; i < derval.length; i++) {
                        if (derval[i] == 0) {
                            succes++;
                        }
                    }
                    if (isList) {
                        sendListMessage(handler, 107, succes, delel.size());
                    } else {
                        // With isList false only the first file's result decides between 103 and
                        // 104.
                        if (derval[0] == 0) {
                            handler.sendEmptyMessage(103);
                        } else {
                            handler.sendEmptyMessage(104);
                        }
                    }




                    try {
                        Map<String, Object> stop = new HashMap<String, Object>();
                        // msg_id 2 with the token ends the socket session; the HTTP session is
                        // restarted only when that reply has rval 0.
                        stop.put( "msg_id", 2 );
                        stop.put( "token", arr.get(0) );
                        String stopStr = socket.sendTCP(stop);
                        System.out.println("stopStr   - "+stopStr);

                        JSONObject stopjson = new JSONObject(stopStr);
                        if(stopjson.getInt("rval")==0){
                            startSession(null,false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // No token (no reply, or one that does not parse): the session stopped above
                    // is restarted all the same.
                    startSession(null, false);
                }

                // Both branches post 104, which follows the 107, 103 or 104 already sent when a
                // token was obtained.
                if (isList) {
                    handler.sendEmptyMessage(104);
                } else {
                    handler.sendEmptyMessage(104);
                }
			}
		}.start();
	}

	@Override
	public Bitmap loadFrames(Handler handler) {

		HttpURLConnection conn = null;
		try {
			URL url = new URL(Constants.CAMERA_ADDRESS + "mjpeg/amba.jpg");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Only the connect phase has the 8-second limit; no read timeout is set.
			conn.setConnectTimeout(8 * 1000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int len = 0;
			// A non-200 reply returns null rather than the previous frame.
			if (conn.getResponseCode() != 200)
				return null;
			byte[] buffer = new byte[1024];
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			byte[] dataImage = bos.toByteArray();
			bos.close();
			in.close();
			// Bodies under 10 bytes count as no frame and return null.
			if (dataImage.length < 10)
				return null;
			bitmap = BitmapFactory.decodeByteArray(dataImage, 0,
					dataImage.length);

			// SHOWPIC is sent 41 ms after each frame is decoded.
			sendMyMessage(handler, MainActivity.SHOWPIC, 41);
		} catch (SocketTimeoutException e) {
			// A timeout posts CONNECTTIMEOUT after 60 ms and then falls through to return the
			// previous frame.
			sendMyMessage(handler, MainActivity.CONNECTTIMEOUT, 60);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Every path, the early returns and failures too, closes the connection and its stream.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * Posts a message with only what set, after time milliseconds; a null handler makes it a
	 * no-op, which lets startSession run without a listener.
	 */
	private void sendMyMessage(Handler handler, int what, int time) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			handler.sendMessageDelayed(msg, time);
		}
	}

	/**
	 * shu and zong travel as arg1 and arg2; deleteFile uses them for the done count and the total.
	 */
	private void sendListMessage(Handler handler, int what, int shu, int zong) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = shu;
			msg.arg2 = zong;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void RESET_VF() {

	}

	/**
	 * One refresh at a time (the browser asks again on 107 and on 104), so only one thread
	 * clears and fills the shared list; the handler gets a copy of it.
	 */
	@Override
	public void getFileList(final Handler handler) {
		// The lock is held through the HTTP request, so deleteFile's removals wait until the list
		// is rebuilt and copied.
		synchronized (result) {
			executeHttpGet(Constants.CAMERA_ADDRESS + Constants.FILE_URL);
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			System.out.println("getFileList   result " + result.size());
			// state is 100 even when the request failed, in which case sb and the list still hold
			// the previous successful listing.
			b.putInt("state", 100);
			b.putString("sb", sb == null ? "" : sb.toString());
			b.putSerializable("result", new ArrayList<FilesModels>(result));
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Takes no lock itself; getFileList calls it while holding the list's lock. Returns true only
	 * for a 200 reply, even one with no body.
	 */
	public boolean executeHttpGet(String url) {
		boolean state = false;
		HttpParams httpParameters = new BasicHttpParams();
		// 建立一个 Socket 连接的超时 8秒钟
		HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
		// 设置 Socket 超时 8秒钟
		HttpConnectionParams.setSoTimeout(httpParameters, 8000);

		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(url);
		String line;
		try {
			HttpResponse response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i("GET", "Bad Request!");
			} else {
				sb = new StringBuilder();
				Log.i("GET", "good Request!");
				// The list is cleared only after a 200, so a failed refresh leaves the previous
				// entries in place; HDCamUtils.listAddItem then refills it from the joined body.
				result.clear();
				final HttpEntity entity = response.getEntity();
				if (null != entity) {
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(entity.getContent(), "UTF-8"));
					while ((line = buffer.readLine()) != null) {
						sb.append(line);
					}
					HDCamUtils.listAddItem(sb, 0, result);
					System.out.println("listAddItem result + " + result.size());
				}
				state = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Each refresh makes its own client; shutting it down closes its connection.
		client.getConnectionManager().shutdown();
		return state;
	}
}
