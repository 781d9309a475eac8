/*
 * Checks, against an A7 camera started with a third argument of 1, that a shutter press brings up
 * the card-full message in an alert dialog and that the shutter is enabled again afterward.
 */
package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.stubs.PhoneHost.*;
import static com.welnorel.wearcam.wasp.MainScreenSteps.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.welnorel.wearcam.stubs.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CardFullA7Test {

	@Test
	public void recordingOnAFullCardShowsTheCardFullDialog() throws Exception {
		StandInCamera camera = StandInCamera.start("A7", 0, 1);
		try {
			MainActivity activity = launch(camera, "A7");
			assertTrue(waitFor(() -> enabled(activity, R.id.recording)));
			press(activity.findViewById(R.id.recording));
			assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.memory_card_full), shadowOf(dialog).getMessage().toString());
			// Waiting for the shutter again shows that the failed start leaves the screen usable
			// and not stuck in recording.
			assertTrue(waitFor(() -> enabled(activity, R.id.recording)));
			main.pause().stop();
		} finally {
			// Stopped in finally so this camera is shut down even when an assertion fails.
			camera.stop();
		}
	}
}
