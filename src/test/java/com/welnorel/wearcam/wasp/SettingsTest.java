/*
 * Robolectric tests for the app's settings screens: the A5, A7 and NovaTek screens and the grid
 * settings screen, each run against a StandInCamera on 127.0.0.1. A test opens a screen with open
 * or openA7 and waits until one preference summary appears, which shows the screen has loaded its
 * values from the camera. It then calls preference listeners directly, confirms dialogs, and
 * checks the toast text and the camera's card or settings. close tears down every screen and the
 * camera for that test. The A7 camera is static and shared by all A7 tests, so the order of the
 * test names matters.
 */
package com.welnorel.wearcam.wasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.welnorel.wearcam.stubs.PhoneHost;
import com.welnorel.wearcam.stubs.StandInCamera;
import com.welnorel.wearcam.wasp.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// A5 tests run first: the A5 stand-in also binds port 7878, which the class's A7 camera holds once started.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
	/**
	 * Started once by openA7 and kept for every A7 test. The last A7 test stops it and clears it,
	 * which leaves nothing for stopA7 to stop.
	 */
	static StandInCamera a7;
	/**
	 * JUnit makes a new instance for each test, so this starts as null. Within one test, every
	 * call to open reuses the same camera.
	 */
	StandInCamera cam;
	/**
	 * Every controller built in this test, kept so close can take each one through pause, stop and
	 * destroy.
	 */
	List<ActivityController<?>> screens = new ArrayList<>();

	@After
	public void close() {
		for (ActivityController<?> c : screens)
			c.pause().stop().destroy();
		// Stops this test's camera so the next test can start a fresh one with its default card
		// and settings.
		if (cam != null)
			cam.stop();
	}

	@AfterClass
	public static void stopA7() {
		if (a7 != null)
			a7.stop();
	}

	<T extends Activity> T open(Class<T> screen, String kind, String key) throws Exception {
		// Port 0 lets the system pick the HTTP port. 64L << 20 gives a card capacity of 67108864
		// bytes.
		if (cam == null)
			cam = StandInCamera.start(kind, 0, 64L << 20);
		// The screens read api_version and camera_address from the default preferences. commit
		// writes them before the activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_version", kind).putString("camera_address", cam.address()).commit();
		// The main screen sets it before any settings screen opens; the A5 screen reads it as it is.
		Constants.CAMERA_ADDRESS = cam.address();
		ActivityController<T> c = Robolectric.buildActivity(screen).setup();
		screens.add(c);
		// A null key skips the wait. Otherwise the test fails if the summary is still unset after
		// PhoneHost.waitFor's 15 s limit.
		assertTrue(key == null || PhoneHost.waitFor(() -> sum(c.get(), key) != null));
		return c.get();
	}

	/** The A7 screen as the user reaches it: the main screen opens the session, its settings button the screen. */
	SettingActivity_A7 openA7() throws Exception {
		if (a7 == null)
			a7 = StandInCamera.start("A7", 0, 64L << 20);
		MainActivity main = PhoneHost.launch(a7, "A7");
		screens.add(PhoneHost.main);
		// The settings button becomes enabled only after the main screen has finished its part of
		// starting the session.
		assertTrue(PhoneHost.waitFor(() -> PhoneHost.enabled(main, R.id.settingButton)));
		main.findViewById(R.id.settingButton).performClick();
		// Builds the A7 screen from the intent that the main screen started, so it gets whatever
		// extras the main screen sent.
		ActivityController<SettingActivity_A7> c = Robolectric
				.buildActivity(SettingActivity_A7.class, shadowOf(main).getNextStartedActivity()).setup();
		screens.add(c);
		assertTrue(PhoneHost.waitFor(() -> sum(c.get(), "photo_stamp") != null));
		return c.get();
	}

	/**
	 * Returns null while the summary is unset. A key that is not on the screen makes
	 * findPreference return null, and this then throws.
	 */
	static String sum(Activity a, String key) {
		CharSequence s = ((PreferenceActivity) a).findPreference(key).getSummary();
		return s == null ? null : s.toString();
	}

	/**
	 * Calls the click listener directly instead of simulating a touch. This throws if the
	 * preference has no listener.
	 */
	static void tap(Activity a, String key) {
		Preference p = ((PreferenceActivity) a).findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/** What ListPreference.callChangeListener does when the user picks value. */
	static void change(Activity a, String key, String value) {
		Preference p = ((PreferenceActivity) a).findPreference(key);
		// The listener's boolean result is ignored. Tests check the outcome through the toast and
		// the summary instead.
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	static void confirm() {
		// Presses OK on the newest alert dialog, so call it only right after an action that opens
		// a confirm dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void toast(String text) {
		// Waits for the toast because it appears only after the camera replies. On failure, the
		// expected text is used as the assertion message.
		assertTrue(text, PhoneHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	void formatCard(Activity a, StandInCamera c) {
		assertTrue(c.files().size() > 0);
		tap(a, "formatting");
		confirm();
		toast("Memory card formatted");
		// The list of file names must be empty after formatting.
		assertEquals("[]", c.files().toString());
	}

	@Test
	public void a5ChangeValue() throws Exception {
		Activity a = open(SettingActivity.class, "A5", "video_resolution");
		change(a, "video_resolution", "1280x720 120fps 16:9");
		toast("Change saved");
		// The second screen loads its values from the same camera, so this shows the new value was
		// stored on the camera and not just on the first screen.
		assertEquals("1280x720 120fps 16:9", sum(open(SettingActivity.class, "A5", "video_resolution"), "video_resolution"));
	}

	@Test
	public void a5ChangeFailsWhenCameraGone() throws Exception {
		Activity a = open(SettingActivity.class, "A5", "video_quality");
		// Stopping the camera after the screen has loaded makes the next request fail.
		cam.stop();
		change(a, "video_quality", "Normal");
		toast("Change failed");
	}

	@Test
	public void a5FormatCard() throws Exception {
		formatCard(open(SettingActivity.class, "A5", "video_resolution"), cam);
	}

	@Test
	public void a5FormatFailsWhenCameraGone() throws Exception {
		Activity a = open(SettingActivity.class, "A5", "video_resolution");
		cam.stop();
		tap(a, "formatting");
		confirm();
		toast("Formatting failed");
		// The progress dialog shown while formatting must be closed after the failure too.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void a5LoadSummaries() throws Exception {
		Activity a = open(SettingActivity.class, "A5", "video_resolution");
		String[] keys = {"video_resolution", "video_quality", "size", "photo_quality", "photo_stamp", "software_version"};
		String[] shown = {"1920x1080 30fps 16:9", "S.Fine", "12M (4000x3000)", "S.Fine", "off", "1.0"};
		// keys[i] is paired with shown[i], so the two arrays must keep the same order and length.
		for (int i = 0; i < keys.length; i++)
			assertEquals(shown[i], sum(a, keys[i]));
	}

	@Test
	public void a7FormatCard() throws Exception {
		formatCard(openA7(), a7);
	}

	@Test
	public void a7LoadSummaries() throws Exception {
		Activity a = openA7();
		String[] keys = {"video_resolution", "video_quality", "photo_size", "photo_quality", "photo_stamp"};
		String[] shown = {"1920x1080 30P 16:9", "S.Fine", "12M (4000x3000)", "S.Fine", "off"};
		for (int i = 0; i < keys.length; i++)
			assertEquals(shown[i], sum(a, keys[i]));
	}

	@Test
	public void a7PickValue() throws Exception {
		Activity a = openA7();
		tap(a, "photo_stamp");
		// Tapping first shows a ProgressDialog while the options load. The test waits until the
		// newest dialog is the option list.
		assertTrue(PhoneHost.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		assertEquals("date/time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[3].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		toast("Change saved");
		// The summary changes only after the camera accepts the new value.
		assertTrue(PhoneHost.waitFor(() -> "date/time".equals(sum(a, "photo_stamp"))));
	}

	// Sorts after the other A7 tests, as it stops their camera.
	@Test
	public void a7ScreenClosesWhenTheConfigCannotBeRead() throws Exception {
		openA7();
		a7.stop();
		// Cleared so that stopA7 does not stop the camera a second time.
		a7 = null;
		// The main screen is still open from openA7, so its settings button opens a new A7 screen
		// while the camera is down.
		PhoneHost.main.get().findViewById(R.id.settingButton).performClick();
		SettingActivity_A7 a = Robolectric.buildActivity(SettingActivity_A7.class,
				shadowOf(PhoneHost.main.get()).getNextStartedActivity()).setup().get();
		// The screen closes itself, and its last alert must show the get_config_file message.
		assertTrue(PhoneHost.waitFor(a::isFinishing));
		assertEquals(a.getString(R.string.get_config_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void clearCache() throws Exception {
		Activity a = open(SettingActivity_NovaTek.class, "NovaTek", "_MOVIE_SIZE");
		// The files dir, the cache dir and a cache_download dir next to them under the app's data
		// dir.
		File[] dirs = {a.getFilesDir(), a.getCacheDir(), new File(a.getFilesDir().getParentFile(), "cache_download")};
		for (File d : dirs) {
			// A nested file in each, so clearing must remove subfolders and not just top-level
			// files.
			new File(d, "sub").mkdirs();
			assertTrue(new File(d, "sub/f").createNewFile());
		}
		tap(a, "the_cache");
		confirm();
		toast("Cache cleared");
		for (File d : dirs)
			assertEquals(d + "", 0, d.list().length);
	}

	@Test
	public void novaChangeValue() throws Exception {
		Activity a = open(SettingActivity_NovaTek.class, "NovaTek", "_MOVIE_SIZE");
		// The value passed is the option index as a string, and the summary then shows the
		// matching label.
		change(a, "_MOVIE_SIZE", "2");
		toast("Change saved");
		assertTrue(PhoneHost.waitFor(() -> "WVGA".equals(sum(a, "_MOVIE_SIZE"))));
	}

	@Test
	public void novaChangeFailsWhenCameraGone() throws Exception {
		Activity a = open(SettingActivity_NovaTek.class, "NovaTek", "_MOVIE_SIZE");
		cam.stop();
		change(a, "_MOVIE_SIZE", "2");
		toast("Change failed");
	}

	@Test
	public void novaScreenClosesWhenTheConfigCannotBeRead() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_version", "NovaTek").putString("camera_address", "http://127.0.0.1:9/").commit();
		ActivityController<SettingActivity_NovaTek> c = Robolectric.buildActivity(SettingActivity_NovaTek.class).setup();
		screens.add(c);
		assertTrue(PhoneHost.waitFor(c.get()::isFinishing));
		toast("Connection failed");
		// The loading dialog must be closed once the screen gives up.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void novaFormatCard() throws Exception {
		formatCard(open(SettingActivity_NovaTek.class, "NovaTek", "_MOVIE_SIZE"), cam);
	}

	@Test
	public void novaLoadSummaries() throws Exception {
		Activity a = open(SettingActivity_NovaTek.class, "NovaTek", "_MOVIE_SIZE");
		String[] keys = {"_MOVIE_SIZE", "_PHOTO_SIZE", "_MOVIE_CYCLICREC", "_MOVIE_AUDIO", "_POWEROFF_SETTING"};
		String[] shown = {"1080FHD", "12M", "Off", "Off", "Off"};
		for (int i = 0; i < keys.length; i++)
			assertEquals(shown[i], sum(a, keys[i]));
	}

	@Test
	public void wifiEntries() throws Exception {
		// The phone grid's control opens GridSettingActivity.
		Constants.isList = false;
		// A null key means no wait, since this screen is not a preference screen.
		FilesListActivity files = open(FilesListActivity.class, "NovaTek", null);
		files.findViewById(R.id.files_grid_setting).performClick();
		Intent started = shadowOf(files).getNextStartedActivity();
		assertEquals(GridSettingActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<GridSettingActivity> grid = Robolectric.buildActivity(GridSettingActivity.class, started).setup();
		screens.add(grid);
		// open reuses the camera that the files screen started.
		Activity[] s = {open(SettingActivity_NovaTek.class, "NovaTek", "_MOVIE_SIZE"), grid.get()};
		String[] keys = {"wifi_setting", "wifi_grid"};
		for (int i = 0; i < 2; i++) {
			tap(s[i], keys[i]);
			// Both entries must start the system Wi-Fi settings action.
			assertEquals("android.settings.WIFI_SETTINGS", shadowOf(s[i]).getNextStartedActivity().getAction());
		}
	}
}
