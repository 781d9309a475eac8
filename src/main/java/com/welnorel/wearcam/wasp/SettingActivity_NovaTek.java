/*
 * Shows the NovaTek camera's settings as five ListPreference rows plus Wi-Fi, SD-format and cache
 * rows, choosing an English or non-English layout from the device locale. onCreate binds the rows
 * and then requests the config through AmbaApiInterface. On GET_CONFIG_OK, messageHandler sets
 * each row's index and summary from the command list in AppContext rather than from the message.
 * Changing a row turns its key into a command number and sends the new value to the camera, and a
 * successful change triggers a fresh config fetch that updates the rows. pDialog is shared by
 * these steps and is dismissed by the reply that ends each one.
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
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.helpers.DataCacheManager;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.models.CmdModel;
import com.welnorel.wearcam.wasp.models.ConfigModels;
import com.welnorel.wearcam.wasp.models.PrencesMode;
import com.welnorel.wearcam.wasp.utils.FileUtil;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;
import com.welnorel.wearcam.wasp.utils.ToastShow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SettingActivity_NovaTek extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	AmbaApiInterface api;
	HashMap<String, PrencesMode> HashPrencesMode;
	PrencesMode prencesMode;
	ConfigModels models;
	List<PrencesMode> list = null;

	ListPreference _MOVIE_SIZE, _MOVIE_CYCLICREC, _MOVIE_AUDIO,
			_PHOTO_SIZE, _POWEROFF_SETTING;
	/**
	 * Preference keys in the same order as listPreferences; onCreate pairs the two arrays by
	 * position, so they must stay aligned.
	 */
	String[] settingName = { "_MOVIE_SIZE", "_PHOTO_SIZE",
			"_MOVIE_CYCLICREC", "_MOVIE_AUDIO", "_POWEROFF_SETTING" };

	/**
	 * Built while the named fields are still null; onCreate overwrites these array slots with the
	 * rows it finds, not the named fields themselves.
	 */
	ListPreference[] listPreferences = { _MOVIE_SIZE,
			_PHOTO_SIZE, _MOVIE_CYCLICREC, _MOVIE_AUDIO,
			_POWEROFF_SETTING, };

	private ProgressDialog pDialog;

	 /**
	  * FORMATTING_FALSE and GET_OPTIONS_NO share the value 600, and messageHandler has only the
	  * FORMATTING_FALSE case, so any 600 reply shows the format-failure toast.
	  */
	 public static final int FORMATTING_FALSE =600;
	 
	 public static final int FORMATTING_TRUE =700;

	public static final int GET_OPTIONS_OK = 300;
	public static final int GET_OPTIONS_NO = 600;

	public static final int MODIFYSUCCESS = 400;
	public static final int MODIFYFAILURE = 500;

	private static final int TASK_LOOP_COMPLETE = 100;
	private static final int TASK_LOOP_FAILURE = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any language other than "en" loads the non-English layout.
		boolean isEnglish = (Locale.getDefault().getLanguage().equals("en"));
		if (!isEnglish) {
			addPreferencesFromResource(R.xml.nov_perference_novatek);
		} else {
			addPreferencesFromResource(R.xml.nov_perference_novatek_en);
		}

		PreferenceManager manager = this.getPreferenceManager();
		ListP = new ArrayList<ListPreference>();
		for (int i = 0; i < listPreferences.length; i++) {
			listPreferences[i] = (ListPreference) manager
					.findPreference(settingName[i]);
			ListP.add(listPreferences[i]);
		}

		// Changes in these rows go through onPreferenceChange, which sends them to the camera.
		for (int i = 0; i < ListP.size(); i++) {
			ListP.get(i).setOnPreferenceChangeListener(this);
		}
		// This spinner stays up until the config arrives as GET_CONFIG_OK.
		pDialog = HDCamUtils.showProgressDialog(this);
		api = AppContext.getApiVersion(this);
		api.getConfig(messageHandler);

		PreferenceScreen wifi_setting = (PreferenceScreen) manager
				.findPreference("wifi_setting");
		wifi_setting
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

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

		PreferenceScreen formatting = (PreferenceScreen) manager
				.findPreference("formatting");
		formatting
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Dialog dialog = new AlertDialog.Builder(
								SettingActivity_NovaTek.this)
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
												// The handler has toasts for FORMATTING_TRUE and
												// FORMATTING_FALSE replies.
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

		PreferenceScreen the_cache = (PreferenceScreen) manager.findPreference("the_cache");  
				the_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Dialog dialog = new AlertDialog.Builder(SettingActivity_NovaTek.this)  
							.setTitle(getString(R.string.wipe_cache))
							.setMessage(R.string.Clear_cache)
	                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
	                         public void onClick(DialogInterface dialog, int which) {    
	                                 // Clearing runs on a new thread so deleting files does not
	                                 // block the dialog click; it empties the files dir, the cache
	                                 // dir and the internal "cache_download" path, then shows the
	                                 // done toast.
	                                 new Thread() {  
	                                 public void run() {  
	                                	    File files =getFilesDir();  
	           		                        File cache = getCacheDir();  
	           		                        File cache1=new File(FileUtil.getInternalCachePath(SettingActivity_NovaTek.this, "cache_download"));
	           		     
	           		                        DataCacheManager.clearCacheFolder(files);
	           		                        DataCacheManager.clearCacheFolder(cache);
	           		                        DataCacheManager.clearCacheFolder(cache1);
	           		                        
	           		                        ToastShow.toastShow(SettingActivity_NovaTek.this, R.string.clearcachetrue);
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
	 * Built as a field initialiser on the UI thread, so every API reply is handled on the main
	 * thread and may update rows and dialogs.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MainActivity.GET_CONFIG_OK:// 成功获取所有的配置项
				System.out.println("GET_CONFIG_OK成功");
				// The message payload is ignored; each row looks up the CmdModel whose name equals
				// its key in AppContext.cmdModelList, skipping entries that have no name.
				for (int i = 0; i < ListP.size(); i++) {

					String key = ListP.get(i).getKey().toString();
					for (int j = 0; j < AppContext.cmdModelList.size(); j++) {
						if (null != AppContext.cmdModelList.get(j).getName()) {
							if (AppContext.cmdModelList.get(j).getName()
									.equals(key)) {
								CmdModel cmdModel = AppContext.cmdModelList
										.get(j);
								// The status indexes the model's string-array resource: status 2
								// with an array of three labels picks the third label and sets the
								// list to index 2, so the status must lie within that array.
								String DefaultValue = getResources()
										.getStringArray(
												cmdModel
														.getArraysR())[cmdModel
										.getStatus()];
								ListP.get(i).setValueIndex(
										cmdModel.getStatus());
								ListP.get(i).setSummary(DefaultValue);// 会根据不同语言选择不同label
							}
						}
					}

				}

				pDialog.dismiss();

				break;
			case MainActivity.GET_CONFIG_ERROR:// 获取配置失败: the camera's config could not be read, so this screen closes.
				pDialog.dismiss();
				Toast.makeText(SettingActivity_NovaTek.this,
						getString(R.string.connection_failure),
						Toast.LENGTH_LONG).show();
				finish();
				break;
			case MODIFYSUCCESS:
				Toast.makeText(SettingActivity_NovaTek.this,
						getString(R.string.modify_success),
						Toast.LENGTH_LONG).show();
				// The reload's GET_CONFIG_OK moves the row to its new index and dismisses the
				// spinner opened in onPreferenceChange.
				api.getConfig(messageHandler);
				break;
			case MODIFYFAILURE:
				pDialog.dismiss();
				Toast.makeText(SettingActivity_NovaTek.this,
						getString(R.string.modify_failure),
						Toast.LENGTH_LONG).show();
				break;
			case FORMATTING_FALSE:
				// 格式化失败
				Toast.makeText(SettingActivity_NovaTek.this,
						getString(R.string.formattingfalse),
						Toast.LENGTH_LONG).show();
				break;
			case FORMATTING_TRUE:
				// 格式化成功
				Toast.makeText(SettingActivity_NovaTek.this,
						getString(R.string.formattingtrue),
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		};
	};

	private int clickedIndex = 0;
	private int valueId = 0;
	private String newValue;// 由get可选值获得
	Dialog dialogsetting;
	List<ListPreference> ListP;

	/**
	 * Finds the command number of the CmdModel named like the changed row's key, with the last
	 * match winning and "" if none matches. It then sends that command with the chosen entry value
	 * as a string.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValues) {

		String key = preference.getKey();
		String cmd = "";
		for (int j = 0; j < AppContext.cmdModelList.size(); j++) {
			if (null != AppContext.cmdModelList.get(j).getName()) {
				if (AppContext.cmdModelList.get(j).getName().equals(key)) {
					cmd = String.valueOf(AppContext.cmdModelList.get(j)
							.getCmd());
				}
			}
		}
		System.out.println(key + "===" + newValues.toString());
		// This spinner closes on MODIFYFAILURE, or on the GET_CONFIG_OK that follows
		// MODIFYSUCCESS.
		pDialog = HDCamUtils.showProgressDialog(this);
		api.sendConfigWithPrarm(cmd, newValues.toString(), messageHandler);
		// Returning false keeps the stored value. The list changes only after MODIFYSUCCESS
		// reloads the config and GET_CONFIG_OK sets the index.
		return false;
	}

	/**
	 * Returns the text of the string resource named enkey, or enkey unchanged when none exists. As
	 * a side effect it sets newValue to that text, or to prencesMode's default value on no match,
	 * so prencesMode must be set before any call.
	 */
	private String internationalization(String enkey) {
		String value;
		Resources res = getResources();
		int resourcesId = res.getIdentifier(enkey, "string", getPackageName());
		String resourcesIdStr = String.valueOf(resourcesId);
		if (resourcesId == 0 || resourcesIdStr.equals(enkey)) { // 没有匹配国际化信息
			newValue = prencesMode.getDef_str_value();
		} else {
			value = getString(resourcesId);
			enkey = value;
			newValue = value;
		}
		return enkey;
	}

	/*
	 * 点击后把所有的可选值传入选择对话框
	 */
	private void setDefaultValue() {
		// ss is the setting key whose row becomes clickedIndex and gets the translated current
		// value as its summary.
		String ss = prencesMode.def_str;
		String DefaultValue;
		for (int k = 0; k < ListP.size(); k++) {
			if (ListP.get(k).getKey().toString().equals(ss)) {
				clickedIndex = k;

				DefaultValue = prencesMode.def_str_value;
				DefaultValue = internationalization(DefaultValue);
				ListP.get(k).setSummary(DefaultValue);
			}
		}

		final int size = prencesMode.list_item.size();

		final String[] arr = new String[size];

		// Each label is the translation of the option's underscored key, or that underscored key
		// itself when no translation exists.
		for (int i = 0; i < size; i++) {
			String enString = prencesMode.list_item.get(i);

			/*
			 * 列表第一次加载显示之前点的那角
			 */
			String DValue = prencesMode.def_str_value;

			if (enString.equals(DValue)) {
				// valueId keeps its earlier value when no option matches, and the last match wins
				// when several do.
				valueId = i;
			}

			/*
			 * 替换掉英文字符中的 空格“ ”和 斜杠“/” 为“_” 转为国际化文件对应的id（英文id）
			 */
			String enkey = enString.replace(" ", "_").replace("/", "_");
			/*
			 * 按字符串resources 中对应的string.name 查找
			 * 若无对应的string 就返回原始的
			 */
			arr[i] = internationalization(enkey);
		}

		dialogsetting = new AlertDialog.Builder(SettingActivity_NovaTek.this)
				.setTitle(ListP.get(clickedIndex).getTitle())
				.setSingleChoiceItems(arr, valueId,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								newValue = prencesMode
										.getList_item().get(
												which);

								ListP.get(clickedIndex)
										.setDefaultValue(
												newValue);

								// The raw option is sent under key ss; before the summary lookup
								// only '/' is replaced, so spaces remain in the key.
								api.sendConfigWithPrarm(ss, newValue, messageHandler);
								newValue = newValue.replace("/", "_"); /*
																		 * 将‘/’替换为‘_’以匹配国际化文件中的名称
																		 */
								newValue = internationalization(newValue);
								ListP.get(clickedIndex).setSummary(newValue);
								dialog.dismiss();
								// The spinner stays up until MODIFYFAILURE, or the config reload
								// after MODIFYSUCCESS, dismisses it.
								pDialog.show();
							}
						}).setNegativeButton("取消", null).create();
		dialogsetting.show();
		// Any spinner still up is dropped once the choices are on screen.
		pDialog.dismiss();

	}

}
