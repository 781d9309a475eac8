/*
 * Exercises the file browser against one A7 camera shared by the class. Name order runs the delete
 * first, which opens a session and adds two photos. The downloads of rows 0 and 2 come next, and
 * the delete after the camera has stopped runs last. Downloaded file names are built from the
 * listed name and the digits of the listed time.
 */
package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.wasp.FilesBrowserSteps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.welnorel.wearcam.stubs.PhoneHost;
import com.welnorel.wearcam.stubs.StandInCamera;
import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.models.FilesModels;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesBrowserA7Test {
	static final String KIND = "A7";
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
	public void downloadTakesThumbnailOrWholeVideoByQualityAndRenamesPhoto() throws Exception {
		ActivityController<FilesListActivity> c = open(camera, KIND);
		FilesListActivity a = c.get();
		// Row 0 must hold an .mp4 and row 2 a .JPG. With V.mp4 at time 01:02:03 the video saves as
		// V_thm_010203.mp4, and P.JPG at the same time saves as P_010203.jpg.
		FilesModels video = item(a, 0), photo = item(a, 2);
		String v = video.getmText().replace(".mp4", ""), p = photo.getmText().replace(".JPG", "");
		String vName = v + "_thm_" + video.getmTime().replaceAll("\\D", "") + ".mp4";
		String pName = p + "_" + photo.getmTime().replaceAll("\\D", "") + ".jpg";
		// With no download_quality saved, the video's bytes come from its _thm file on the camera
		// and the photo's bytes from the photo itself.
		download(camera, a, 0, "DCIM/100MEDIA/" + v + "_thm.mp4", vName);
		download(camera, a, 2, "DCIM/100MEDIA/" + p + ".JPG", pName);
		// commit writes at once, so the next download already sees quality "1". It fetches the
		// whole recording and saves it under the name without _thm.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("download_quality", "1").commit();
		download(camera, a, 0, "DCIM/100MEDIA/" + v + ".mp4", vName.replace("_thm", ""));
		a.findViewById(R.id.files_switch).performClick();
		assertTrue(grid(a).containsAll(Arrays.asList(vName, pName)));
		c.pause().stop().destroy();
	}

	// Sorts last, as it stops the class's camera.
	@Test
	public void unansweredDeletesCountAsFailedAndTheDialogCloses() {
		ActivityController<FilesListActivity> c = open(camera, KIND);
		FilesListActivity a = c.get();
		a.findViewById(R.id.files_select).performClick();
		row(a, 0, R.id.multi_select_list).performClick();
		row(a, 2, R.id.multi_select_list).performClick();
		// The camera stops after the rows are ticked, so neither delete gets an answer. The
		// expected result toast is built from 0 and 2.
		camera.stop();
		a.findViewById(R.id.files_delete).performClick();
		String none = a.getString(R.string.files_delete_result, 0, 2);
		assertTrue(PhoneHost.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		c.pause().stop().destroy();
	}

	@Test
	public void deleteOnCameraRemovesTickedFiles() {
		// A session started with no handler must give a positive token before the photos are taken
		// and deleted.
		AppContext.getApiVersion(point(camera, KIND)).startSession(null, false);
		assertTrue(PhoneHost.waitFor(() -> AppContext.getToken() > 0));
		takePhotos(camera, KIND, 2);
		ActivityController<FilesListActivity> c = open(camera, KIND);
		deleteOnCamera(camera, c.get(), 3, 4);
		c.pause().stop().destroy();
	}
}
