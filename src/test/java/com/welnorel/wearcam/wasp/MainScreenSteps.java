/*
 * Shared main-screen steps: each presses the controls as a user would and waits with
 * PhoneHost.waitFor for the camera's answer to reach the screen. Every step assumes launch or
 * connect has run, so PhoneHost's main controller holds the current screen. openSettings and
 * returnShows pause, stop and restart that controller.
 */
package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.stubs.PhoneHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import com.welnorel.wearcam.stubs.StandInCamera;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowMediaPlayer;

/** The main screen's jobs as a user does them, shared by the camera kinds' tests. */
final class MainScreenSteps {

	static void press(View shutter) {
		// Sends one ACTION_DOWN at time 0 and point (0, 0), with no ACTION_UP, instead of a click.
		shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	static MainActivity connect(StandInCamera camera, String kind) {
		MainActivity activity = launch(camera, kind);
		// Connected means the live view runs and the setting label has at least two characters.
		assertTrue(waitFor(() -> liveView(activity) && text(activity, R.id.mainsettingshow).length() > 1));
		return activity;
	}

	/** Shutter in video mode: the REC time counts, and the second press adds the recording's files. */
	static void record(MainActivity activity, StandInCamera camera, int filesAdded) {
		int files = camera.files().size();
		press(activity.findViewById(R.id.recording));
		// 00:01 shows the timer has counted one second, and the mode switch stays off while
		// recording.
		assertTrue(waitFor(() -> text(activity, R.id.time_Text).equals("00:01")));
		assertFalse(enabled(activity, R.id.switch_photo_video));
		press(activity.findViewById(R.id.recording));
		// filesAdded is 2 for the A5 and A7 cameras here and 1 for NovaTek.
		assertTrue(waitFor(() -> camera.files().size() == files + filesAdded));
		assertTrue(enabled(activity, R.id.switch_photo_video));
		assertEquals(View.GONE, activity.findViewById(R.id.rec).getVisibility());
	}

	/** Shutter in photo mode: disabled until the camera has taken the photo. */
	static void photo(MainActivity activity, StandInCamera camera) {
		int files = camera.files().size();
		activity.findViewById(R.id.switch_photo_video).performClick();
		press(activity.findViewById(R.id.recording));
		// Checked at once, before any wait, so the shutter must be off while the photo is taken.
		assertFalse(enabled(activity, R.id.recording));
		assertTrue(waitFor(() -> enabled(activity, R.id.recording) && enabled(activity, R.id.settingButton)));
		assertEquals(files + 1, camera.files().size());
	}

	/** The refresh button rebuilds the screen, and the sound players of the old one are released. */
	static void refresh(MainActivity activity) {
		// The players are read before the click, since the rebuilt screen holds new ones. Both old
		// ones must then be in the END state.
		Object[] sounds = {field(activity, "videoSoundPlayer"), field(activity, "cameraSoundPlayer")};
		activity.findViewById(R.id.refreshButton).performClick();
		for (Object sound : sounds)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) sound).getState());
		assertFalse(enabled(activity, R.id.settingButton));
		assertTrue(waitFor(() -> liveView(activity) && enabled(activity, R.id.settingButton)
				&& text(activity, R.id.mainsettingshow).length() > 1));
	}

	/** The settings button opens screen; the main screen then goes to the background. */
	static void openSettings(MainActivity activity, Class<?> screen) {
		activity.findViewById(R.id.settingButton).performClick();
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		main.pause().stop();
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the object's own class, so an inherited field is not
			// found and ends in an IllegalStateException.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Back from another screen: controls wait for the config read anew, which shows label, and the live view runs again. */
	static void returnShows(MainActivity activity, String label) {
		main.restart().start().resume();
		// Right after the resume the settings button is still off, until the config has been read
		// again.
		assertFalse(enabled(activity, R.id.settingButton));
		assertTrue(waitFor(() -> text(activity, R.id.mainsettingshow).equals(label)
				&& enabled(activity, R.id.settingButton) && liveView(activity)));
	}
}
