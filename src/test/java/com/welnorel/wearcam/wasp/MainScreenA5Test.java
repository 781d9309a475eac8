package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.stubs.PhoneHost.*;
import static com.welnorel.wearcam.wasp.MainScreenA7Test.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.welnorel.wearcam.stubs.StandInCamera;
import com.welnorel.wearcam.wasp.utils.Constants;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenA5Test {
	static StandInCamera camera;
	MainActivity activity;

	@BeforeClass
	public static void startCamera() throws Exception {
		camera = StandInCamera.start("A5", 0, 64L << 20);
	}

	@AfterClass
	public static void stopCamera() {
		camera.stop();
	}

	@After
	public void close() {
		main.pause().stop();
	}

	private void connect() {
		activity = launch(camera, "A5");
		assertTrue(waitFor(() -> liveView(activity) && text(activity, R.id.mainsettingshow).length() > 1));
	}

	@Test
	public void connectShowsTheConfigsVideoSettingAndPhotoSettingAndFrames() {
		connect();
		assertEquals("1920x1080 30fps 16:9", text(activity, R.id.mainsettingshow));
		assertTrue(enabled(activity, R.id.settingButton) && enabled(activity, R.id.recording));
		activity.findViewById(R.id.switch_photo_video).performClick();
		assertTrue(waitFor(() -> text(activity, R.id.mainsettingshow).equals("12M (4000x3000)")));
	}

	@Test
	public void shutterStartsAndStopsARecording() {
		connect();
		int files = camera.files().size();
		press(activity.findViewById(R.id.recording));
		assertTrue(waitFor(() -> text(activity, R.id.time_Text).equals("00:01")));
		press(activity.findViewById(R.id.recording));
		assertTrue(waitFor(() -> camera.files().size() == files + 2));
		assertTrue(enabled(activity, R.id.switch_photo_video));
	}

	@Test
	public void shutterTakesAPhotoAndComesBack() {
		connect();
		int files = camera.files().size();
		activity.findViewById(R.id.switch_photo_video).performClick();
		press(activity.findViewById(R.id.recording));
		assertFalse(enabled(activity, R.id.recording));
		assertTrue(waitFor(() -> enabled(activity, R.id.recording) && enabled(activity, R.id.settingButton)));
		assertEquals(files + 1, camera.files().size());
	}

	@Test
	public void refreshReconnects() {
		connect();
		activity.findViewById(R.id.refreshButton).performClick();
		assertFalse(enabled(activity, R.id.settingButton));
		assertTrue(waitFor(() -> liveView(activity) && enabled(activity, R.id.settingButton)
				&& text(activity, R.id.mainsettingshow).length() > 1));
	}

	@Test
	public void settingsOpenTheA5ScreenAndTheReturnRereadsTheConfig() {
		connect();
		activity.findViewById(R.id.settingButton).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		main.pause().stop();
		assertTrue(HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS
				+ "cgi-bin/cgi?video+resolutionSETPARAM=1280x720+120P+16:9"));
		try {
			main.restart().start().resume();
			assertTrue(waitFor(() -> text(activity, R.id.mainsettingshow).equals("1280x720 120fps 16:9")
					&& enabled(activity, R.id.settingButton)));
		} finally {
			HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS
					+ "cgi-bin/cgi?video+resolutionSETPARAM=1920x1080+30P+16:9");
		}
	}
}
