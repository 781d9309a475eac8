/*
 * Shows a camera's live view and drives video recording and photo capture through an
 * AmbaApiInterface that AppContext.getApiVersion picks at creation. Much of the code branches on
 * the concrete api type: AmbaA7Api and NovaTekApi stream into a VideoPlayerView on a SurfaceView,
 * while AmbaA5Api pulls frames on a background thread into an ImageView. One Handler is passed to
 * every api call and published as Constants.handler, and its message codes drive the connection
 * state, the settings text and the capture buttons. Static flags in AppContext and Constants carry
 * state between this screen, the settings screens and the api. A registered Wi-Fi receiver tears
 * the view down on network changes, and refresh() rebuilds the whole screen by calling onCreate
 * again.
 */
package com.welnorel.wearcam.wasp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnorel.wearcam.rtsp.VideoPlayerView;
import com.welnorel.wearcam.wasp.api.AmbaA5Api;
import com.welnorel.wearcam.wasp.api.AmbaA7Api;
import com.welnorel.wearcam.wasp.api.NovaTekApi;
import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.helpers.SocketManager;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.models.CmdModel;
import com.welnorel.wearcam.wasp.models.ConfigModels;
import com.welnorel.wearcam.wasp.models.PrencesMode;
import com.welnorel.wearcam.wasp.utils.Constants;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;
import com.welnorel.wearcam.wasp.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;

@SuppressLint("NewApi") public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener

