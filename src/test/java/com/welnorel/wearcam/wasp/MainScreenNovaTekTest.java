/*
 * Drives the main screen against one NovaTek camera shared by the class. setMovieSize changes the
 * camera's movie-size setting over HTTP to check which label the screen shows for an index. Each
 * test that changes it puts it back to 0 in a finally, so later tests see the default. A second
 * camera, started with a third argument of 1, covers the error paths of recording and photos.
 */
package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.stubs.PhoneHost.*;
import static com.welnorel.wearcam.wasp.MainScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.Uri;

import com.welnorel.wearcam.stubs.StandInCamera;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MainScreenNovaTekTest {
	static StandInCamera camera;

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

	static void setMovieSize(int index) throws Exception {
		// Sends command 2002 with index as its parameter and closes the reply unread.
		new URL(camera.address() + "?custom=1&cmd=2002&par=" + index).openStream().close();
	}

	@Test
	public void connectShowsTheSettingLabelsOfTheCamerasIndexes() throws Exception {
		setMovieSize(1);
		try {
			MainActivity activity = connect(camera, "NovaTek");
			// Index 1 shows as 720P.
			assertEquals("720P", text(activity, R.id.mainsettingshow));
			// The live view plays the camera's live stream, not a recording on its card.
			MediaPlayer player = (MediaPlayer) field(field(activity, "videoPlayerView"), "player");
			assertEquals(DataSource.toDataSource(activity, Uri.parse("rtsp://192.168.1.254:554/xxx.mov")),
					shadowOf(player).getDataSource());
			activity.findViewById(R.id.switch_photo_video).performClick();
			assertTrue(waitFor(() -> text(activity, R.id.mainsettingshow).equals("12M")));
		} finally {
			setMovieSize(0);
		}
	}

	@Test
	public void shutterStartsAndStopsARecording() {
		record(connect(camera, "NovaTek"), camera, 1);
	}

	@Test
	public void recordingOrAPhotoOnAFullCardShowsTheError() throws Exception {
		StandInCamera full = StandInCamera.start("NovaTek", 0, 1);
		try {
			MainActivity activity = connect(full, "NovaTek");
			// A failed recording shows the generic error toast, after which the shutter and the
			// label come back.
			press(activity.findViewById(R.id.recording));
			assertTrue(waitFor(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast())));
			assertTrue(waitFor(() -> enabled(activity, R.id.recording) && text(activity, R.id.mainsettingshow).length() > 1));
			// Clearing the toasts makes the next wait see only the photo's own error.
			ShadowToast.reset();
			int files = full.files().size();
			activity.findViewById(R.id.switch_photo_video).performClick();
			press(activity.findViewById(R.id.recording));
			assertTrue(waitFor(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast())
					&& enabled(activity, R.id.recording) && enabled(activity, R.id.switch_photo_video)));
			// The failed photo added no file to the card.
			assertEquals(files, full.files().size());
		} finally {
			full.stop();
		}
	}

	@Test
	public void shutterTakesAPhotoAndComesBack() {
		photo(connect(camera, "NovaTek"), camera);
	}

	@Test
	public void refreshReconnects() {
		refresh(connect(camera, "NovaTek"));
	}

	@Test
	public void settingsOpenTheNovaTekScreenAndTheReturnRereadsTheConfig() throws Exception {
		MainActivity activity = connect(camera, "NovaTek");
		openSettings(activity, SettingActivity_NovaTek.class);
		setMovieSize(2);
		try {
			// The settings screen is left while the size is at index 2, which the screen must show
			// as WVGA once it has reread the config.
			main.restart().start().resume();
			// The phone hands the receiver that onRestart registers anew its Wi-Fi state after onCreate.
			wifi(NetworkInfo.State.CONNECTED);
			assertTrue(waitFor(() -> text(activity, R.id.mainsettingshow).equals("WVGA")
					&& enabled(activity, R.id.settingButton)));
		} finally {
			setMovieSize(0);
		}
	}
}
