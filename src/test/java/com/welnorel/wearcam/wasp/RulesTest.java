/*
 * Checks single rules of the app without a full screen. These are how the preferences choose the
 * camera API and address, how JSON replies are parsed and judged, and the recording-time text. It
 * also covers parsing a folder listing page, TCP reply framing and reconnect, the NovaTek API's
 * error codes when nothing answers, and clean-up after a failed download. Handlers built by
 * recording collect, on the main looper, the message codes the APIs send.
 */
package com.welnorel.wearcam.wasp;

import static com.welnorel.wearcam.stubs.PhoneHost.waitFor;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.welnorel.wearcam.wasp.api.AmbaA7Api;
import com.welnorel.wearcam.wasp.api.NovaTekApi;
import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.helpers.SocketManager;
import com.welnorel.wearcam.wasp.json.JSONException;
import com.welnorel.wearcam.wasp.json.JSONUtilities;
import com.welnorel.wearcam.wasp.models.ConfigModels;
import com.welnorel.wearcam.wasp.models.FilesModels;
import com.welnorel.wearcam.wasp.utils.Constants;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;
import com.welnorel.wearcam.wasp.utils.UpdateApkThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void settingsPickTheCameraKindAndItsAddress() {
		// With no api_version saved the app uses the A7 API.
		assertTrue(AppContext.getApiVersion(RuntimeEnvironment.getApplication()) instanceof AmbaA7Api);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_version", "NovaTek").putString("camera_address", "http://127.0.0.1:9/").commit();
		assertTrue(AppContext.getApiVersion(RuntimeEnvironment.getApplication()) instanceof NovaTekApi);
		// Reading the API also sets Constants.CAMERA_ADDRESS from the saved address.
		assertEquals("http://127.0.0.1:9/", Constants.CAMERA_ADDRESS);
	}

	@Test
	public void repliesBecomePlainValuesAndOnlyAZeroRvalOfTheSameMessageSucceeds() throws Exception {
		// Nested JSON comes back as plain Java maps, lists and numbers, and a JSON null inside a
		// list stays null.
		Map reply = (Map) JSONUtilities.parse("{\"msg_id\":9,\"rval\":0,\"options\":[\"a\",null],\"x\":{\"y\":1}}");
		assertEquals(Arrays.asList("a", null), reply.get("options"));
		assertEquals(1, ((Map) reply.get("x")).get("y"));
		assertNull(JSONUtilities.parse(null));
		try {
			JSONUtilities.parse("{\"msg_id\":");
			fail();
		} catch (JSONException expected) {
		}
		// Success needs rval 0 and a msg_id equal to the one asked for. An rval of -14, a msg_id
		// of 7 when 2 was asked, and a null reply all fail.
		assertTrue(HDCamUtils.isSuccess("{\"msg_id\":2,\"rval\":0}", 2));
		assertFalse(HDCamUtils.isSuccess("{\"msg_id\":2,\"rval\":-14}", 2));
		assertFalse(HDCamUtils.isSuccess("{\"msg_id\":7,\"rval\":0}", 2));
		assertFalse(HDCamUtils.isSuccess(null, 2));
		// A config with an empty param list prints as at most one character.
		assertTrue(new ConfigModels("{\"rval\":0,\"msg_id\":3,\"param\":[]}").toString().length() <= 1);
		assertEquals("1080P", new ConfigModels("{\"rval\":0,\"msg_id\":3,\"param\":[{\"video_resolution\":\"1080P\"}]}")
				.getConfigMap().get("video_resolution").def_str_value);
	}

	@Test
	public void recTimeShowsHoursOnlyFromAnHourAndKeepsTheSign() {
		// 3725999 ms is 3725 s once the 999 ms are dropped, which is 1 h 2 min 5 s. 125000 ms has
		// no full hour and prints as 2:05. -59999 ms keeps its sign and drops the partial second.
		assertEquals("1:02:05", MainActivity.millisToString(3725999));
		assertEquals("2:05", MainActivity.millisToString(125000));
		assertEquals("-0:59", MainActivity.millisToString(-59999));
	}

	@Test
	public void folderListingGivesCameraPathsOfTheRowsFromStartOn() {
		StringBuilder page = new StringBuilder("<tr><td><a href=\"OLD.JPG\">OLD.JPG</a></td><td>1</td><td>t0</td>"
				+ "<tr><td><a href=\"A.mp4\">A.mp4</a></td><td>12</td><td>2026-12-16 01:02:03</td>"
				+ "<tr><td><a href=\"B.JPG\">B.JPG</a></td><td>3</td><td>t2</td>");
		List<FilesModels> files = new ArrayList<>();
		// indexOf from 1 finds the second <tr>, so OLD.JPG before the start is skipped. Only A.mp4
		// and B.JPG are added, each with its path under FILE_URL and its size and time from the
		// cells.
		HDCamUtils.listAddItem(page, page.indexOf("<tr>", 1), files);
		assertEquals(2, files.size());
		assertEquals(Constants.FILE_URL + "A.mp4", files.get(0).getmPath());
		assertEquals("12", files.get(0).getmSize());
		assertEquals("2026-12-16 01:02:03", files.get(0).getmTime());
		assertEquals("B.JPG", files.get(1).getmText());
	}

	static Handler recording(List<Integer> got) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		};
	}

	@Test
	public void socketReadsWholeRepliesReconnectsAfterAFailureAndA7ConfigWithoutMsgIdFails() throws Exception {
		// Points the camera address at the local machine, where the ServerSocket below listens on
		// SocketManager.PORT.
		Constants.CAMERA_ADDRESS = "http://127.0.0.1/";
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("msg_id", 1);
		try (ServerSocket camera = new ServerSocket(SocketManager.PORT)) {
			Thread answers = new Thread(() -> {
				try {
					Socket first = camera.accept();
					first.getInputStream().read(new byte[256]);
					OutputStream out = first.getOutputStream();
					// The first reply starts with a newline and holds braces and an escaped quote
					// inside a string. It arrives in two writes 100 ms apart, with a second object
					// right behind it. sendTCP must return the first object whole, ending at its
					// own closing brace.
					out.write("\n{\"rval\":0,\"param\":\"}{\\\"".getBytes());
					out.flush();
					Thread.sleep(100);
					out.write("\",\"n\":{\"a\":1}}{\"next\":1}".getBytes());
					// Reads the second request, which got the buffered {"next":1}, then closes, so
					// the third request finds the socket closed and gets null.
					first.getInputStream().read(new byte[256]);
					first.close();
					// The fourth request opens a new connection and gets {"rval":0}. The config
					// request after it gets rval -4 with no msg_id.
					Socket second = camera.accept();
					second.getInputStream().read(new byte[256]);
					second.getOutputStream().write("{\"rval\":0}".getBytes());
					second.getInputStream().read(new byte[256]);
					second.getOutputStream().write("{\"rval\":-4}".getBytes());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			answers.start();
			assertEquals("{\"rval\":0,\"param\":\"}{\\\"\",\"n\":{\"a\":1}}", SocketManager.getInstance().sendTCP(request));
			assertEquals("{\"next\":1}", SocketManager.getInstance().sendTCP(request));
			assertNull(SocketManager.getInstance().sendTCP(request));
			assertEquals("{\"rval\":0}", SocketManager.getInstance().sendTCP(request));
			// A config reply that parses but names no msg_id is a failed read (GET_CONFIG_ERROR).
			List<Integer> got = Collections.synchronizedList(new ArrayList<Integer>());
			AmbaA7Api.getInstance(RuntimeEnvironment.getApplication()).getConfig(recording(got));
			answers.join();
			assertTrue(waitFor(() -> got.contains(MainActivity.GET_CONFIG_ERROR)));
		}
	}

	@Test
	public void unreachableNovaTekCameraReportsEachFailure() {
		List<Integer> got = Collections.synchronizedList(new ArrayList<Integer>());
		Handler handler = recording(got);
		NovaTekApi api = new NovaTekApi();
		// Set after construction and before any call. Each of the five calls must post one error
		// code to the handler.
		Constants.CAMERA_ADDRESS = "http://127.0.0.1:9/";
		api.startSession(handler, false);
		api.getConfig(handler);
		api.takePhoto(handler);
		api.startRecord(handler, false);
		api.sendConfigWithPrarm("2002", "1", handler);
		assertTrue(waitFor(() -> got.size() == 5));
		assertTrue(got.containsAll(Arrays.asList(MainActivity.ERROR_START_SESSION,
				MainActivity.GET_CONFIG_ERROR, MainActivity.TAKEPHOTO_ERROR, MainActivity.RECORD_ERROR_NOVA,
				SettingActivity_NovaTek.MODIFYFAILURE)));
	}

	@Test
	public void failedDownloadLeavesNoFileClearsTheFlagAndSaysSo() throws Exception {
		FilesModels file = new FilesModels("A.JPG", "DCIM/100MEDIA/A.JPG", "1", "2026-12-16 01:02:03");
		file.setDownload(true);
		String dir = HDCamUtils.getFilePath() + "/";
		// The download from an address that gives no file must never call the done callback, and
		// join waits for the thread to end.
		new UpdateApkThread("http://127.0.0.1:9/DCIM/100MEDIA/A.JPG", dir, "A_1.jpg",
				RuntimeEnvironment.getApplication(), file, 0, (position, f) -> fail()).join();
		assertTrue(waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast())));
		// The model's download flag is cleared and no partial A_1.jpg is left in the folder.
		assertFalse(file.isDownload());
		assertFalse(new File(dir, "A_1.jpg").exists());
	}
}
