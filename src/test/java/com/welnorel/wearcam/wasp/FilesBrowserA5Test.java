/*
 * Exercises the file browser against one A5 camera shared by the class. The list shows ten rows at
 * a time, ticked rows are deleted from the card, and a delete sent after the camera's command
 * channels are closed still ends. Tests run in name order so each one meets the card the previous
 * ones left.
 */
package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.wasp.FilesBrowserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.welnorel.wearcam.stubs.PhoneHost;
import com.welnorel.wearcam.stubs.StandInCamera;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.Closeable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesBrowserA5Test {
	static final String KIND = "A5";
	static StandInCamera camera;

	@BeforeClass
	public static void start() throws Exception {
		camera = StandInCamera.start(KIND, 0, 64L << 20);
	}

	@AfterClass
	public static void stop() {
		camera.stop();
	}

	@Test
	public void listShowsTenRowsThenTenMoreAtTheEnd() {
		takePhotos(camera, KIND, 10);
		ActivityController<FilesListActivity> c = open(camera, KIND);
		FilesListActivity a = c.get();
		List<String> card = camera.files();
		assertEquals(card.subList(0, 10), names(a));
		// Selecting row 9, the last of the first ten, scrolls to the end of the list, which should
		// bring in the next page. With 15 files on the card the min makes the expected list its
		// first 15.
		a.listView.setSelection(9);
		assertTrue(PhoneHost.waitFor(() -> names(a).size() > 10));
		assertEquals(card.subList(0, Math.min(20, card.size())), names(a));
		c.pause().stop().destroy();
	}

	@Test
	public void deleteOnCameraRemovesTickedFiles() {
		ActivityController<FilesListActivity> c = open(camera, KIND);
		deleteOnCamera(camera, c.get(), 0, 2);
		c.pause().stop().destroy();
	}

	// Sorts last, as it shuts the class camera's command channel.
	@Test
	public void withNoTokenTheDeleteStillReopensTheSessionAndCloses() throws Exception {
		ActivityController<FilesListActivity> c = open(camera, KIND);
		FilesListActivity a = c.get();
		List<String> card = camera.files();
		a.findViewById(R.id.files_select).performClick();
		row(a, 0, R.id.multi_select_list).performClick();
		// Reads the camera's tcp and client fields by reflection and closes whichever are set, so
		// the delete goes out over a closed channel.
		for (String channel : new String[] {"tcp", "client"})
			if (MainScreenSteps.field(camera, channel) != null)
				((Closeable) MainScreenSteps.field(camera, channel)).close();
		a.findViewById(R.id.files_delete).performClick();
		// Runs pending main-thread work so the delete's progress dialog is the latest one when it
		// is captured.
		ShadowLooper.idleMainLooper();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(PhoneHost.waitFor(() -> !progress.isShowing() && (Boolean) MainScreenSteps.field(camera, "open")));
		// The card must be unchanged, so the failed delete removed nothing.
		assertEquals(card, camera.files());
		c.pause().stop().destroy();
	}
}
