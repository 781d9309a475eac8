/*
 * Sends camera commands as JSON maps (msg_id, token, optional param or type) through the shared
 * SocketManager, each on its own new thread, and turns the parsed replies into Message codes for
 * the caller's Handler, or into toasts for formatting. startSession stores the token from the
 * camera's reply in AppContext, and every later request reads that token back, so requests sent
 * before a session exists carry whatever AppContext already holds. Most methods read the token
 * when called, while startRecord and deleteFile read it inside their worker thread. File listing
 * and SD reading are handed to AmbaA5Api using the same static context.
 */
package com.welnorel.wearcam.wasp.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welnorel.wearcam.wasp.MainActivity;
import com.welnorel.wearcam.wasp.R;
import com.welnorel.wearcam.wasp.SettingActivity_A7;
import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.helpers.SocketManager;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.json.JSONException;
import com.welnorel.wearcam.wasp.json.JSONUtilities;
import com.welnorel.wearcam.wasp.models.ConfigModels;
import com.welnorel.wearcam.wasp.models.FilesModels;
import com.welnorel.wearcam.wasp.models.PrencesMode;
import com.welnorel.wearcam.wasp.utils.Constants;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;
import com.welnorel.wearcam.wasp.utils.ToastShow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通过TCP向相机发送A7命令
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AmbaA7Api  implements AmbaApiInterface{
	/**
	 * Set by startRecord: true once a msg_id 0x0201 request is built, false once a 0x0202 request
	 * is built.
	 */
	private boolean video_recoding = false;

	/**
	 * Static, so each constructor call replaces the context used for toasts and for AmbaA5Api by
	 * every instance.
	 */
	static Context mContext;
	static AmbaA7Api api;
	static SocketManager manager;
	/**
	 * Only responsMapcon is assigned, from getConfig's worker thread; the other methods declare
	 * local responsMap variables that shadow the field.
	 */
	HashMap responsMap,responsMapcon;

	public AmbaA7Api(Context mContext) {
		super();
		this.mContext = mContext;
		manager = SocketManager.getInstance();
		System.out.println("AmbaA7Api  - manager    ======" + manager);
	}

	/**
	 * Builds the single shared instance on first use; later calls return it and ignore their
	 * Context argument.
	 */
	public static AmbaA7Api getInstance(Context mContext) {
		if (api == null) {
			api = new AmbaA7Api(mContext);
			System.out.println("AmbaA7Api    --------");
		}
		return api;
	}

	/**
	 * Written only by stopSession's worker thread, and only when Constants.isCloseApp is false.
	 */
	int rval;
	/**
	 * Opens a session with token 0. A positive "param" in the reply is stored as the session token
	 * and reported as START_SESSION; any other value is reported as ERROR_START_SESSION. With no
	 * reply, only Constants.isShare is set and no message is sent.
	 */
	@Override
	public void startSession(final Handler handler, final boolean isVideoRecord) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("msg_id", 0x0101);
		map.put("token", 0);
		new Thread() {
			public void run() {
				 String str = manager.sendTCP(map);
				 System.out.println("str-----"+str);
				 if(str ==null){
				 	Constants.isShare = true;
				 }else{
					 try {
						 HashMap responsMap = (HashMap) JSONUtilities.parse(str);
						 Message msg = new Message();
						 if (responsMap != null) {
							 // A non-numeric or missing param throws into the catch below, so no
							 // message reaches the handler.
							 int token = Integer.parseInt(responsMap.get("param").toString());
							 if (token > 0) {
								 AppContext.setToken(token);
								 msg.what = MainActivity.START_SESSION;
							 } else {
								 msg.what = MainActivity.ERROR_START_SESSION;
							 }
						 }
						 // If parse returned null, the message still goes out with what left at
						 // its default of 0.
						 if (handler != null) {
							 handler.sendMessage(msg);
						 }
						 System.out.println(AppContext.getToken());
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }
				}
		}.start();
	}

	/**
	 * Reports nothing to any caller; the reply only updates rval. Constants.isCloseApp is cleared
	 * after any reply that parses, so the skip applies to one reply.
	 */
	@Override
	public void stopSession() {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("msg_id", 0x0102);
		map.put("token", AppContext.getToken());
		new Thread() {
			public void run() {
				String str = manager.sendTCP(map);
				if (str != null) {
					try {
						HashMap responsMap = (HashMap) JSONUtilities.parse(str);
						if (!Constants.isCloseApp){
							rval = Integer.parseInt(responsMap.get("rval").toString());
						}
						Constants.isCloseApp = false;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}
	/**
	 * The token is read on the calling thread when the request map is built, before the worker
	 * starts.
	 */
	@Override
	public void takePhoto(final Handler handler) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("msg_id", 0x0301);
		map.put("token", AppContext.getToken());
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				String str = manager.sendTCP(map);
				System.out.println("str  + " + str);
				try {
					HashMap responsMap = (HashMap) JSONUtilities.parse(str);
					System.out.println("responsMap  + " + responsMap);
					if (str != null) {
						int rval = Integer.parseInt(responsMap.get("rval")
								.toString());
						// Replies of -17 or 17 are reported as RECORDERROR; every other reply is
						// reported as TAKEPHOTO_SUCCESS.
						if (rval == -17 || rval == 17) {
							msg.what = MainActivity.RECORDERROR;
						} else {
							msg.what = MainActivity.TAKEPHOTO_SUCCESS;
						}
						handler.sendMessage(msg);
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * isRecord selects the request: true sends msg_id 0x0202, false sends 0x0201. The preset
	 * STOPRECORD or UPDATATIMER value is replaced or dropped, as described below.
	 */
	@Override
	public void startRecord(final Handler handler, final boolean isRecord) {
		new Thread() {
			public void run() {
				Map<String, Object> map ;
				Message msg =  new Message();
				if (isRecord) {
					map = new HashMap<String, Object>();
					map.put("msg_id", 0x0202);
					map.put("token", AppContext.getToken());
					video_recoding = false;
					msg.what = MainActivity.STOPRECORD;
				} else {
		
					map = new HashMap<String, Object>();
					map.put("msg_id", 0x0201);
					map.put("token", AppContext.getToken());
					video_recoding = true;
					msg.what = MainActivity.UPDATATIMER;
				}
				String str = manager.sendTCP(map);
				try {
					HashMap responsMap = (HashMap) JSONUtilities.parse(str);
					if(str!=null){
					// A reply without rval is read as a notification, and only msg_id 7 with type
					// video_record_complete produces a message (REFRESH_ACTIVITY).
					if(responsMap.get("rval")!=null){
					int rval = Integer.parseInt(responsMap.get("rval")
							.toString());
					if (rval == -17 || rval == 17) {
						msg.what = MainActivity.RECORDERROR;
					}
					// Apart from REFRESH_ACTIVITY, only RECORDERROR is ever delivered; a normal
					// start or stop reply sends no message.
					if (msg.what == MainActivity.RECORDERROR) {
						handler.sendMessage(msg);
					}
					}else{
					int msg_id = Integer.parseInt(responsMap.get("msg_id").toString());
					String type = responsMap.get("type").toString();
					// Only a notification whose type contains video_record_complete counts, so
					// other msg_id 7 types are ignored.
					if(msg_id ==7&&type.contains("video_record_complete")){
						msg.what = MainActivity.REFRESH_ACTIVITY;
						handler.sendMessage(msg);
					}
				}
			}
				} catch (JSONException e) {
					msg.what = MainActivity.STOPRECORD;
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Always ends by sending exactly one message: GET_CONFIG_OK with the config in the bundle
	 * under "config", or GET_CONFIG_ERROR on any failure.
	 */
	@Override
	public void getConfig(final Handler handler) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("msg_id", 3);
		map.put("token", AppContext.getToken());
		new Thread() {
			public void run() {
				Message msg = new Message();
				String str = manager.sendTCP(map);
				System.out.println("str-----------------"+str);
				if (str == null||str.isEmpty()) {
					msg.what = MainActivity.GET_CONFIG_ERROR;
				} else {
					try {
						// Stored in a field, so a later call's worker thread overwrites the
						// earlier result.
						responsMapcon = (HashMap) JSONUtilities.parse(str);
						int msg_id = Integer.parseInt(responsMapcon
								.get("msg_id").toString());
						System.out.println("msg_id-----"+msg_id);
						// A reply that parses but carries another msg_id is treated as a failure.
						if (msg_id == 3) {
							ConfigModels configModels = new ConfigModels(str);
							// A model whose string form has one character or fewer counts as
							// empty, so it is reported as an error.
							if (configModels.toString().length() <= 1) {
								System.out.println("获取数据失败");
								msg.what = MainActivity.GET_CONFIG_ERROR;
							} else {
								System.out.println("获取数据成功");
								Bundle bundle = new Bundle();
								bundle.putSerializable("config",
										configModels);
								msg.setData(bundle);
								msg.what = MainActivity.GET_CONFIG_OK;
							}
						} else {
							System.out.println("获取数据返回内容出错");
							msg.what = MainActivity.GET_CONFIG_ERROR;
						}
					} catch (Exception e) {
						msg.what = MainActivity.GET_CONFIG_ERROR;
						e.printStackTrace();
					}
				}

				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Waits 200 ms before sending, then reports only through toasts on mContext; the handler
	 * argument is never used.
	 */
	@Override
	public void formatSD(final Handler handler) {

		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("msg_id", 0x0004);
		map.put("token", AppContext.getToken());
		map.put("param", "");
		new Thread() {
			public void run() {
				try {
					sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				String str = manager.sendTCP(map);
				if (str != null && !"".equals(str)) {
					try {
						HashMap responsMap = (HashMap) JSONUtilities.parse(str);
						// rval 0 is the only success; any other integer shows the failure toast.
						if (Integer.parseInt(responsMap.get("rval").toString()) == 0) {
							
							ToastShow.toastShow(mContext,
									R.string.formattingtrue);
						} else {
							ToastShow.toastShow(mContext,
									R.string.formattingfalse);
						}
					} catch (JSONException e) {
						ToastShow.toastShow(mContext, R.string.formattingfalse);
						e.printStackTrace();
					}
				} else {
					ToastShow.toastShow(mContext, R.string.formattingfalse);
				}
			};
		}.start();
	}

	@Override
	public void RESET_VF() {

	}
	
	/**
	 * 读SD卡中的文件
	 */
	@Override
	public ArrayList<FilesModels> readSDFile(Handler mHandler) {

		new AmbaA5Api(mContext).readSDFile(mHandler);
		return null;
		
	}

	/**
	 * 读取单个子配置文件
	 * @param handler
	 * @param param
	 */
	@Override
	public void getSingleConfigOption(final Handler handler, final PrencesMode param) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("msg_id", 9);
		map.put("token", AppContext.getToken());
		map.put("param", param.def_str);

		new Thread() {
			public void run() {
				String str = manager.sendTCP(map);
				Message msg = new Message();
				System.out.println("str getSingleConfigOption = " + str);
				// No reply sends no message. A success sends GET_OPTIONS_OK with param under
				// "options", and any other reply sends GET_OPTIONS_NO.
				if (str != null) {
					if (HDCamUtils.isSuccess(str, 9)) {
						try {
							// If reading the options throws, GET_OPTIONS_OK is still sent with
							// param holding its previous list.
							param.setList_item(getOptions(str));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						msg.what = SettingActivity_A7.GET_OPTIONS_OK;
						Bundle bundle = new Bundle();
						bundle.putSerializable("options", param);
						msg.setData(bundle);
						handler.sendMessage(msg);
					} else {
						msg.what = SettingActivity_A7.GET_OPTIONS_NO;
						handler.sendMessage(msg);
					}
					
					
				}
			};
		}.start();
	}

	/**
	 * Returns the reply's options value cast to a list, or null when the reply has no options key.
	 */
	private ArrayList<String> getOptions(String object) throws JSONException {
		HashMap responsMap = (HashMap) JSONUtilities.parse(object);
		return (ArrayList<String>) responsMap.get("options");
	}

	/**
	 * Sets Constants.isStop_VF before the thread starts, then sends msg_id 0x0104 and ignores its
	 * reply before sending the setting. Spaces in param become underscores, so "1080P 30fps" is
	 * sent as "1080P_30fps". A reply that passes isSuccess for msg_id 2 yields MODIFYSUCCESS, and
	 * anything else yields MODIFYFAILURE.
	 */
	@Override
	public void sendConfigWithPrarm(final String type, final String param,final Handler handler) {
		final Map<String, Object> map = new HashMap<String, Object>();
		final Map<String, Object> map_stop = new HashMap<String, Object>();
		map_stop.put("msg_id", 0x0104);
		map_stop.put("token", AppContext.getToken());
		map.put("msg_id", 0x0002);
		map.put("token", AppContext.getToken());
		map.put("param", param.replaceAll(" ", "_"));
		map.put("type", type);
		Constants.isStop_VF =  true;
		new Thread() {
			public void run() {
					manager.sendTCP(map_stop);
					 String strmap = manager.sendTCP(map);
					System.out.println("修改设置项返回"+strmap);
					if (HDCamUtils.isSuccess(strmap, 2)) {
						System.out.println("ok");
						handler.sendEmptyMessage(SettingActivity_A7.MODIFYSUCCESS);
					} else {
						System.out.println("error");
						handler.sendEmptyMessage(SettingActivity_A7.MODIFYFAILURE);
					}
				}
		}.start();
	}

	@Override
	public void sendBackToCMD() {
		
	}

	@Override
	public void deleteFile(final List<FilesModels> delel,
			final Handler handler, final boolean isList, final List<FilesModels> resultList) {
		if (isList) {
			// For a list delete, message 109 goes out first with arg1 0 and arg2 the number of
			// files.
			sendListMessage(handler, 109, 0, delel.size());
		}
		new Thread() {
			public void run() {
				int[] derval = new int[delel.size()];
				// A file counts as deleted only once the camera answers rval 0 for it.
				Arrays.fill(derval, -1);
				int i;
				for (i = 0; i < delel.size(); i++) {
				try {
					Map<String, Object> del = new HashMap<String, Object>();
					// The camera path is the fixed media folder joined with each model's getmText
					// value.
					String path = "/tmp/fuse_d/DCIM/100MEDIA/"
					+ delel.get(i).getmText();
					del.put("msg_id", 0x0501);
					del.put("token", AppContext.getToken());

					del.put("param", path);
					System.out.println("path " + path);
					
					// Set before every send; it is not cleared here.
					Constants.isdeleteFile = true;
					String de = manager.sendTCP(del);
					
					JSONObject dejson = new JSONObject(de);
					derval[i] = dejson.getInt("rval");
					System.out.println("删除返回" + dejson.toString());

				} catch (Exception e) {
					// No reply (null) or one that does not parse: that file stays counted as failed.
					e.printStackTrace();
				}
				// The file is removed from resultList and message 111 is sent whether or not its
				// delete succeeded.
				resultList.remove(delel.get(i));
				handler.sendEmptyMessage(111);
			}
			int succes = 0;
			for (i = 0; i < derval.length; i++) {
				if (derval[i] == 0) {
					succes++;
				}
			}
			
			// A list delete reports successes and total, e.g. three files with rvals 0, 0 and -1
			// give 107 with arg1 2 and arg2 3. A single delete looks only at the first file's
			// result and sends 103 or 104.
			if (isList) {
				sendListMessage(handler, 107, succes, delel.size());
			} else {
				if (derval[0] == 0) {
					handler.sendEmptyMessage(103);
				} else {
					handler.sendEmptyMessage(104);
				}
			}
		};
	}.start();
	}

	@Override
	public Bitmap loadFrames(Handler handler) {
		return null;
	}
	
	@Override
	public void getFileList(Handler handler) {
		// Handled by the shared AmbaA5Api instance, which receives the handler unchanged.
		AmbaA5Api.getInstance(mContext).getFileList(handler);
	}
	
	/**
	 * Skips sending when handler is null; shu goes to arg1 and zong to arg2.
	 */
	private void sendListMessage(Handler handler, int what, int shu,int zong) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = shu;
			msg.arg2 = zong;
			handler.sendMessage(msg);
		}
	}



}
