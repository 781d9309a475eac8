/*
 * Stand-in for the phone that hosts the app, under Robolectric: it starts the stand-in camera of
 * the kind that -Dcamera names (A5, A7 or NovaTek; A7 when unset), sets the app's settings
 * api_version and camera_address to it, plays the phone's part (the sticky Wi-Fi CONNECTED
 * broadcast, MediaPlayer's known sources), launches MainActivity and prints what the main screen
 * shows. Run: mvn -q test -Dtest=PhoneHost -Dcamera=A5
 */
package com.welnorel.wearcam.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.content.Intent;

import com.welnorel.wearcam.wasp.MainActivity;
import com.welnorel.wearcam.wasp.R;
import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

	/** The MainActivity that launch started last. */
	public static ActivityController<MainActivity> main;

	/** Points the app's settings at camera, as a fresh app process, with MediaPlayer's sources known. */
	public static void prepare(StandInCamera camera, String kind) {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_version", kind)
				.putString("camera_address", camera.address()).commit();
		AppContext.mBuuton = false;
		Constants.isPictures = false;
		Constants.isRecord = false;
		Constants.isMultiSelect = false;
		// A live stream does not end while the app runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
	}

	/** Launches MainActivity against camera, then the phone reports its Wi-Fi connected. */
	public static MainActivity launch(StandInCamera camera, String kind) {
		prepare(camera, kind);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		wifi(NetworkInfo.State.CONNECTED);
		return main.get();
	}

	/** The phone's Wi-Fi state broadcast, sticky as the phone's is. */
	public static void wifi(NetworkInfo.State state) {
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
		RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app's main thread until done holds, for at most 15 s; false if it never did. */
	public static boolean waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public static boolean enabled(MainActivity activity, int id) {
		return activity.findViewById(id).isEnabled();
	}

	/** Whether the live view runs: the RTSP player plays (A7, NovaTek) or A5's frames show. */
	public static boolean liveView(MainActivity activity) {
		try {
			Field field = MainActivity.class.getDeclaredField("videoPlayerView");
			field.setAccessible(true);
			Object view = field.get(activity);
			Field player = view.getClass().getDeclaredField("player");
			player.setAccessible(true);
			android.media.MediaPlayer mediaPlayer = (android.media.MediaPlayer) player.get(view);
			if (mediaPlayer != null && mediaPlayer.isPlaying()
					&& activity.findViewById(R.id.surface_view).getVisibility() == View.VISIBLE) {
				return true;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ImageView frames = (ImageView) activity.findViewById(R.id.imageview_real_time);
		return frames.getVisibility() == View.VISIBLE && frames.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) frames.getDrawable()).getBitmap() != null;
	}

	public static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String screen(MainActivity activity) {
		return "connection: " + text(activity, R.id.lianjie_Text1) + " / " + text(activity, R.id.lianjie_Text2)
				+ "\nsettings label: " + text(activity, R.id.mainsettingshow)
				+ "\nenabled: settings=" + enabled(activity, R.id.settingButton)
				+ " shutter=" + enabled(activity, R.id.recording)
				+ " video/photo=" + enabled(activity, R.id.switch_photo_video)
				+ " files=" + enabled(activity, R.id.multimedia)
				+ " refresh=" + enabled(activity, R.id.refreshButton)
				+ "\nlive view runs: " + liveView(activity);
	}

	@Test
	public void start() throws Exception {
		String kind = System.getProperty("camera", "A7");
		StandInCamera camera = StandInCamera.start(kind, 0, 64L << 20);
		try {
			MainActivity activity = launch(camera, kind);
			waitFor(() -> enabled(activity, R.id.settingButton) && text(activity, R.id.mainsettingshow).trim().length() > 0
					&& liveView(activity));
			System.out.println("\n== " + kind + " camera at " + camera.address() + " — main screen ==\n"
					+ screen(activity) + "\n");
		} finally {
			camera.stop();
		}
	}
}
