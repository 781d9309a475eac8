package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.stubs.PhoneHost.*;
import static com.welnorel.wearcam.wasp.MainScreenA7Test.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;

import com.welnorel.wearcam.stubs.StandInCamera;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MainScreenNovaTekTest {
	static StandInCamera camera;
	MainActivity activity;

	@BeforeClass
	public static void startCamera() throws Exception {
		camera = StandInCamera.start("NovaTek", 0, 64L << 20);
	}

	@AfterClass
	public static void stopCamera() {
		camera.stop();
	}

	@After
	public void close() {
		main.pause().stop();
	}

	private void connect(StandInCamera to) {
		activity = launch(to, "NovaTek");
		assertTrue(waitFor(() -> liveView(activity) && text(activity, R.id.mainsettingshow).length() > 1));
	}

	@Test
	public void connectShowsTheSettingLabelsOfTheCamerasIndexes() throws Exception {
		new URL(camera.address() + "?custom=1&cmd=2002&par=1").openStream().close();
		try {
			connect(camera);
			assertEquals("720P", text(activity, R.id.mainsettingshow));
			activity.findViewById(R.id.switch_photo_video).performClick();
			assertTrue(waitFor(() -> text(activity, R.id.mainsettingshow).equals("12M")));
		} finally {
			new URL(camera.address() + "?custom=1&cmd=2002&par=0").openStream().close();
		}
	}

	@Test
	public void shutterStartsAndStopsARecording() {
		connect(camera);
		int files = camera.files().size();
		press(activity.findViewById(R.id.recording));
		assertTrue(waitFor(() -> text(activity, R.id.time_Text).equals("00:01")));
		press(activity.findViewById(R.id.recording));
		assertTrue(waitFor(() -> camera.files().size() == files + 1));
		assertTrue(enabled(activity, R.id.switch_photo_video));
	}

	@Test
	public void recordingOnAFullCardShowsTheError() throws Exception {
		StandInCamera full = StandInCamera.start("NovaTek", 0, 1);
		try {
			connect(full);
			press(activity.findViewById(R.id.recording));
			assertTrue(waitFor(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast())));
			assertTrue(waitFor(() -> enabled(activity, R.id.recording) && text(activity, R.id.mainsettingshow).length() > 1));
		} finally {
			full.stop();
		}
	}

	@Test
	public void shutterTakesAPhotoAndComesBack() {
		connect(camera);
		int files = camera.files().size();
		activity.findViewById(R.id.switch_photo_video).performClick();
		press(activity.findViewById(R.id.recording));
		assertFalse(enabled(activity, R.id.recording));
		assertTrue(waitFor(() -> enabled(activity, R.id.recording) && enabled(activity, R.id.settingButton)));
		assertEquals(files + 1, camera.files().size());
	}

	@Test
	public void refreshReconnects() {
		connect(camera);
		activity.findViewById(R.id.refreshButton).performClick();
		assertFalse(enabled(activity, R.id.settingButton));
		assertTrue(waitFor(() -> liveView(activity) && enabled(activity, R.id.settingButton)
				&& text(activity, R.id.mainsettingshow).length() > 1));
	}

	@Test
	public void settingsOpenTheNovaTekScreenAndTheReturnRereadsTheConfig() throws Exception {
		connect(camera);
		activity.findViewById(R.id.settingButton).performClick();
		assertEquals(SettingActivity_NovaTek.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		main.pause().stop();
		new URL(camera.address() + "?custom=1&cmd=2002&par=2").openStream().close();
		try {
			main.restart().start().resume();
			// The phone hands the receiver that onRestart registers anew its Wi-Fi state after onCreate.
			wifi(NetworkInfo.State.CONNECTED);
			assertTrue(waitFor(() -> text(activity, R.id.mainsettingshow).equals("WVGA")
					&& enabled(activity, R.id.settingButton)));
		} finally {
			new URL(camera.address() + "?custom=1&cmd=2002&par=0").openStream().close();
		}
	}
}
