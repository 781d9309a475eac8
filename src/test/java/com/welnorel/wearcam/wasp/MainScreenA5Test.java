/*
 * Drives the main screen against one A5 camera shared by the class, through the steps in
 * MainScreenSteps. After each test the screen's controller is paused and stopped. The video and
 * photo labels checked here are the camera's default ones.
 */
package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.stubs.PhoneHost.*;
import static com.welnorel.wearcam.wasp.MainScreenSteps.*;
import static org.junit.Assert.*;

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

	@Test
	public void connectShowsTheConfigsVideoSettingAndPhotoSettingAndFrames() {
		MainActivity activity = connect(camera, "A5");
		assertEquals("1920x1080 30fps 16:9", text(activity, R.id.mainsettingshow));
		assertTrue(enabled(activity, R.id.settingButton) && enabled(activity, R.id.recording));
		activity.findViewById(R.id.switch_photo_video).performClick();
		// The photo label appears only after the mode switch is answered, hence the wait.
		assertTrue(waitFor(() -> text(activity, R.id.mainsettingshow).equals("12M (4000x3000)")));
	}

	@Test
	public void shutterStartsAndStopsARecording() {
		record(connect(camera, "A5"), camera, 2);
	}

	@Test
	public void shutterTakesAPhotoAndComesBack() {
		photo(connect(camera, "A5"), camera);
	}

	@Test
	public void refreshReconnects() {
		refresh(connect(camera, "A5"));
	}

	@Test
	public void settingsOpenTheA5ScreenAndTheReturnRereadsTheConfig() {
		MainActivity activity = connect(camera, "A5");
		openSettings(activity, SettingActivity.class);
		// Changes the resolution on the camera while the settings screen is in front, so the
		// return must reread the config to show 120fps. The finally restores the setting that the
		// connect test's label expects.
		assertTrue(HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS
				+ "cgi-bin/cgi?video+resolutionSETPARAM=1280x720+120P+16:9"));
		try {
			returnShows(activity, "1280x720 120fps 16:9");
		} finally {
			HDCamUtils.executeHttpGet(Constants.CAMERA_ADDRESS
					+ "cgi-bin/cgi?video+resolutionSETPARAM=1920x1080+30P+16:9");
		}
	}
}
