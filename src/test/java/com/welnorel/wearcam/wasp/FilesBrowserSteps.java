/*
 * Shared steps for the file-browser tests: pointing the app at a camera, adding photos, opening
 * the browser and reading its list and grid, finding a row's view, and checking a download or a
 * delete end to end. Every step that talks to the camera first calls point, because the kind and
 * address it saves decide which camera API the app uses. Assertions compare the screen with the
 * card as camera.files lists it.
 */
package com.welnorel.wearcam.wasp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.welnorel.wearcam.stubs.PhoneHost;
import com.welnorel.wearcam.stubs.StandInCamera;
import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.models.FilesModels;
import com.welnorel.wearcam.wasp.utils.Constants;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class FilesBrowserSteps {
	static Application point(StandInCamera camera, String kind) {
		Application app = RuntimeEnvironment.getApplication();
		// commit writes at once, so a getApiVersion right after reads the new kind and address.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_version", kind)
				.putString("camera_address", camera.address()).commit();
		// Gives every media source an empty MediaInfo so the players the screens prepare find one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		return app;
	}

	static void takePhotos(StandInCamera camera, String kind, int n) {
		AmbaApiInterface api = AppContext.getApiVersion(point(camera, kind));
		int size = camera.files().size();
		for (int i = 0; i < n; i++)
			api.takePhoto(new Handler(Looper.getMainLooper()));
		// With 3 files on the card and n of 2, this waits until the card lists 5.
		assertTrue(PhoneHost.waitFor(() -> camera.files().size() == size + n));
	}

	/** Opens the browser as the main screen's files button does: it shows the card's first files. */
	static ActivityController<FilesListActivity> open(StandInCamera camera, String kind) {
		point(camera, kind);
		// Sets list mode, as the main screen's files button does before it starts the browser.
		Constants.isList = true;
		ActivityController<FilesListActivity> c = Robolectric.buildActivity(FilesListActivity.class).setup();
		assertTrue(PhoneHost.waitFor(() -> c.get().listAdapter.getCount() > 0));
		List<String> shown = names(c.get()), card = camera.files();
		// The shown rows must be the card's first ones. With 25 files and 10 shown that means the
		// first 10; with 4 files, all 4; with more than ten shown, every shown row.
		assertEquals(card.subList(0, Math.max(shown.size(), Math.min(10, card.size()))), shown);
		return c;
	}

	static List<String> names(FilesListActivity a) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < a.listAdapter.getCount(); i++)
			names.add(item(a, i).getmText());
		return names;
	}

	static FilesModels item(FilesListActivity a, int pos) {
		return (FilesModels) a.listAdapter.getItem(pos);
	}

	static List<String> grid(FilesListActivity a) {
		List<String> names = new ArrayList<>();
		for (FilesModels f : a.gridAdapter.getList())
			names.add(f.getmText());
		return names;
	}

	static View row(FilesListActivity a, int pos, int id) {
		// Scrolls pos into view and lets layout run before reading its child. The child index is
		// pos minus the first visible position, so pos 12 with row 9 on top is child 3.
		a.listView.setSelection(pos);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return a.listView.getChildAt(pos - a.listView.getFirstVisiblePosition()).findViewById(id);
	}

	/** Taps row pos's download button: the camera's file at src lands in the phone folder as name. */
	static void download(StandInCamera camera, FilesListActivity a, int pos, String src, String name) throws Exception {
		// The model is taken before the click so its download flag can be watched until it clears.
		FilesModels file = item(a, pos);
		row(a, pos, R.id.imageButton1).performClick();
		assertTrue(PhoneHost.waitFor(() -> !file.isDownload()));
		try (InputStream in = new URL(camera.address() + src).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(HDCamUtils.getFilePath(), name).toPath()));
		}
	}

	/** Ticks the rows in select mode and deletes them: they leave the card and the list. */
	static void deleteOnCamera(StandInCamera camera, FilesListActivity a, int... rows) {
		// Enters select mode, where each row's tick box is visible.
		a.findViewById(R.id.files_select).performClick();
		List<String> gone = new ArrayList<>();
		for (int r : rows) {
			gone.add(item(a, r).getmText());
			View box = row(a, r, R.id.multi_select_list);
			assertEquals(View.VISIBLE, box.getVisibility());
			box.performClick();
		}
		a.findViewById(R.id.files_delete).performClick();
		// The toast's first argument is the rows deleted and the second the rows asked for, so a
		// full success passes the count twice.
		String done = a.getString(R.string.files_delete_result, rows.length, rows.length);
		assertTrue(PhoneHost.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast())
				&& Collections.disjoint(names(a), gone)));
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog must have counted every row and then closed.
		assertEquals(rows.length, dialog.getProgress());
		assertFalse(dialog.isShowing());
		List<String> card = camera.files(), shown = names(a);
		assertTrue(Collections.disjoint(card, gone));
		// The list must still show the card's first files, with the deleted ones gone.
		assertEquals(card.subList(0, shown.size()), shown);
	}
}
