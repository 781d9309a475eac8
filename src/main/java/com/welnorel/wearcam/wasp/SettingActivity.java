/*
 * Shows and edits a camera's settings over HTTP. At creation a ProcessThread downloads the
 * camera's config text and posts it to messageHandler. messageHandler parses it into PrencesMode
 * entries through analyzeConfig, analyzeConfigString and getListItem, then fills five list
 * preferences in setDefaultValue. A change to any of them is mapped back to the camera's raw item,
 * sent as a SETPARAM command on a worker thread under an 8-second timer, and followed by a fresh
 * config read. The screen also formats the camera's SD card, reporting through a static handler,
 * and clears local cache folders; list must be filled before a change is handled.
 */
package com.welnorel.wearcam.wasp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.welnorel.wearcam.wasp.helpers.DataCacheManager;
import com.welnorel.wearcam.wasp.models.PrencesMode;
import com.welnorel.wearcam.wasp.utils.Constants;
import com.welnorel.wearcam.wasp.utils.FileUtil;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;
import com.welnorel.wearcam.wasp.utils.ToastShow;
import com.welnorel.wearcam.wasp.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Values of the "state" int carried in each posted Bundle; messageHandler and mHandler switch
	 * on them.
	 */
	private static final int TASK_LOOP_COMPLETE = 100;
	private static final int TASK_LOOP_FAILURE = 200;
	private static final int MODIFYSUCCESS = 300;
	private static final int MODIFYFAILURE = 400;
    public static final int FORMAT = 500;                             //格式化提示语
    private static final int FORMATTSUCCESS = 700;						//格式化提示语
    private static final int FORMATTFALSE = 1000;
    private static final int VIDEOSTAMPISNO = 500;                	//不允许修改视频水印     ->500
    private static final int VIDEOSTAMPISYES = 600;              	//允许修改视频水印	   			 ->600
    private static final int DUAL_STREAMSNO = 800;                	//不允许修改双路录像         												 ->800
    private static final int DUAL_STREAMSYES = 900;               	//允许修改双路录像   										->900
    /**
     * Static; set after every format request finishes, whatever its result.
     */
    public static boolean bFormat = false;
    
	/**
	 * Settings parsed from the latest config read, in config order; each TASK_LOOP_COMPLETE clears
	 * and refills it on the UI thread, and onPreferenceChange searches it by key.
	 */
	List<PrencesMode> list = null;
	ListPreference video_resolution;
	ListPreference video_quality;
	ListPreference size;
	ListPreference photo_quality;
	ListPreference photo_stamp;
	/**
	 * The five list preferences that show parsed settings; a parsed setting is shown only if its
	 * name, with spaces turned into '_', equals one of their keys.
	 */
	List<ListPreference> ListP;
	/**
	 * Static so the static mHandler can show toasts; each onCreate points it at the newest
	 * instance.
	 */
	static Context context;
	/**
	 * Static and reassigned whenever a progress dialog opens, so every handler dismisses only the
	 * most recent one.
	 */
	private static ProgressDialog pd;
	PreferenceScreen software_version;
	PreferenceScreen formatting;
	PreferenceScreen the_cache;
	/**
	 * Each change makes a fresh timer; it is cancelled when a MODIFYSUCCESS or MODIFYFAILURE
	 * message arrives.
	 */
	Timer timerImageDelay;
    /**
     * Resolution or size value of the last change, copied to Constants.newsettingvalue only when
     * that change succeeds.
     */
    private String newSettingV = "";
	/**
	 * Set after a change is sent; the worker thread that finds it true re-reads the config once
	 * and clears it.
	 */
	private boolean isRefresh = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context =this;
		addPreferencesFromResource(R.xml.mylistperference);
		// Stays up until messageHandler receives the config or the read fails.
		pd = HDCamUtils.showProgressDialog(this);
		list = new ArrayList<PrencesMode>();		
		//取得PreferenceManager对象
		PreferenceManager manager =  getPreferenceManager();
		video_resolution = (ListPreference) manager.findPreference("video_resolution");
		video_quality = (ListPreference) manager.findPreference("video_quality");
		size = (ListPreference) manager.findPreference("size");
		photo_quality = (ListPreference) manager.findPreference("photo_quality");
		photo_stamp = (ListPreference) manager.findPreference("photo_stamp");
		
		ListP = new ArrayList<ListPreference>();
		ListP.add(video_resolution);
		ListP.add(video_quality);
		ListP.add(size);
		ListP.add(photo_quality);
		ListP.add(photo_stamp);
		
		// Every list preference reports changes to onPreferenceChange, which sends them to the
		// camera.
		for(int i=0;i<ListP.size();i++){
			ListP.get(i).setOnPreferenceChangeListener(this);
		}
		
		 software_version = (PreferenceScreen) manager.findPreference("software_version");
		 software_version.setSummary(R.string.version);
		 formatting = (PreferenceScreen) manager.findPreference("formatting");
		 // Formatting asks first; only the positive button opens a new progress dialog and starts
		 // the format request.
		 formatting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				AlertDialog dialog =  new AlertDialog.Builder(SettingActivity.this).setTitle(getString(R.string.str_format_sd)).setMessage(R.string.foramt_prompt).setPositiveButton(
						R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pd = HDCamUtils.showProgressDialog(SettingActivity.this);
								formatSDcard();
							}
						}).setNegativeButton(R.string.out, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).create();
				dialog.show();
				return true;
			}
			 
			 
		 });
		 
		 the_cache = (PreferenceScreen) manager.findPreference("the_cache");
		 the_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).setTitle(getString(R.string.wipe_cache)).setMessage(R.string.Clear_cache).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						new Thread(){

							@Override
							public void run() {
								File path1 = getFilesDir();
								File path2 = getCacheDir();
								File path3 = new File(FileUtil.getInternalCachePath(SettingActivity.this, "cache_download"));
								DataCacheManager.clearCacheFolder(path1);
								DataCacheManager.clearCacheFolder(path2);
								DataCacheManager.clearCacheFolder(path3);
								ToastShow.toastShow(SettingActivity.this, R.string.clearcachetrue);
							}
							
						}.start();
					}
				}).setNegativeButton(R.string.out, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
					
				}).create();
				dialog.show();
				return true;
			}
		});
		
		// The config read runs on its own thread; its result comes back as a message to
		// messageHandler.
		new ProcessThread(messageHandler).start();
	}
	
	/**
	 * Sends the format command on a worker thread; formattExecuteHttpGet reports a 200 or any
	 * other status through mHandler, and either catch reports a failure.
	 */
	private void formatSDcard() {
		new Thread(new Runnable(){
			@Override
			public void run() {
	            try {
					formattExecuteHttpGet(Constants.CAMERA_ADDRESS + "cgi-bin/cgi?CMD=FORMAT_SD");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					formatting(false);
				} catch (IOException e) {
					// No answer from the camera: the dialog closes with the failure message.
					e.printStackTrace();
					formatting(false);
				}
	            // Reached after both success and failure.
	            bFormat = true;
			}
			
		}).start();
	}
	
	/**
	 * Reruns onCreate, which reloads the preference XML and starts a new config read.
	 */
	private void refresh() {
		onCreate(null);
	}

	/**
	 * Created in a field initializer while the activity is built on the UI thread, so its messages
	 * are handled there, where the preferences may be changed.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A Bundle without "state" reads as 0 and falls to default.
			int state = msg.getData().getInt("state");
			switch (state) {
			case TASK_LOOP_COMPLETE:
				pd.dismiss();
				// Parsed here, on the UI thread that reads list, and anew for each read.
				list.clear();
				analyzeConfig(msg.getData().getString("config"));
                setDefaultValue();
				break;
				
			case TASK_LOOP_FAILURE:
				pd.dismiss();
				// A failed config read closes the screen.
				Toast.makeText(SettingActivity.this, SettingActivity.this.getString(R.string.connection_failure), Toast.LENGTH_LONG).show();
				SettingActivity.this.finish();
				break;
				
			case MODIFYSUCCESS:
				pd.dismiss();
				// A result arrived in time, so the fallback timer from modifyDelay must not also
				// post a failure.
				timerImageDelay.cancel();
				Toast.makeText(SettingActivity.this, SettingActivity.this.getString(R.string.modify_success), Toast.LENGTH_LONG).show();
				break;
			case MODIFYFAILURE:
				pd.dismiss();
				timerImageDelay.cancel();
				Toast.makeText(SettingActivity.this, SettingActivity.this.getString(R.string.modify_failure), Toast.LENGTH_LONG).show();
				break;
			case FORMATTSUCCESS:
			    pd.dismiss();
			    Toast.makeText(SettingActivity.this, R.string.formattingtrue, Toast.LENGTH_SHORT).show();
			    break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads the whole config page with HttpURLConnection and reports it to the handler it was
	 * given; only messages travel back, never the list itself.
	 */
	private class ProcessThread extends Thread {

		private Handler mHandler = null;

		public ProcessThread(Handler handler) {
			mHandler = handler;
		}

		@Override
		public void run() {
			String urlString = Constants.CAMERA_ADDRESS + "pref/config";
			String resultData = "";
			URL url = null;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (url != null) {
				HttpURLConnection urlConnection = null;
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					InputStream stream = urlConnection.getInputStream();
					InputStreamReader in = new InputStreamReader(stream);
					BufferedReader buffere = new BufferedReader(in);
					String line = null;
					while ((line = buffere.readLine()) != null) {
						// Lines are joined with no separator, so line breaks in the config are
						// dropped; the '#' marks still separate the settings.
						resultData += line;
					}
					// An empty body posts no message at all.
					if (!resultData.equals("")) {
						System.out.println(resultData);
						
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("state", TASK_LOOP_COMPLETE);
						b.putString("config", resultData);
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
					in.close();
				} catch (IOException e) {
					// Connect or read failures post TASK_LOOP_FAILURE.
					System.out.println("IOException");
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("state", TASK_LOOP_FAILURE);
					msg.setData(b);
					mHandler.sendMessage(msg);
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
	}
	
	/**
	 * Arms an 8000 ms (1000 * 8) fallback: if no result message has cancelled the timer by then,
	 * modifyfailure runs on the UI thread and closes the progress dialog. This covers a change
	 * whose request throws, since that thread swallows the exception and posts nothing.
	 */
	private void modifyDelay(){
		TimerTask timerTaskImageDelay = new TimerTask(){
			@Override
			public void run() {
				SettingActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						SettingActivity.this.modifyfailure();
					}
				});
		    }
		};
		timerImageDelay = new Timer();
		timerImageDelay.schedule(timerTaskImageDelay, 1000 * 8);
	}
	
	/**
	 * Broadcast with action com.android.update.IconText after every change, before the camera's
	 * answer is known.
	 */
	private void sendBCMsg(){
		Intent intent = new  Intent("com.android.update.IconText");
		sendBroadcast(intent);
	}
	
	/**
	 * Publishes the pending resolution or size value before posting success, so it is set only for
	 * changes the camera accepted.
	 */
	private void modifysuccess(){
	    Constants.newsettingvalue  = newSettingV;
		Message msg = messageHandler.obtainMessage();
    	Bundle b = new Bundle();
    	b.putInt("state", MODIFYSUCCESS);
    	msg.setData(b);
    	messageHandler.sendMessage(msg);
	}

	/**
	 * 格式卡成功或失败提示语显示
	 */
    private static void formatting(boolean c){
           Message msg = mHandler.obtainMessage();
           Bundle b = new Bundle();
           if(c){
              b.putInt("state", FORMATTSUCCESS);
          }else{
              b.putInt("state", FORMATTFALSE);
          }
           msg.setData(b);
           mHandler.sendMessage(msg);
       }
    /**
     * Bound to the main looper so it can be built in a static initializer; it uses the static
     * context and pd set by onCreate and by each progress dialog.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg){
            int state = msg.getData().getInt("state");
            switch(state){
            case FORMATTSUCCESS:        //格式化SD卡成功
                Toast.makeText(context, R.string.formattingtrue, Toast.LENGTH_SHORT).show();
                pd.dismiss();
            	break;
            case FORMATTFALSE: //格式化SD卡失败
                Toast.makeText(context, R.string.formattingfalse, Toast.LENGTH_SHORT).show();
                pd.dismiss();
                break;
            }
        }
    };
    
	private void modifyfailure(){
		Message msg = messageHandler.obtainMessage();
    	Bundle b = new Bundle();
    	b.putInt("state", MODIFYFAILURE);
    	msg.setData(b);
    	messageHandler.sendMessage(msg);
	}
    
	/**
	 * On a worker thread, sends CAM_SETTINGS and then the change command; only a 200 for the
	 * change counts as success. On success with isRefresh set, it also sends SETTINGS=videoTab and
	 * starts a new config read before posting success. A thrown exception posts nothing, leaving
	 * the timer from modifyDelay to report failure.
	 */
	private void setHttpPreferenceValue(final String str_name){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					executeHttpGet(Constants.CAMERA_ADDRESS + "cgi-bin/cgi?CMD=CAM_SETTINGS");
					if(executeHttpGet(str_name)){
						System.out.println("修改成功");
						if(isRefresh){
							try {
								executeHttpGet(Constants.CAMERA_ADDRESS + "cgi-bin/cgi?SETTINGS=videoTab");
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The new read posts TASK_LOOP_COMPLETE, which rebuilds list and the
							// entries from the camera's updated config.
							new ProcessThread(messageHandler).start();
							isRefresh = false;
						}
						modifysuccess();
					}else{
						modifyfailure();
					}
					System.out.println("str_name  ->" + str_name);
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
			}
		}).start();
	}

    /**
     * Blocking GET with 5000 ms connect and read timeouts; returns true only for status 200 and
     * throws on network errors instead of returning false.
     */
    public static boolean executeHttpGet(String str_cmd) throws ClientProtocolException, IOException {
        boolean flag = true; 
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet httpGet = new HttpGet(str_cmd);
        HttpResponse response = httpClient.execute(httpGet);
        if (response.getStatusLine().getStatusCode() != 200) {
            flag = false;
            Log.i("GET", "Bad Request!");
        } else {
            flag = true;
            Log.i("GET", "good Request!");
        }
        // Each call makes its own client; shutting it down closes its connection.
        httpClient.getConnectionManager().shutdown();
        return flag;
    }
      
    //格式化
    public static boolean formattExecuteHttpGet(String str_cmd) throws ClientProtocolException, IOException {
        // Unlike executeHttpGet, this also posts the result to mHandler before returning.
        boolean flag = false; 
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet httpGet = new HttpGet(str_cmd);
        HttpResponse response = httpClient.execute(httpGet);
        if (response.getStatusLine().getStatusCode() != 200) {
            flag = false;
            formatting(flag);
            Log.i("GET", "Bad Request!");
        } else {
            System.out.println("response))))))))"+response);
            flag = true;
            formatting(flag);
            Log.i("GET", "good Request!");
            
            
        }
        httpClient.getConnectionManager().shutdown();
        return flag;
    }
      
	/**
	 * Splits the config at '#': each piece runs from one '#' up to the next, including the leading
	 * '#', and goes to analyzeConfigString; "#a=1#b=2#" gives "#a=1" and "#b=2". Text after the
	 * last '#' has no closing mark and is not parsed, and with no '#' nothing is.
	 */
	private void analyzeConfig(String strParam) {
		int ii = strParam.indexOf("#");
		while(strParam.indexOf("#", ii)!=-1){
			int jj = strParam.indexOf("#", ii + 1);
			if (jj == -1) {
				break;
			}
			String ss = strParam.substring(ii, jj);
			System.out.println("每条数据"+ss);
			analyzeConfigString(ss);
			ii = jj;
		}
	}

	/**
	 * Splits options at ';' into list, in order. Empty pieces between two ';' are kept, and a
	 * trailing piece is added only if non-empty, so "a;;b;" gives "a", "" and "b". A null list
	 * gets nothing.
	 */
	private static void getListItem(List<String> list, String options) {
		if (list != null) {
			int ii = 0;
 			while (true) {
 				int kk = options.indexOf(";", ii);
				if (kk == -1) {
					break;
				}
 				list.add(options.substring(ii, kk));
 				ii = kk + 1;
			}
			
			int len = options.length();
			if(ii < len){
				list.add(options.substring(ii, len));
			}
		}
	}
	
	/**
	 * Parses one '#' piece: the name is the text between '#' and '=' with spaces turned into '_',
	 * the current value runs from '=' to "options", and the items start 8 characters after
	 * "options" (the word plus one separator) and end at "permission". For example "#video
	 * resolution=1080P30options:1080P30;720P60permission" gives name video_resolution, value
	 * 1080P30, and items 1080P30 and 720P60. A piece lacking "options" or "permission" adds no
	 * entry.
	 */
	private void analyzeConfigString(String str) {
		int kk = str.indexOf("=");
		if (kk != -1) {
			String str_tab= str.substring(1, kk);
			str_tab=str_tab.replaceAll(" ", "_");
			int ii = str.indexOf("options");
			if (ii != -1) {
				String str_tab_value = str.substring(kk + 1, ii);
				int jj = str.indexOf("permission");
				if (jj != -1) {
					String str_options = str.substring(ii + 8, jj);
					PrencesMode param = new PrencesMode();
					//filling the item datas
					getListItem(param.list_item, str_options);
					//setting  def_str
					param.def_str = str_tab;
					//setting def_str_value
					param.def_str_value = str_tab_value;
					list.add(param);
				} 
			}
           // Every piece with '=' posts a message. "readonly" anywhere in a dual_streams or
           // video_stamp piece picks the NO state, otherwise YES is picked; other names post no
           // state.
           Message msg =messageHandler.obtainMessage();
           Bundle b = new Bundle();
           if(str_tab.equals("dual_streams")){
               if(str.indexOf("readonly")!=-1){
                   b.putInt("state", DUAL_STREAMSNO);
               }else{
                   b.putInt("state", DUAL_STREAMSYES);
               }
           }
           if(str_tab.equals("video_stamp")){
               if(str.indexOf("readonly")!=-1){
                   b.putInt("state", VIDEOSTAMPISNO);
               }else{
                   b.putInt("state", VIDEOSTAMPISYES);
               }
           }
           msg.setData(b);
           messageHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		String str_format = Constants.CAMERA_ADDRESS + "cgi-bin/cgi?%1$sSETPARAM=%2$s";
		String str = "";
		String value = newValue.toString();
		System.out.println(value);
		int shu = 0;
		// Takes the last parsed setting whose name equals the key; with no match it falls back to
		// index 0.
		for(int i=0; i<list.size(); i++){
			PrencesMode param = list.get(i);
			String ss = param.def_str;
			if(ss.equals(key)){
				shu = i;
			}
		}
		PrencesMode param = list.get(shu);
		
		// Maps the shown (localized) text back to the camera's raw item. An item's resource name
		// is the item with ' ' and '/' turned into '_', as in setDefaultValue. The value keeps its
		// spaces; the '_' is turned back into '/' when the command is built.
		for(int i=0; i<param.list_item.size(); i++){
			String isValue = param.list_item.get(i);
			isValue = isValue.replace("/", "_");
			int someofResource = getResources().getIdentifier(isValue.replace(" ", "_"), "string", getPackageName());
			String str_someofResource = String.valueOf(someofResource);
			if(someofResource == 0 || str_someofResource.equals(value)){
				System.out.println("no R.id");
				continue;
			}else{
			    String zhongwen = getString(someofResource);
			    if(value.equals(zhongwen)){
			        value = isValue;
			    }
			    
			}
		}
		
		// Only these two keys set the value passed on after success.
		if(key.equals("video_resolution")||(key.equals("size"))){
			newSettingV = newValue.toString();
			System.out.println("传到主页");
		}
		
		modifyDelay();
		
		for(int i=0;i<ListP.size(); i++){
			String ss = ListP.get(i).getKey().toString();
			if(key.equals(ss)){
				// The summary shows "fps" where the value has "P"; the value itself is stored as
				// chosen.
				String s = newValue.toString().replaceAll("P", "fps");
				ListP.get(i).setSummary(s);                  //设置summary
				ListP.get(i).setValue(newValue.toString()); //设置value
				str = ss;
			}
		}
		
		// The command undoes the display forms: in the name '_' becomes '+', and in the value ' '
		// becomes '+', "fps" becomes "P" and '_' becomes '/'. Key video_resolution with value
		// 1080fps30 gives cgi-bin/cgi?video+resolutionSETPARAM=1080P30 after the camera address. A
		// key outside ListP leaves the name empty.
		String str1 = str.replace("_", "+");
		String str2 = value.replace(" ", "+");
		str2 = str2.replaceAll("fps", "P");
		str2 = str2.replace("_", "/");
		
		String str_cmd = String.format(str_format, str1, str2);
		System.out.println("cmd>>>>>>>>>" + str_cmd);
		setHttpPreferenceValue(str_cmd);
		// Dismissed by the MODIFYSUCCESS or MODIFYFAILURE message.
		pd = HDCamUtils.showProgressDialog(this);
		sendBCMsg();
		isRefresh = true;
		return true;
	}
	
	/**
	 * Fills each matching list preference from list. An item with a string resource shows its
	 * localized text; one without shows the raw item with "P" turned into "fps", so 1080P30 shows
	 * as 1080fps30. Entries also serve as entry values, so the stored value is the shown text,
	 * which onPreferenceChange maps back.
	 */
	private void setDefaultValue() {
		for (int i = 0; i < list.size(); i++) {
			PrencesMode param = list.get(i);
			String ss = param.def_str;
			String DefaultValue = param.def_str_value;
			int count = param.list_item.size();
			CharSequence[] entries = new CharSequence[count];
			for (int j = 0; j < count; j++) {
				String enString = param.list_item.get(j);
				String enkey = enString.replace(" ", "_");
				enkey = enkey.replace("/", "_");
				int strID = getResources().getIdentifier(enkey, "string", getPackageName());
				String str_strID =String.valueOf(strID);
			// An id of 0 means no string resource exists for the key.
			if(strID == 0 || str_strID.equals(enkey)){
					if (ss.equals("video_resolution")) {
						enString = enString.replaceAll("P", "fps");
					}
					enString = enString.replaceAll("P", "fps");
					entries[j] = enString;
					continue;
				}
				String value = getString(strID);
				entries[j] =  value;
				// The camera's current value, in the same key form, becomes the localized text when
				// its item has a resource.
				if(enkey.equals(DefaultValue.trim().replace(" ", "_").replace("/", "_"))){
					DefaultValue = value;
				}
			}
			for( int j=0;j<ListP.size();j++){
				String ss1 = ListP.get(j).getKey().toString();
				if(ss.equals(ss1)){
					// The current value gets "P" turned into "fps", as raw entries do, before it
					// becomes the value, default and summary.
					DefaultValue = DefaultValue.replaceAll("P", "fps");
					ListP.get(j).setEntries(entries);
					ListP.get(j).setEntryValues(entries);
					ListP.get(j).setValue(DefaultValue);          //设置默认值
					ListP.get(j).setDefaultValue(DefaultValue); // 设置默认值
					ListP.get(j).setSummary(DefaultValue);        // 设置summary
					break;
				}
			}
		}
	}
}