{
	/**
	 * Static so it survives refresh(); the first back press sets it and MyTimerTask clears it 2 s
	 * later, so a second press inside that window exits.
	 */
	private static Boolean isExit = false;
	/**
	 * True while the mode checkbox is checked; it decides whether a touch on the record button
	 * records or takes a photo, and which setting string is shown.
	 */
	private boolean isVideo = true;//录像模式
	AmbaApiInterface api;//公用的api
	/**
	 * Flipped on every touch in video mode, so it is true after an odd number of touches;
	 * RECORDERROR and RECORD_ERROR_NOVA force it back to false.
	 */
	boolean isStartVideo = false;
	/**
	 * Message codes matched against msg.what in handler; the public static ones can also be posted
	 * from other classes through Constants.handler.
	 */
	public static final int START_SESSION = 0x7d1;
	public final int STOP_SESSION = 0x7d2;
	public final int RESET_VF = 0x7d3;
	public final int TAKE_PHOTO = 0x7d4;
	public final int START_RECORD = 0x7d5;
	public final int STOP_RECORD = 0x7d6;
	public static final int GET_CONFIG_OK = 0x3f4;
	public static final int GET_CONFIG_ERROR = 0x3f5;
	public static final int GET_RTSP = 0x3f6;
	public static final int REFRESHSETTING = 0x3f8;
	public static final int SHOWSETTING = 0x3ee;
	public static final int SHOWPIC = 0x3eb;
	public static final int UPDATATIMER = 0x3ec;
	public static final int CONNECTTIMEOUT = 0x3f7;
	public static final int RECORDERROR = 0x3fa;
	public static final int REFRESH_ACTIVITY = 0x3fb;
	public static final int TAKEPHOTO_SUCCESS = 0x3fc;
	public static final int TAKEPHOTO_ERROR = 0x3fd;
	public static final int REFRESH_RTSP = 0x3fe;
	public static final int ERROR_START_SESSION = 0x7d7;
	public static final int RECORD_ERROR_NOVA = 0x3ff;
	private static final int REFRESH_DATA = 0x3ef;
	private static final int UPSHOWSETTINGLX = 0x3f0;
	private static final int UPSHOWSETTINGZX = 0x3f1;
	private static final int STARRECORD = 0x3f3;
	public static final int STOPRECORD = 0x3f2;
	private static final int STARTSHUTDOWN = 101;
	private static final int START_CHECK = 103;
	private ImageButton settingButton, refreshButton, multimediaButton;
	private SurfaceView surfaceView;

	private MediaPlayer videoSoundPlayer, cameraSoundPlayer;
	private Bitmap bitmap;
	RelativeLayout RelativeLayoutss;
	Button recordingButton;
	ImageView imageView, main_wifitu, main_xiangji, main_shouji;
	TextView lianjie_Text1, lianjie_Text2, timeText, rec, mainsettingshow;
	private VideoPlayerView videoPlayerView;
	MediaController mController;
	CheckBox mSwitchPhotoVideo;
	Thread mLoadImgThread;
	Timer timer;
	TimerTask taskREC;
	/**
	 * Seconds counted by the recording timer; timerStop resets it to zero so the next recording
	 * starts at 00:00.
	 */
	private int time = 0;
	int cacheSize = 0;
	AlertDialog builder;
	boolean video_recoding = false;
	/**
	 * Loop condition of the frame thread and the switch between the connected and disconnected
	 * looks in nullJudge.
	 */
	boolean isConnetion = true;
	/**
	 * Set when a settings screen is opened; for AmbaA7Api it makes onResume reset the stream, and
	 * refreshRTSP clears it.
	 */
	boolean isSettingActivity = false;
	/**
	 * Toggled on each timer tick so the REC label blinks.
	 */
	private boolean change = false;
	/**
	 * True between onCreate or onRestart and onStop; the Wi-Fi receiver only reconnects while it
	 * is set.
	 */
	private boolean isMainActivity = false;
	private boolean isRefresh = true;
	private boolean wifibuuton;
	/**
	 * Passed to api.startRecord before it is flipped, so the api receives the state before the
	 * touch; refresh() restarts recording when it is still true.
	 */
	boolean isRecord = false;
	/**
	 * Acts on ACTION_DOWN only and returns false, so the button's click listener still receives
	 * the event.
	 */
	private View.OnTouchListener imageButtonTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isVideo)//录像
				{
					// With isStartVideo false, this disables the mode and media controls and
					// starts the on-screen timer; with it true, the same call re-enables them and
					// stops the timer. Example: first touch posts UPDATATIMER, calls
					// startRecord(handler, false), then both flags become true.
					setSwitchBtnState(isStartVideo);
					// 录像开始进度条计时器
					sendMyMessage(isStartVideo ? STOPRECORD : UPDATATIMER, 60);
					api.startRecord(handler, isRecord);
					isRecord = isRecord ? false : true;
					isStartVideo = isStartVideo ? false : true;
					videoSoundPlayer.start();
				} else {
					// Photo mode dims and disables the capture controls until TAKEPHOTO_SUCCESS or
					// TAKEPHOTO_ERROR enables them again.
					setTakePhotoSwitchBtnState(false);
					recordingButton.getBackground().setAlpha(75);
					isStartVideo = false;
					api.takePhoto(handler);
					recordingButton.setEnabled(false);
					cameraSoundPlayer.start();
				}
				break;
			}
			return false;
		}

	};
	/**
	 * Keeps the record button disabled while the mode checkbox is held down and enables it on
	 * release; returning false lets the checkbox still toggle.
	 */
	private View.OnTouchListener multimediaButtononTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				recordingButton.setEnabled(false);
				break;
			case MotionEvent.ACTION_UP:
				recordingButton.setEnabled(true);
				break;
			}
			return false;
		}

	};

	private String videosetting = "", photosetting = "";

	/**
	 * Runs again on every refresh(), which re-reads the api, inflates the layout anew,
	 * re-registers the Wi-Fi receiver and rebuilds all views.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		api = AppContext.getApiVersion(this);
		setContentView(R.layout.activity_main);
		Constants.handler = handler;
		if (api instanceof AmbaA5Api) {
			// Only the AmbaA5Api back end gets a startRecord call at creation.
			api.startRecord(handler, true);
		}
		registeWifiBST();
		// The extra defaults to true; when false, the screen is marked disconnected before
		// initView, so nullJudge draws the disconnected state.
		wifibuuton = getIntent().getBooleanExtra("wifibutton", true);
		if (!wifibuuton) {
			Toast.makeText(this, R.string.eeror_wifi, Toast.LENGTH_SHORT).show();
			isConnetion = false;
		}
		initView();
		// Hidden after initView because mainButton makes the image visible whenever
		// AppContext.mBuuton is set.
		imageView.setVisibility(View.INVISIBLE);
		isMainActivity = true;
	}

	/**
	 * Binds the views, creates the player and the two click sounds, and wires every listener; the
	 * player is built from Constants.RTSP_URL as it stands at this call.
	 */
	private void initView() {
		surfaceView = (SurfaceView) findViewById(R.id.surface_view);
		videoPlayerView = new VideoPlayerView(surfaceView, Constants.RTSP_URL, this);
		videoSoundPlayer = MediaPlayer.create(this, R.raw.video_record);
		cameraSoundPlayer = MediaPlayer.create(this, R.raw.camera_click);
		settingButton = (ImageButton) findViewById(R.id.settingButton);
		refreshButton = (ImageButton) findViewById(R.id.refreshButton);
		recordingButton = (Button) findViewById(R.id.recording);
		timeText = (TextView) findViewById(R.id.time_Text);
		lianjie_Text1 = (TextView) findViewById(R.id.lianjie_Text1);
		lianjie_Text2 = (TextView) findViewById(R.id.lianjie_Text2);
		imageView = (ImageView) findViewById(R.id.imageview_real_time);
		main_wifitu = (ImageView) findViewById(R.id.main_wifitu);
		main_xiangji = (ImageView) findViewById(R.id.main_xiangji);
		main_shouji = (ImageView) findViewById(R.id.main_shouji);
		mainsettingshow = (TextView) findViewById(R.id.mainsettingshow);
		rec = (TextView) findViewById(R.id.rec);
		rec.setVisibility(View.INVISIBLE);
		if (!Constants.isRecord) {
			timeText.setVisibility(View.INVISIBLE);
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Bottom padding scales with screen width, and the integer division by 9 happens first.
		// Example, 1080x1920: AmbaA7Api gives 648; the others give 1080 / 9 * 5 - 1920 / 20 = 600
		// - 96 = 504.
		if (api instanceof AmbaA7Api) {
			rec.setPadding(0, 0, 0, width * 6 / 10);
		} else {
			rec.setPadding(0, 0, 0, width / 9 * 5 - height / 20);
		}

		// Fades the Wi-Fi icon between 0.1 and 1.0 alpha over 2 s, reversing forever.
		AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation1.setDuration(2000);
		alphaAnimation1.setRepeatCount(Animation.INFINITE);
		alphaAnimation1.setRepeatMode(Animation.REVERSE);
		main_wifitu.setAnimation(alphaAnimation1);
		alphaAnimation1.start();

		multimediaButton = (ImageButton) findViewById(R.id.multimedia);
		mSwitchPhotoVideo = (CheckBox) findViewById(R.id.switch_photo_video);
		mainButton();
		nullJudge();
		recordingButton.setOnClickListener(this);
		recordingButton.setOnTouchListener(imageButtonTouchListener);
		// Checked means video mode; the choice is mirrored into Constants.isPictures, and the
		// matching setting text is shown 60 ms later through the handler.
		mSwitchPhotoVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				recordingButton.getBackground().setAlpha(254);
				recordingButton.setEnabled(true);
				if (isChecked) {
					isVideo = true;
					Constants.isPictures = false;
					recordingButton.setBackgroundResource(R.drawable.shoot);
					sendMyMessage(UPSHOWSETTINGLX, 60);
				} else {
					isVideo = false;
					Constants.isPictures = true;
					sendMyMessage(UPSHOWSETTINGZX, 60);
					recordingButton.setBackgroundResource(R.drawable.camera_bt);

				}

			}
		});
		mSwitchPhotoVideo.setOnTouchListener(multimediaButtononTouchListener);
		multimediaButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		// Restores photo mode for this screen; setChecked runs the listener above only if it
		// actually changes the state.
		if (Constants.isPictures) {
			mSwitchPhotoVideo.setChecked(false);
		}

	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * AmbaA7Api releases the player outright, while NovaTekApi only pauses it; AmbaA5Api just
	 * drops a pending frame update.
	 */
	@Override protected void onPause()

	{
		super.onPause();
		System.out.println("onPause()onPause()");
		if (handler != null) {
			if (api instanceof AmbaA5Api) {
				handler.removeMessages(SHOWPIC);
			}
		}
		if (api instanceof AmbaA7Api) {
			videoPlayerView.releasePlayer();
		} else {
			if (api instanceof NovaTekApi) {
				if (videoPlayerView != null) {
					videoPlayerView.pause();
				}
			}
		}
	}

	/**
	 * AppContext.mBuuton gates the settings, record and mode controls; alpha 75 dims them and 254
	 * shows them fully.
	 */
	private void mainButton() {
		if (!AppContext.mBuuton) {
			settingButton.setEnabled(false);
			settingButton.getBackground().setAlpha(75);
			recordingButton.setEnabled(false);
			recordingButton.getBackground().setAlpha(75);
			mSwitchPhotoVideo.setEnabled(false);
			mSwitchPhotoVideo.getBackground().setAlpha(75);
		} else {
			System.out.println("可以按");
			imageView.setVisibility(View.VISIBLE);
			settingButton.setEnabled(true);
			settingButton.getBackground().setAlpha(254);
			recordingButton.setEnabled(true);
			recordingButton.getBackground().setAlpha(254);
			mSwitchPhotoVideo.setEnabled(true);
			mSwitchPhotoVideo.getBackground().setAlpha(254);
			System.out.println("isMainActivity==========" + isMainActivity);
			// isMainActivity is still false during the first onCreate and from onStop to onRestart,
			// so the live view starts only on later calls such as refresh() or GET_CONFIG_OK.
			if (isMainActivity) {
				loadFram();
			}
			System.out.println("可以按重新播放结束");
		}
	}

	/**
	 * For streaming back ends it creates the player once and later only posts REFRESH_RTSP to
	 * resume play; for AmbaA5Api it starts the frame-pulling thread and hides the surface.
	 */
	private void loadFram() {
		if (AppContext.mBuuton) {
			if ((api instanceof AmbaA7Api) || (api instanceof NovaTekApi)) {
				System.out.println(videoPlayerView.getPlayerState());
				surfaceView.setVisibility(View.VISIBLE);
				if (!videoPlayerView.getPlayerState()) {
					System.out.println("创建RTSP");
					imageView.setVisibility(View.GONE);
					videoPlayerView.createPlayer();
				} else {
					System.out.println("播放RTSP");
					sendMyMessage(REFRESH_RTSP, 60);
				}
				imageView.setVisibility(View.GONE);
			} else {
				if (api instanceof AmbaA5Api) {
					loadImageTS();
					surfaceView.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * 这里，要去做StartSession的事情
	 */
	private void doOtherInit()
	{
		System.out.println("去startSession");
		api.startSession(handler, false);
	}

	/**
	 * 在messageQueue中添加一个message
	 * @param what 发送消息的类型
	 * @param time 延时时间
	 */
	private void sendMyMessage(int what, int time) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessageDelayed(msg, time);
	}

	/**
	 * Created as a field initializer, so it binds to the looper of the thread that builds the
	 * activity, and all its cases touch views on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()

	{
		@Override public void handleMessage(Message msg)
		{
			switch (msg.what) {
			// These cases only drop any further pending copies of their own code.
			case STARTSHUTDOWN:
				removeMessages(STARTSHUTDOWN);
				break;
			case START_CHECK:
				removeMessages(START_CHECK);
				break;
			// bitmap is written by the frame thread; this case shows the latest one.
			case SHOWPIC:
				removeMessages(SHOWPIC);
				imageView.setImageBitmap(bitmap);
				break;
			case UPDATATIMER:
				removeMessages(UPDATATIMER);
				break;
			// Except for NovaTekApi, every "P" in the video string becomes "fps", so "1080P30"
			// would show as "1080fps30".
			case SHOWSETTING: {
				Bundle bundle = msg.getData();
				videosetting = bundle.getString("video");
				if (!(api instanceof NovaTekApi)) {
					videosetting = videosetting.replaceAll("P", "fps");
				}
				photosetting = bundle.getString("photo");
				if (isVideo) {
					sendMyMessage(UPSHOWSETTINGLX, 60);
				} else {
					sendMyMessage(UPSHOWSETTINGZX, 60);
				}
				break;
			}
			// Posted by refreshRTSP; marks the link up but keeps the controls disabled until the
			// restarted session yields GET_CONFIG_OK.
			case REFRESH_DATA:
				isConnetion = true;
				AppContext.mBuuton = false;
				surfaceView.setVisibility(View.INVISIBLE);
				mainButton();
				mainsettingshow.setText("");
				doOtherInit();
				break;
			case UPSHOWSETTINGLX:
				mainsettingshow.setText(videosetting);
				break;
			case UPSHOWSETTINGZX:
				mainsettingshow.setText(photosetting);
				break;
			case STOPRECORD:
				removeMessages(STOPRECORD);
				timerStop();
				break;
			// Enables the controls, and mainButton also starts the live view while isMainActivity
			// is true; each back end then reads its current settings in its own format.
			case GET_CONFIG_OK: {
				isConnetion = true;
				AppContext.mBuuton = true;
				mainButton();
				Bundle configdata = msg.getData();
				if (api instanceof AmbaA7Api) {
					ConfigModels cm = (ConfigModels) configdata.getSerializable("config");
					HashMap<String, PrencesMode> data = cm.getConfigMap();
					System.out.println("data     ----" + data.size());
					// An empty map clears both strings; otherwise the default values under
					// "photo_size" and "video_resolution" are used.
					if (data.size() != 0) {
						photosetting = data.get("photo_size").def_str_value;
						videosetting = data.get("video_resolution").def_str_value;
						videosetting = videosetting.replaceAll("P", "fps");
					} else {
						photosetting = "";
						videosetting = "";
					}
					if (isVideo) {
						sendMyMessage(UPSHOWSETTINGLX, 60);
					} else {
						sendMyMessage(UPSHOWSETTINGZX, 60);
					}
				} else if (api instanceof AmbaA5Api) {
					// The AmbaA5Api config arrives as one string under a key built from the camera
					// address.
					String config = configdata.getString(Constants.CAMERA_ADDRESS + "pref/config");
					analyzeConfig(config);
				} else if (api instanceof NovaTekApi) {
					List<CmdModel> cmdModelList = AppContext.cmdModelList;
					String video = "";
					String photo = "";
					// Command 1002 indexes the photo size array and 2002 the movie size array by
					// status; if a command repeats, the last entry wins.
					for (int i = 0; i < cmdModelList.size(); i++) {
						if (cmdModelList.get(i).getCmd() == 1002) {
							photo = getResources().getStringArray(R.array._PHOTO_SIZE)[cmdModelList.get(i).getStatus()];
						} else if (cmdModelList.get(i).getCmd() == 2002) {
							video = getResources().getStringArray(R.array._MOVIE_SIZE)[cmdModelList.get(i).getStatus()];
						}
					}
					mainsettingshow(video, photo);
				}
				break;
			}
			case CONNECTTIMEOUT:
				removeMessages(CONNECTTIMEOUT);
				break;
			// A value containing "M" counts as a photo size and anything else as a video setting,
			// cut at the first ";". Example: "1080P;30" becomes "1080P".
			case REFRESHSETTING: {
				removeMessages(REFRESHSETTING);
				String newSV = Constants.newsettingvalue;
				if (newSV.indexOf("M") >= 0) {
					photosetting = newSV;
				} else {
					videosetting = newSV;
					if (videosetting.indexOf(";") != -1) {
						videosetting = videosetting.substring(0, videosetting.indexOf(";"));
					}
				}
				if (isVideo) {
					mainsettingshow.setText(videosetting);
				} else {
					mainsettingshow.setText(photosetting);
				}
				break;
			}
			// Clears every recording flag and the timer, then rebuilds the screen through
			// refresh().
			case RECORDERROR:
				// 内存卡报错
				SimpleTipsDialog(R.string.prompt, R.string.memory_card_full);
				timerStop();
				timeText.setText(" ");
				recordingButton.getBackground().setAlpha(254);
				recordingButton.setEnabled(true);
				isStartVideo = false;
				isRecord = false;
				refresh();
				break;
			case REFRESH_ACTIVITY:
				timerStop();
				timeText.setText(" ");
				refresh();
				break;
			// Re-enables capture and resumes the stream 60 ms later.
			case TAKEPHOTO_SUCCESS:
				recordingButton.setEnabled(true);
				recordingButton.getBackground().setAlpha(254);
				setTakePhotoSwitchBtnState(true);
				sendMyMessage(REFRESH_RTSP, 60);
				break;
			case TAKEPHOTO_ERROR:
				recordingButton.setEnabled(true);
				recordingButton.getBackground().setAlpha(254);
				setTakePhotoSwitchBtnState(true);
				Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
				break;
			case REFRESH_RTSP:
				System.out.println("~~~~~~~~~~~~refesh_rtsp~~~~~~~~~~~~~~~");
				if (videoPlayerView != null) {
					videoPlayerView.play();
				}
				// Messages from sendMyMessage leave arg1 at 0, so only a message built with arg1
				// set to START_SESSION re-enables the settings button here.
				if (msg.arg1 == START_SESSION) {
					settingButton.getBackground().setAlpha(254);
					settingButton.setEnabled(true);
				}
				break;
			case RECORD_ERROR_NOVA:
				Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
				timerStop();
				timeText.setText(" ");
				recordingButton.getBackground().setAlpha(254);
				recordingButton.setEnabled(true);
				isStartVideo = false;
				isRecord = false;
				refresh();
				break;
			// When the session reports recording in progress, the config is not requested and the
			// controls stay as they are.
			case START_SESSION: {
				boolean sessionRecord = msg.getData().getBoolean("isRecord");
				System.out.println("mainActivity   --------" + sessionRecord);
				if (!sessionRecord) {
					System.out.println("去获取数据");
					api.getConfig(handler);
				}
				timeText.setText(" ");
				break;
			}
			}
		}
	};

	/**
	 * 提示
	 */
	private void SimpleTipsDialog(int title, int msg)
	{
		if (builder == null || !builder.isShowing())
		{
			// 构建一个Dialog
			builder = new AlertDialog.Builder(this).setTitle(getString(title))
					.setMessage(getString(msg))
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
					{

						@Override public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							timeText.setText(" ");
						}
					}).show();
		}
	}

	@Override protected void onStart()
	{
		super.onStart();
		System.out.println("onstart");
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		unRegisteWifiBST();
	}

	/**
	 * 发送请求获取照片的线程
	 */
	private void loadImageTS()
	{
		mLoadImgThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (isConnetion)
				{
					bitmap = api.loadFrames(handler);
				}
			}
		});
		mLoadImgThread.start();

	}

	/**
	 * Settings opens the screen that matches the api type and marks isSettingActivity so AmbaA7Api
	 * resets the stream on return.
	 */
	@Override public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.refreshButton:
			/**
			 * 刷新
			 * */

			refresh();
			break;
		case R.id.settingButton:
			/**
			 * 点击设置
			 * */
			isSettingActivity = true;
			Intent settingIntent = new Intent();
			if (api instanceof AmbaA7Api) {
				settingIntent.setClass(this, SettingActivity_A7.class);
			} else if (api instanceof AmbaA5Api) {
				settingIntent.setClass(this, SettingActivity.class);
			} else if (api instanceof NovaTekApi) {
				settingIntent.setClass(this, SettingActivity_NovaTek.class);
			}
			startActivity(settingIntent);
			break;
		case R.id.multimedia:
			/**
			 * 打开手机多媒体
			 * */
			Constants.isList = true;
			Intent multimediaIntent = new Intent();
			multimediaIntent.setClass(this, FilesListActivity.class);
			startActivity(multimediaIntent);
			break;
		default:
			break;
		}

	}

	/*
	 * 拍摄和录像过程中的回调按钮的方法区域
	 */
	private void timerStart() {
		settingButton.getBackground().setAlpha(75);
		settingButton.setEnabled(false);
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		taskREC = new TimerTask() {
			@Override public void run() {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						time++;
						DecimalFormat df = new DecimalFormat("00");
						String minute = df.format(time / 60);
						String second = df.format(time % 60);
						System.out.println("tx_timer  + " + minute + ":" + second);
						timeText.setVisibility(View.VISIBLE);
						timeText.setText(minute + ":" + second);
						recordingButton.getBackground().setAlpha(254);

						// 0x000000 is a fully transparent colour, so REC alternates between hidden
						// and opaque red each second.
						if (change) {
							change = false;
							rec.setTextColor(0x000000);
						} else {
							change = true;
							rec.setTextColor(0xffff0000);
						}

					}
				});
			}
		};
		timer.schedule(taskREC, 100, 1000);
		rec.setVisibility(View.VISIBLE);
	}

	/**
	 * Also hides the time and REC labels, and resets the counter.
	 */
	private void timerStop() {
		if (timer != null) {
			timer.cancel();
		}
		timeText.setVisibility(View.GONE);
		rec.setVisibility(View.GONE);
		time = 0;
	}

	/**
	 * true means recording has ended: controls come back and the timer stops; false dims them and
	 * starts the timer.
	 */
	private void setSwitchBtnState(boolean isEnable) {
		multimediaButton.setEnabled(isEnable);
		mSwitchPhotoVideo.setEnabled(isEnable);
		multimediaButton.getBackground().setAlpha(isEnable ? 254 : 75);
		mSwitchPhotoVideo.getBackground().setAlpha(isEnable ? 254 : 75);
		if (isEnable) {
			// 录像停止
			timerStop();
		} else {
			recordingButton.getBackground().setAlpha(75);
			timerStart();
		}
	}

	//拍照开始的时候，设置的东西一开始就不能用
	private void setTakePhotoSwitchBtnState(boolean isEnable) {
		multimediaButton.setEnabled(isEnable);
		mSwitchPhotoVideo.setEnabled(isEnable);
		settingButton.setEnabled(isEnable);
		multimediaButton.getBackground().setAlpha(isEnable ? 254 : 75);
		mSwitchPhotoVideo.getBackground().setAlpha(isEnable ? 254 : 75);
		settingButton.getBackground().setAlpha(isEnable ? 254 : 75);
	}

	@Override public boolean onTouch(View v, MotionEvent event)

	{
		return false;
	}

	/*
	 * wifi检测的相关方法
	 */
	private void registeWifiBST() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		registerReceiver(wifiReceiver, intentFilter);
	}

	/**
	 * Stops the stream, ends the frame loop through isConnetion and interrupts the frame thread.
	 */
	@Override protected void onStop()

	{
		super.onStop();
		videoPlayerView.stop();
		System.out.println("~~~~~~~~~~~~onStop()~~~~~~~~~~~~~~~~~~");
		isConnetion = false;
		imageView.setVisibility(View.GONE);
		isMainActivity = false;
		if (mLoadImgThread != null) {
			mLoadImgThread.interrupt();
			mLoadImgThread = null;
		}
	}

	/**
	 * Scheduled on tExit 2 s after the first back press to close the exit window.
	 */
	class MyTimerTask extends TimerTask
	{
		@Override public void run()
		{
			isExit = false;
		}
	}

	/**
	 * Back once shows a toast and arms MyTimerTask, cancelling any earlier one; back again within
	 * 2 s ends the session and the process.
	 */
	@SuppressLint("ShowToast") @Override public boolean onKeyDown(int keyCode, KeyEvent event)

	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, R.string.Again_exit_program, Toast.LENGTH_SHORT).show();
				if (task != null) { task.cancel(); }
				task = new MyTimerTask();
				tExit.schedule(task, 2000);
			} else {
				// 先退出会话，再退出处理
				new Thread(new Runnable() {
					@Override public void run() {
						if (api instanceof AmbaA7Api) {
							AppContext.mBuuton = false;
							Constants.isCloseApp = true;
							api.stopSession();
							// stopSession answers on a thread of its own, which clears isCloseApp
							// once the camera has replied; wait for that, at most 5 s.
							for (int i = 0; i < 50 && Constants.isCloseApp; i++) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
							}
						} else {
							// Other back ends end the session with one HTTP GET before exiting.
							HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS + "cgi-bin/cgi?CMD=SESSION_STOP");
						}
						// The process ends only once the camera has been told the session is over.
						System.exit(0);
					}
				}).start();
				// This UI-thread cleanup runs while the exit thread is still talking to the
				// camera.
				try { unRegisteWifiBST(); } catch (Exception e) { e.printStackTrace(); }

				isConnetion = false;
				if (handler != null) {
					handler.removeMessages(SHOWPIC);
				}
				if (bitmap != null) {
					bitmap.recycle();
				}
				finish();
			}

		}

		return false;
	}

	/**
	 * AmbaA5Api restarts frame pulling on every resume; AmbaA7Api resets the stream only after a
	 * settings screen; NovaTekApi hides the surface and resumes play 60 ms later.
	 */
	@Override protected void onResume()

	{
		super.onResume();
		System.out.println("onResume()onResume()onResume()");
		if (api instanceof AmbaA5Api) {
			loadImageTS();
		} else {
			if (api instanceof AmbaA7Api) {
				System.out.println("onResume()onResume()");
				if (isSettingActivity) {
					refreshRTSP();
				}
			} else {
				if (api instanceof NovaTekApi) {
					System.out.println("onResume()onResume()");
					surfaceView.setVisibility(View.INVISIBLE);
					sendMyMessage(REFRESH_RTSP, 60);
				}
			}
		}
	}

	/**
	 * Pending exit-window task, replaced on each first back press.
	 */
	MyTimerTask task;
	Timer tExit = new Timer();

	/**
	 * Activity重画时刷新界面
	 */
	@Override protected void onRestart()

	{
		super.onRestart();
		System.out.println("从新的界面返回从新刷新下设置参数数据");
		isConnetion = true;
		isMainActivity = true;
		AppContext.mBuuton = false;
		mainButton();
		surfaceView.setVisibility(View.INVISIBLE);
		mainsettingshow.setText("");
		if (api instanceof AmbaA7Api) {
			if (!isSettingActivity) {
				refreshRTSP();
			}
		} else {
			if (api instanceof AmbaA5Api) {
				doOtherInit();
				// Keeps the blocking HTTP request off the UI thread; its exceptions are ignored.
				new Thread(new Runnable() {
					@Override public void run() {
						try {
							SettingActivity.executeHttpGet(Constants.CAMERA_ADDRESS + "cgi-bin/cgi?CMD=BACKTOCMD");
						} catch (ClientProtocolException e) {
						} catch (IOException e) {
						}
					}
				}).start();

			} else {
				if (api instanceof NovaTekApi) {
					refresh();
				}
			}
		}
	}

	/**
	 * Static and filled from SocketManager.getInstance on each refreshRTSP.
	 */
	static SocketManager socketManager;

	/**
	 * Works on a background thread; when returning from settings it clears the flags and sends
	 * msg_id 259 with the current token over TCP, then posts REFRESH_DATA with no delay so the
	 * handler resumes on the UI thread.
	 */
	protected void refreshRTSP() {
		System.out.println("refreshRTSP()");
		socketManager = SocketManager.getInstance();
		new Thread() {
			@Override public void run() {
				if (isSettingActivity) {
					isSettingActivity = false;
					Constants.isStop_VF = false;
					Map<String, Object> map_rest = new HashMap<String, Object>();
					map_rest.put("msg_id", 259);
					map_rest.put("token", AppContext.getToken());
					socketManager.sendTCP(map_rest);
				}
				sendMyMessage(REFRESH_DATA, 0);
			}
		}.start();
	}

	/*
	 * 从此处开始添加wifi断开的事件
	 */
	protected void wifibreak() {
		surfaceView.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.INVISIBLE);
		mainsettingshow.setText(" ");
		isConnetion = false;
		nullJudge();
		AppContext.mBuuton = false;
		mainButton();
	}

	/**
	 * Moves isBrokenPipe from 1, set on the preceding break, to 2, then starts a new session and
	 * redraws the connected look.
	 */
	protected void wificonnect() {
		System.out.println("连接上wifi");
		if (Constants.isBrokenPipe == 1) {
			Constants.isBrokenPipe += 1;
		}
		doOtherInit();
		mainsettingshow.setVisibility(View.VISIBLE);
		isConnetion = true;
		nullJudge();
		wifibuuton = true;
	}

	/**
	 * Every network-state change tears the view down first, even a change to CONNECTED; only a
	 * CONNECTED state while isMainActivity is set restarts the session.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		/* Wifi状态改变后调用 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				System.out.println("网络状态改变");
				videoPlayerView.stop();
				mainsettingshow.setText(" ");
				surfaceView.setVisibility(View.INVISIBLE);
				Constants.isBrokenPipe = 1;
				wifibreak();
				NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
					System.out.println("断开连接");
				}
				if (NetworkInfo.State.CONNECTED == info.getState()) {
					System.out.println("11111111111111连接到wifi网络");
					if (isMainActivity) {
						wificonnect();
					}
				}
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// A missing extra counts as disabled, which also tears the view down.
				int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_DISABLED);
				if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
					System.out.println("系统关闭wifi");
					Constants.isBrokenPipe = 1;
					wifibreak();
				}
			}
		}
	};

	/**
	 * Nulls the field so a second call, from the exit path and then onDestroy, skips
	 * unregistering.
	 */
	private void unRegisteWifiBST() {
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
	}

	/**
	 * Draws the connected or disconnected icons and text from isConnetion; the disconnected branch
	 * also clears AppContext.mBuuton.
	 */
	protected void nullJudge() {
		if (isConnetion) {
			main_xiangji.setImageDrawable(getResources().getDrawable(R.drawable.main_xiangji));
			main_wifitu.setImageDrawable(getResources().getDrawable(R.drawable.main_wifitu));
			lianjie_Text1.setText(R.string.Connect_camera);
			lianjie_Text1.setTextColor(0xff888888);
			lianjie_Text2.setText(R.string.Keep_steady);
		} else {
			AppContext.mBuuton = false;
			main_xiangji.setImageDrawable(getResources().getDrawable(R.drawable.main_x));
			main_wifitu.setImageDrawable(getResources().getDrawable(R.drawable.main_w));
			lianjie_Text1.setText(R.string.disconnected);
			lianjie_Text1.setTextColor(0xffFFFF00);
			lianjie_Text2.setText(R.string.Please_check);
			main_wifitu.setVisibility(View.VISIBLE);
			main_xiangji.setVisibility(View.VISIBLE);
			main_shouji.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Reads fixed-width fields: video is the 18 characters starting one past the end of "#video
	 * resolution" with every "o" removed; photo runs from one past "#size" through the ")" of the
	 * first ")o", with "o" replaced by a space.
	 */
	private void analyzeConfig(final String strParam) {
		// 分析相机的配置信息
		int strParamVideo = strParam.indexOf("#video resolution");
		String video = strParam.substring(strParamVideo + 18, strParamVideo + 36).replace("o", "");
		int strParamSize = strParam.indexOf("#size");
		int strParamPhoto = strParam.indexOf(")o");
		String photo = strParam.substring(strParamSize + 6, strParamPhoto + 1).replace("o", " ");

		mainsettingshow(video, photo);
	}

	/**
	 * Posts SHOWSETTING at once; the handler then applies the fps rewrite and picks the string for
	 * the current mode.
	 */
	private void mainsettingshow(String video, String photo) {
		Message massageMessage = new Message();
		massageMessage.what = SHOWSETTING;
		Bundle mbundle = new Bundle();
		mbundle.putString("video", video);
		mbundle.putString("photo", photo);
		massageMessage.setData(mbundle);
		handler.sendMessage(massageMessage);
	}
	/**
	 * 刷新界面
	 */
	private void refresh() {
		System.out.println("从新调用onCreate刷新界面");
		if (!((api instanceof AmbaA7Api) || (api instanceof NovaTekApi))) {
			api.startRecord(handler, true);
		} else {
			Constants.isBrokenPipe = 0;
			mainsettingshow.setText("");

			if (isRecord) {
				Constants.isRecord = true;
				api.startRecord(handler, true);
			}
		}
		if (timer != null) {
			timer.cancel();
		}
		AppContext.mBuuton = false;
		videoPlayerView.releasePlayer();
		// onCreate below makes new sound players.
		videoSoundPlayer.release();
		cameraSoundPlayer.release();
		Constants.isReconnection = 0;
		onCreate(null);
	}

	/**
	 * Formats a signed duration as m:ss or h:mm:ss, with Locale.US for ASCII digits. Example:
	 * 3725000 ms gives 3725 s, so sec 5, min 2, hours 1, shown as "1:02:05"; 125000 ms gives
	 * "2:05", and -125000 gives "-2:05".
	 */
	public static String millisToString(long millis) {
		boolean negative = millis < 0;
		millis = Math.abs(millis);
		millis /= 1000;
		int sec = (int) (millis % 60);
		millis /= 60;
		int min = (int) (millis % 60);
		millis /= 60;
		int hours = (int) millis;
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		format.applyPattern("00");
		String time;
		if (millis > 0) {
			time = (negative ? "-" : "") + hours + ":" + format.format(min) + ":" + format.format(
					sec);
		} else {
			time = (negative ? "-" : "") + min + ":" + format.format(sec);
		}
		return time;
	}
}
