/*
 * Exercises the file browser against one NovaTek camera. A download keeps the camera's file name,
 * a second tick undoes the first, and a delete with nothing ticked does nothing. The phone-side
 * grid deletes the files picked in it. The class has no fixed method order, so each test reads the
 * card as it finds it through camera.files.
 */
package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.wasp.FilesBrowserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.welnorel.wearcam.stubs.StandInCamera;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesBrowserNovaTekTest {
	static final String KIND = "NovaTek";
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
	public void downloadKeepsTheName() throws Exception {
		ActivityController<FilesListActivity> c = open(camera, KIND);
		FilesListActivity a = c.get();
		String name = item(a, 1).getmText();
		// The camera serves row 1's file under CARDV/MOVIE/, and the phone copy is saved under the
		// same name.
		download(camera, a, 1, "CARDV/MOVIE/" + name, name);
		a.findViewById(R.id.files_switch).performClick();
		assertTrue(grid(a).contains(name));
		c.pause().stop().destroy();
	}

	@Test
	public void deleteOnCameraRemovesTickedFilesAndNothingUnticked() throws Exception {
		takePhotos(camera, KIND, 2);
		ActivityController<FilesListActivity> c = open(camera, KIND);
		// A row ticked and then unticked shows the empty box again.
		c.get().findViewById(R.id.files_select).performClick();
		row(c.get(), 1, R.id.multi_select_list).performClick();
		row(c.get(), 1, R.id.multi_select_list).performClick();
		assertEquals(R.drawable.select_box,
				shadowOf(row(c.get(), 1, R.id.multi_select_list).getBackground()).getCreatedFromResId());
		// Leaves select mode, since deleteOnCamera clicks the select button itself to enter it.
		c.get().findViewById(R.id.files_select).performClick();
		deleteOnCamera(camera, c.get(), 2, 3);
		// Nothing is ticked now. After the delete click, the wait and the looper run, the card
		// must be unchanged and no new dialog may have been shown.
		List<String> card = camera.files();
		Dialog dialog = ShadowDialog.getLatestDialog();
		c.get().findViewById(R.id.files_delete).performClick();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(card, camera.files());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		c.pause().stop().destroy();
	}

	@Test
	public void phoneGridDeletesSelectedFiles() throws Exception {
		// Three one-byte files are written straight into the phone's download folder before the
		// browser opens.
		File dir = new File(HDCamUtils.getFilePath());
		for (String n : new String[] {"a.JPG", "b.mp4", "c.JPG"})
			Files.write(new File(dir, n).toPath(), new byte[] {1});
		ActivityController<FilesListActivity> c = open(camera, KIND);
		FilesListActivity a = c.get();
		a.findViewById(R.id.files_switch).performClick();
		a.findViewById(R.id.files_select).performClick();
		// Runs pending main-thread work so the grid has laid out its children before they are
		// clicked.
		ShadowLooper.idleMainLooper();
		for (String n : new String[] {"a.JPG", "b.mp4"}) {
			int p = grid(a).indexOf(n);
			// The name's index is used as the child index, which holds while every grid item from
			// the first one is laid out.
			a.gridView.performItemClick(a.gridView.getChildAt(p), p, p);
		}
		a.findViewById(R.id.files_delete).performClick();
		List<String> left = Arrays.asList(dir.list());
		// The grid must match the folder after the delete, and of the three files only c.JPG may
		// be left.
		assertEquals(new HashSet<>(left), new HashSet<>(grid(a)));
		assertTrue(left.contains("c.JPG") && !left.contains("a.JPG") && !left.contains("b.mp4"));
		c.pause().stop().destroy();
	}
}
