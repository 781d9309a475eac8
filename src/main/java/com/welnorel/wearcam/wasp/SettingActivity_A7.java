/*
 * Shows the A7 camera's settings as preference rows whose summaries mirror a config fetched from
 * the camera through AmbaApiInterface. onCreate loads the screen, wires the five option rows and
 * the Wi-Fi, SD-format and cache rows, then requests the config. Every API reply comes back to
 * messageHandler, which fills HashPrencesMode and the row summaries. Tapping an option row asks
 * the camera for that setting's choices; setDefaultValue shows them in a single-choice dialog, and
 * a pick is sent back and followed by a fresh config fetch. The fields prencesMode, clickedIndex,
 * newValue and pDialog carry state between these asynchronous steps, so a tap only works after
 * GET_CONFIG_OK has filled the map.
 */
package com.welnorel.wearcam.wasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.helpers.DataCacheManager;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.models.ConfigModels;
import com.welnorel.wearcam.wasp.models.PrencesMode;
import com.welnorel.wearcam.wasp.utils.FileUtil;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;
import com.welnorel.wearcam.wasp.utils.ToastShow;
import com.welnorel.wearcam.wasp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingActivity_A7 extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {
	AmbaApiInterface api;
	/**
	 * Maps each setting key to its PrencesMode and is replaced on every GET_CONFIG_OK; it is null
	 * until the first reply, yet onPreferenceClick reads it.
	 */
	HashMap<String, PrencesMode> HashPrencesMode;
	/**
	 * Holds whichever setting was last touched: the tapped row's entry, the options reply, or the
	 * last row filled in GET_CONFIG_OK; internationalization also reads it.
	 */
	PrencesMode prencesMode;
	ConfigModels models;
	List<PrencesMode> list = null;
	PreferenceScreen video_resolution, video_quality, photo_size,
			photo_quality, photo_stamp, stream_type, the_cache, formatting;
	/**
	 * The five option rows in a fixed order; clickedIndex and the handler's summary loop index
	 * into this list.
	 */
	List<PreferenceScreen> ListP;
	private ProgressDialog pDialog;

	/**
	 * Message codes that messageHandler switches on, alongside the GET_CONFIG codes taken from
	 * MainActivity.
	 */
	private static final int TASK_LOOP_COMPLETE = 100;
	private static final int TASK_LOOP_FAILURE = 200;

	public static final int GET_OPTIONS_OK = 300;
	public static final int GET_OPTIONS_NO = 600;

	public static final int MODIFYSUCCESS = 400;
	public static final int MODIFYFAILURE = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.perference_a7);
		// This spinner stays up until the config arrives as GET_CONFIG_OK.
		pDialog = HDCamUtils.showProgressDialog(this);
		list = new ArrayList<PrencesMode>();
		api = AppContext.getApiVersion(this);

		PreferenceManager manager = this.getPreferenceManager();
		video_resolution = (PreferenceScreen) manager
				.findPreference("video_resolution");
		video_quality = (PreferenceScreen) manager
				.findPreference("video_quality");
		photo_size = (PreferenceScreen) manager.findPreference("photo_size");
		photo_quality = (PreferenceScreen) manager
				.findPreference("photo_quality");
		photo_stamp = (PreferenceScreen) manager.findPreference("photo_stamp");

		// Only these five rows take part in the config round trip; the Wi-Fi, format and cache
		// rows get their own listeners below.
		ListP = new ArrayList<PreferenceScreen>();
		ListP.add(video_resolution);
		ListP.add(video_quality);
		ListP.add(photo_size);
		ListP.add(photo_quality);
		ListP.add(photo_stamp);

		for (int i = 0; i < ListP.size(); i++) {
			ListP.get(i).setOnPreferenceClickListener(this);
		}

		// The reply comes back on messageHandler as GET_CONFIG_OK with a ConfigModels payload, or
		// as GET_CONFIG_ERROR on failure.
		api.getConfig(messageHandler);

		PreferenceScreen wifi_setting = (PreferenceScreen) manager
				.findPreference("wifi_setting");
		wifi_setting
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opens the system Wi-Fi settings screen by its action string; returning
						// true marks the click as handled.
						Intent wifiSettingsIntent = new Intent(
								"android.settings.WIFI_SETTINGS");
						startActivity(wifiSettingsIntent);
						return true;
					}
				});

		formatting = (PreferenceScreen) manager.findPreference("formatting");
		formatting
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Dialog dialog = new AlertDialog.Builder(
								SettingActivity_A7.this)
								.setTitle(
										getString(R.string.str_format_sd))
								.setMessage(
										R.string.foramt_prompt)
								.setPositiveButton(
										R.string.ok,
										new DialogInterface.OnClickListener() {// 点击确定按钮后，发送格式化指令

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The outcome of the format request is reported back
												// through messageHandler.
												api.formatSD(messageHandler);
											}
										})
								.setNegativeButton(
										R.string.out,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create();

						dialog.show();
						return true;
					}
				});
		
	
            the_cache = (PreferenceScreen) manager.findPreference("the_cache");  
			the_cache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Dialog dialog = new AlertDialog.Builder(SettingActivity_A7.this)  
						.setTitle(getString(R.string.wipe_cache))
						.setMessage(R.string.Clear_cache)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
                         public void onClick(DialogInterface dialog, int which) {    
                                 // Clearing runs on a new thread so deleting files does not block
                                 // the dialog click; it empties the app files dir, the cache dir
                                 // and the internal "cache_download" path, then shows the done
                                 // toast.
                                 new Thread() {  
                                 public void run() {  
                              
                                    File files =getFilesDir();  
       		                        File cache = getCacheDir();  
       		                        File cache1=new File(FileUtil.getInternalCachePath(SettingActivity_A7.this, "cache_download"));
       		                        
       		                        DataCacheManager.clearCacheFolder(files);
       		                        DataCacheManager.clearCacheFolder(cache);
       		                        DataCacheManager.clearCacheFolder(cache1);
       		                        
       		                     ToastShow.toastShow(SettingActivity_A7.this, R.string.clearcachetrue);
                                 }  
                                 }.start();  

                         }  
                    }) 
                    .setNegativeButton(R.string.out, new DialogInterface.OnClickListener() {  
                         public void onClick(DialogInterface dialog, int which) {    
                         }  
                    }) 
                    .create();  
      
       dialog.show();
					    		return true; 
    		
					}
				});
		
	}

  
	/**
	 * Handles taps on the five option rows. If the key has an entry in the config map, it shows a
	 * spinner and requests that setting's choices; otherwise it dismisses the spinner. Returning
	 * false leaves the click to the framework's default handling.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if (HashPrencesMode.get(key) != null) {
			pDialog = HDCamUtils.showProgressDialog(this);
			
			prencesMode = HashPrencesMode.get(key);
			// The options reply arrives as GET_OPTIONS_OK, which opens the picker, or as
			// GET_OPTIONS_NO.
			api.getSingleConfigOption(messageHandler, prencesMode);
		} else {// 如果没有相应配置就取消
			// A tap on a row missing from the map drops any spinner still showing.
			pDialog.dismiss();
		}

		return false;
	}

	/**
	 * Built as a field initialiser on the UI thread, so every API reply is handled on the main
	 * thread and may touch views and dialogs.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TASK_LOOP_COMPLETE:
				break;
			case TASK_LOOP_FAILURE:
				Toast.makeText(SettingActivity_A7.this,
						getString(R.string.connection_failure),
						Toast.LENGTH_LONG).show();
				break;
			case MainActivity.GET_CONFIG_OK:// 成功获取所有的配置项
				System.out.println("GET_CONFIG_OK成功");
				// The payload is a serialized ConfigModels under "config"; each of the five row
				// keys must be in its map, because def_str_value is read without a check.
				models = (ConfigModels) msg.getData().getSerializable("config");
				HashPrencesMode = models.getConfigMap();


				// Each summary shows the translated current value: a value "X" with a string
				// resource named X shows that string, and otherwise shows "X" itself.
				for (int i = 0; i < ListP.size(); i++) {

					String key = ListP.get(i).getKey().toString();
					prencesMode = HashPrencesMode.get(key);
					String DefaultValue =prencesMode.def_str_value;
					DefaultValue= internationalization(DefaultValue);
					ListP.get(i).setSummary(DefaultValue);
				}

				pDialog.dismiss();

				break;
			case MainActivity.GET_CONFIG_ERROR:// 获取配置失败
				System.out.println("GET_CONFIG_ERROR失败");
				 Utils.SimpleTipsDialog(SettingActivity_A7.this, getString(R.string.prompt),
				 getString(R.string.get_config_file));
				 // The screen closes right after the tip is shown.
				 finish();
				break;

			case GET_OPTIONS_OK:
				System.out.println("GET_OPTIONS_可选项");
				// The options reply arrives serialized under "options" and replaces prencesMode,
				// so setDefaultValue builds the picker from it.
				prencesMode = (PrencesMode) msg.getData().getSerializable(
						"options");
				System.out.println("name>>>>>>>>" + prencesMode.def_str);
				System.out.println("value>>>>>>>>>>>>>>"
						+ prencesMode.def_str_value);
				System.out.println("opott>>>>>>>>>>>"
						+ prencesMode.list_item.size());
				setDefaultValue();
				break;
			case GET_OPTIONS_NO:
				Toast.makeText(SettingActivity_A7.this,
						getString(R.string.get_config_file),
						Toast.LENGTH_LONG).show();
				pDialog.dismiss();
				break;
			case MODIFYSUCCESS:
				Toast.makeText(SettingActivity_A7.this,
						getString(R.string.modify_success),
						Toast.LENGTH_LONG).show();
				// After a successful change the config is fetched again, so the summaries show
				// what the device reports. GET_CONFIG_OK then dismisses the spinner shown after the
				// picker.
				api.getConfig(messageHandler);
				break;

			case MODIFYFAILURE:
				// Failure dismisses the spinner shown after the pick; the summary keeps the label
				// the picker already set.
				pDialog.dismiss();
				Toast.makeText(SettingActivity_A7.this,
						getString(R.string.modify_failure),
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Index into ListP of the row whose picker is open; the picker's click handler reads it.
	 */
	private int clickedIndex = 0;
	/**
	 * The checked item handed to the picker, where -1 checks none.
	 */
	private int valueId = 0;
	private String newValue;// 由get可选值获得
	Dialog dialogsetting;
    
	  /**
	   * Looks up a string resource whose name equals enkey and returns its text, or returns enkey
	   * unchanged when no such resource exists. As a side effect it stores the translation in
	   * newValue, or prencesMode's default value when there is no match, so prencesMode must be
	   * set before any call.
	   */
	  private String internationalization(String enkey){
		  String value;
		  Resources res = getResources();
		  int resourcesId = res.getIdentifier(enkey, "string", getPackageName()); 
		    String resourcesIdStr = String.valueOf(resourcesId); 
		    if (resourcesId == 0 || resourcesIdStr.equals(enkey)) {  //没有匹配国际化信息
		    	newValue = prencesMode.getDef_str_value();
		    }else{
		    	value = getString(resourcesId);
		    	enkey = value;
		    	newValue = value;
		    }
		return enkey;
	  }
	/*
	 * 点击后把所有的可选值传入选择对话框
	 * 
	 */
	private void setDefaultValue() {
		// ss is the setting key; the row with that key becomes clickedIndex and gets the
		// translated current value as its summary.
		String ss = prencesMode.def_str;
		  String DefaultValue ;
		for (int k = 0; k < ListP.size(); k++) {
			if (ListP.get(k).getKey().toString().equals(ss)) {
				clickedIndex = k;
				
				DefaultValue =prencesMode.def_str_value;
				DefaultValue= internationalization(DefaultValue);
				ListP.get(k).setSummary(DefaultValue);
			}
		}

		// One label per option, in the camera's order, so a picked index maps straight back to
		// list_item.
		final int size = prencesMode.list_item.size();

		final String[] arr = new String[size];

		// No option is checked unless one equals the current value.
		valueId = -1;
		for (int i = 0; i < size; i++) {
			String enString = prencesMode.list_item.get(i);
			
			/*
			 * 列表第一次加载显示之前点的那角
			 */
			String DValue = prencesMode.def_str_value;

			// If several options equal the current value, the last one is checked.
			if (enString.equals(DValue)) {
				valueId = i;
			}

			/*
			 * 替换掉英文字符中的 空格“ ”和 斜杠“/” 为“_” 转为国际化文件对应的id（英文id）
			 */
			String enkey =enString.replace(" ", "_").replace("/", "_");
			/*
			 * 按字符串resources 中对应的string.name 查找
			 * 若无对应的string 就返回原始的
			 */
			arr[i]= internationalization(enkey);
			// Without a translation the label reverts to the raw option: "A B/C" becomes key
			// "A_B_C" and, untranslated, shows as "A B/C" rather than the underscored key.
			if (arr[i].equals(enkey)) {
				arr[i] = enString;
			}
		}

	    dialogsetting = new AlertDialog.Builder(SettingActivity_A7.this)
				.setTitle(ListP.get(clickedIndex).getTitle())
				.setSingleChoiceItems(arr, valueId,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// The raw option, not its label, is what gets stored and sent
								// under key ss.
								newValue = prencesMode
										.getList_item().get(
												which);

								ListP.get(clickedIndex)
										.setDefaultValue(
												newValue);
								
								api.sendConfigWithPrarm(ss, newValue, messageHandler);
								// Spaces and slashes become '_' as in the list above; without a
								// translation the option shows as the camera names it.
								String enkey = newValue.replace(" ", "_").replace("/", "_");  /*将‘/’替换为‘_’以匹配国际化文件中的名称*/
								newValue =	internationalization(enkey);
								if (newValue.equals(enkey)) {
									newValue = prencesMode.getList_item().get(which);
								}
								
								ListP.get(clickedIndex)
										.setSummary(
												newValue);
								dialog.dismiss();
								// This spinner stays up until MODIFYFAILURE, or the config reload
								// after MODIFYSUCCESS, dismisses it.
								pDialog.show();
							}
						})
				.setNegativeButton("取消", null).create();
		dialogsetting.show();
		// Drops the spinner opened in onPreferenceClick now that the choices are on screen.
		pDialog.dismiss();

	}
}
