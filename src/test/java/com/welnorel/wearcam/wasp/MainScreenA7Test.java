/*
 * Drives the main screen against one A7 camera shared by the class, using MainScreenSteps. Where
 * the camera must be changed or queried directly, JSON commands go straight over the app's
 * SocketManager with the app's current token. Beyond the shared steps it checks that controls stay
 * off until Wi-Fi reports connected and that losing Wi-Fi disables them. It also covers the
 * photo-mode shutter, the files button, and the double back press that ends the session.
 */
package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.stubs.PhoneHost.*;
import static com.welnorel.wearcam.wasp.MainScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.welnorel.wearcam.stubs.StandInCamera;
import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.helpers.SocketManager;
import com.welnorel.wearcam.wasp.utils.Constants;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainScreenA7Test {
	static StandInCamera camera;
	MainActivity activity;

	@BeforeClass
	public static void startCamera() throws Exception {
		camera = StandInCamera.start("A7", 0, 64L << 20);
	}

	@AfterClass
	public static void stopCamera() {
		camera.stop();
	}

	@After
	public void close() {
		main.pause().stop();
	}

	/**
	 * Pairs alternate keys and values: sendTCP(2, "type", "video_resolution", "param", p) sends
	 * msg_id 2, the token, type and param. An odd count throws ArrayIndexOutOfBoundsException on
	 * the missing value.
	 */
	static String sendTCP(int msgId, Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msg_id", msgId);
		map.put("token", AppContext.getToken());
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return SocketManager.getInstance().sendTCP(map);
	}

	private void connect() {
		activity = MainScreenSteps.connect(camera, "A7");
	}

	@Test
	public void controlsWaitForTheCameraThenShowItsVideoSettingAndLiveView() {
		// The screen is built before any Wi-Fi state is sent, so every control must start
		// disabled.
		prepare(camera, "A7");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		activity = main.get();
		assertFalse(enabled(activity, R.id.settingButton) || enabled(activity, R.id.recording)
				|| enabled(activity, R.id.switch_photo_video));
		// Only the connected broadcast starts the connection, after which the live view and the
		// video label follow.
		wifi(NetworkInfo.State.CONNECTED);
		assertTrue(waitFor(() -> liveView(activity) && text(activity, R.id.mainsettingshow).length() > 1));
		assertEquals("1920x1080 30fps 16:9", text(activity, R.id.mainsettingshow));
		assertEquals(activity.getString(R.string.Connect_camera), text(activity, R.id.lianjie_Text1));
		assertTrue(enabled(activity, R.id.settingButton) && enabled(activity, R.id.recording)
				&& enabled(activity, R.id.switch_photo_video));
	}

	@Test
	public void wifiLostShowsDisconnectedAndDisablesControls() {
		connect();
		// The label and controls must change as soon as the disconnected state is delivered, with
		// no wait.
		wifi(NetworkInfo.State.DISCONNECTED);
		assertEquals(activity.getString(R.string.disconnected), text(activity, R.id.lianjie_Text1));
		assertFalse(enabled(activity, R.id.settingButton) || enabled(activity, R.id.recording));
		assertFalse(liveView(activity));
	}

	@Test
	public void photoModeShowsPhotoSettingAndCameraShutter() {
		connect();
		activity.findViewById(R.id.switch_photo_video).performClick();
		assertTrue(waitFor(() -> text(activity, R.id.mainsettingshow).equals("12M (4000x3000)")));
		assertEquals(R.drawable.camera_bt,
				shadowOf(activity.findViewById(R.id.recording).getBackground()).getCreatedFromResId());
		activity.findViewById(R.id.switch_photo_video).performClick();
		assertTrue(waitFor(() -> text(activity, R.id.mainsettingshow).equals("1920x1080 30fps 16:9")));
	}

	@Test
	public void shutterStartsAndStopsARecording() {
		connect();
		record(activity, camera, 2);
	}

	@Test
	public void shutterTakesAPhotoAndComesBack() {
		connect();
		photo(activity, camera);
	}

	@Test
	public void refreshReconnects() {
		connect();
		refresh(activity);
	}

	@Test
	public void settingsOpenTheA7ScreenAndTheReturnRereadsTheConfig() {
		connect();
		openSettings(activity, SettingActivity_A7.class);
		// A zero rval shows the camera accepted the new resolution before the screen returns.
		assertEquals(0, rval(sendTCP(2, "type", "video_resolution", "param", "1280x720_120P_16:9")));
		try {
			returnShows(activity, "1280x720 120fps 16:9");
		} finally {
			sendTCP(2, "type", "video_resolution", "param", "1920x1080_30P_16:9");
		}
	}

	@Test
	public void filesButtonOpensTheCameraFileListAndTheReturnShowsTheLiveView() {
		connect();
		// Cleared first so the assertion proves that the files button itself sets list mode.
		Constants.isList = false;
		activity.findViewById(R.id.multimedia).performClick();
		assertEquals(FilesListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Constants.isList);
		// Pausing and stopping stands for leaving the screen for the browser, before returnShows
		// brings it back.
		main.pause().stop();
		returnShows(activity, "1920x1080 30fps 16:9");
	}

	@Test
	public void backTwiceEndsTheSessionThenExits() {
		connect();
		// The open session's token is kept, since the app may no longer hold it when it exits.
		int token = AppContext.getToken();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the press-again toast.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(activity.getString(R.string.Again_exit_program), ShadowToast.getTextOfLatestToast());
		// What the camera answers the app's session token with when the process ends.
		AtomicReference<Integer> atExit = new AtomicReference<Integer>();
		// The replacement manager turns System.exit into a check. Its empty checkPermission lets
		// every other check pass, including restoring the previous manager in finally. checkExit
		// restores the old token, asks the camera with msg_id 3, and throws so the test process
		// keeps running.
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				AppContext.setToken(token);
				atExit.set(rval(sendTCP(3)));
				throw new SecurityException("exit");
			}
		});
		try {
			// The second press finishes the activity and reaches System.exit.
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertTrue(activity.isFinishing());
			assertTrue(waitFor(() -> atExit.get() != null));
		} finally {
			System.setSecurityManager(previous);
		}
		assertEquals(-4, (int) atExit.get());
	}

	static int rval(String reply) {
		// The greedy .* keeps the last rval in the reply, so {"rval":-4,"msg_id":3} gives -4. With
		// no rval the reply is left whole and parseInt throws NumberFormatException.
		return Integer.parseInt(reply.replaceAll(".*\"rval\":(-?\\d+).*", "$1"));
	}
}
