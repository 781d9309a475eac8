/*
 * Stand-in for the camera device (the app's A5/A7/NovaTek Wi-Fi camera), for runs and tests here.
 * It plays one camera kind on 127.0.0.1 and answers from its own state: the files on its card,
 * its settings and a session token. HTTP for all kinds, plus a TCP JSON server on port 7878 for A5
 * and A7. Run: java StandInCamera KIND [port [capacityBytes]].
 */
package com.welnorel.wearcam.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInCamera {
	static final String[] NAMES = {"video resolution", "video quality", "size", "photo quality", "photo stamp"};
	static final String[] KEYS = {"video_resolution", "video_quality", "photo_size", "photo_quality", "photo_stamp"};
	static final String[][] OPTS = {
			{"1920x1080 30P 16:9", "1920x1080 60P 16:9", "1280x720 120P 16:9"},
			{"S.Fine", "Fine", "Normal"},
			{"12M (4000x3000)", "8M (3264x2448)", "5M (2592x1944)"},
			{"S.Fine", "Fine", "Normal"},
			{"off", "date", "time", "date/time"}};
	/** NovaTek settings: cmd and option count. */
	static final int[][] NOVA = {{2002, 4}, {1002, 6}, {2003, 4}, {2007, 2}, {3007, 4}};
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n";

	static class CamFile {
		String name;
		byte[] data;
		long time;
	}

	String kind;
	boolean a5, nova;
	String dir;
	long capacity;
	HttpServer http;
	ServerSocket tcp;
	Socket client;
	List<CamFile> card = new ArrayList<CamFile>();
	int[] chosen = new int[5];
	int counter, frame, token, tokens;
	boolean recording, open;
	long recStart;

	public static StandInCamera start(String kind, int httpPort, long capacityBytes) throws IOException {
		StandInCamera cam = new StandInCamera(kind, capacityBytes);
		cam.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		cam.http.createContext("/", cam::handle);
		cam.http.start();
		if (!cam.nova) {
			cam.tcp = new ServerSocket();
			cam.tcp.setReuseAddress(true);
			cam.tcp.bind(new InetSocketAddress("127.0.0.1", 7878));
			Thread t = new Thread(cam::serveTcp);
			t.setDaemon(true);
			t.start();
		}
		return cam;
	}

	StandInCamera(String kind, long capacity) throws IOException {
		if (!Arrays.asList("A5", "A7", "NovaTek").contains(kind))
			throw new IllegalArgumentException("kind must be A5, A7 or NovaTek");
		this.kind = kind;
		this.capacity = capacity;
		a5 = kind.equals("A5");
		nova = kind.equals("NovaTek");
		dir = nova ? "/CARDV/MOVIE/" : "/DCIM/100MEDIA/";
		startRecord();
		stopRecord();
		takePhoto();
	}

	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		try {
			if (tcp != null)
				tcp.close();
			if (client != null)
				client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized List<String> files() {
		List<String> names = new ArrayList<String>();
		for (CamFile f : card)
			names.add(f.name);
		return names;
	}

	public static void main(String[] args) throws Exception {
		StandInCamera cam = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0,
				args.length > 2 ? Long.parseLong(args[2]) : 64L << 20);
		System.out.println(cam.address());
		Thread.currentThread().join();
	}

	// ---- card ----

	boolean full() {
		long used = 0;
		for (CamFile f : card)
			used += f.data.length;
		return used >= capacity;
	}

	void add(String name, byte[] data, long time) {
		CamFile f = new CamFile();
		f.name = name;
		f.data = data;
		f.time = time;
		card.add(f);
	}

	String nextBase(long time) {
		return new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date(time)) + String.format("_%03d", ++counter);
	}

	/** The file whose prefix + name equals path, or null. */
	CamFile find(String path, String prefix) {
		for (CamFile f : card)
			if ((prefix + f.name).equals(path))
				return f;
		return null;
	}

	boolean delete(String path, String prefix) {
		return card.remove(find(path, prefix));
	}

	void startRecord() {
		recording = true;
		recStart = System.currentTimeMillis();
	}

	void stopRecord() {
		if (!recording)
			return;
		recording = false;
		long now = System.currentTimeMillis();
		int size = (int) Math.max(50000, (now - recStart) * 100);
		String base = nextBase(now);
		add(base + (nova ? ".MOV" : ".mp4"), pattern(size), now);
		if (!nova)
			add(base + "_thm.mp4", pattern(size / 10), now);
	}

	void takePhoto() throws IOException {
		long now = System.currentTimeMillis();
		add(nextBase(now) + ".JPG", jpeg(), now);
	}

	static byte[] pattern(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) i;
		return b;
	}

	/** A small JPEG of one colour, a new colour each call. */
	byte[] jpeg() throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[64 * 48];
		Arrays.fill(px, (++frame * 0x3F6B9D) & 0xFFFFFF);
		img.setRGB(0, 0, 64, 48, px, 0, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	// ---- HTTP ----

	synchronized void handle(HttpExchange ex) throws IOException {
		String p = ex.getRequestURI().getPath();
		String raw = ex.getRequestURI().getRawQuery();
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String part : URLDecoder.decode(raw, "UTF-8").split("&")) {
				int i = part.indexOf('=');
				q.put(i < 0 ? part : part.substring(0, i), i < 0 ? "" : part.substring(i + 1));
			}
		int code = 200;
		String type = "text/plain";
		byte[] body = null;
		if (p.startsWith(dir) && p.length() > dir.length()) {
			CamFile f = find(p, dir);
			if (nova && "4001".equals(q.get("cmd"))) {
				type = "text/xml";
				body = (XML + "<Cmd>4001</Cmd>\n<Status>" + (f == null ? -1 : 0) + "</Status>\n</Function>").getBytes();
			} else if (f != null) {
				type = "application/octet-stream";
				body = f.data;
			} else {
				code = 404;
			}
		} else if (!nova && p.equals(dir)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			StringBuilder sb = new StringBuilder("<html><body><table>\n");
			for (CamFile f : card)
				sb.append("<tr><td><a href=\"" + f.name + "\">" + f.name + "</a></td><td>" + f.data.length
						+ "</td><td>" + df.format(new Date(f.time)) + "</td></tr>\n");
			body = sb.append("</table></body></html>\n").toString().getBytes();
			type = "text/html";
		} else if (nova && p.equals("/") && "1".equals(q.get("custom"))) {
			body = novaCmd(q).getBytes();
			type = "text/xml";
		} else if (a5 && p.equals("/cgi-bin/cgi")) {
			code = cgi(q);
		} else if (a5 && p.equals("/pref/config")) {
			StringBuilder sb = new StringBuilder();
			for (int k = 0; k < NAMES.length; k++) {
				sb.append("#" + NAMES[k] + "=" + OPTS[k][chosen[k]] + "options:");
				for (String o : OPTS[k])
					sb.append(o + ";");
				sb.append("permission:settable");
			}
			body = sb.append("#\n").toString().getBytes();
		} else if (a5 && p.equals("/mjpeg/amba.jpg")) {
			body = jpeg();
			type = "image/jpeg";
		} else {
			code = 404;
		}
		if (body == null)
			body = (code + "\n").getBytes();
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** A5 /cgi-bin/cgi: returns the HTTP status. */
	int cgi(Map<String, String> q) throws IOException {
		String cmd = q.get("CMD");
		if (cmd == null) {
			if ("videoTab".equals(q.get("SETTINGS")))
				return 200;
			for (String key : q.keySet()) {
				int k = Arrays.asList(NAMES).indexOf(key.replace("SETPARAM", ""));
				int o = k < 0 || !key.endsWith("SETPARAM") ? -1 : Arrays.asList(OPTS[k]).indexOf(q.get(key));
				if (o >= 0) {
					chosen[k] = o;
					return 200;
				}
			}
			return 400;
		}
		switch (cmd) {
		case "SESSION_START":
			open = true;
			return 200;
		case "SESSION_STOP":
			open = false;
			return 200;
		case "BACKTOCMD":
		case "CAM_SETTINGS":
			return 200;
		case "TAKE_PHOTO":
			if (full())
				return 500;
			takePhoto();
			return 200;
		case "START_RECORD":
			if (full() || recording)
				return 500;
			startRecord();
			return 200;
		case "STOP_RECORD":
			stopRecord();
			return 200;
		case "FORMAT_SD":
			card.clear();
			return 200;
		}
		return 400;
	}

	String novaCmd(Map<String, String> q) throws IOException {
		int cmd = num(q.get("cmd")), par = num(q.get("par")), st = -1;
		String more = "";
		if (cmd == 3014) {
			for (int k = 0; k < NOVA.length; k++)
				more += "<Cmd>" + NOVA[k][0] + "</Cmd>\n<Status>" + chosen[k] + "</Status>\n";
			return XML + more + "</Function>";
		}
		if (cmd == 3024) {
			st = 0;
		} else if (cmd == 2001 && par == 1 && !recording && !full()) {
			startRecord();
			st = 0;
		} else if (cmd == 2001 && par == 0 && recording) {
			stopRecord();
			st = 0;
		} else if (cmd == 3001 && par == 0 && !full()) {
			takePhoto();
			st = 0;
		} else if (cmd == 3001 && par == 2) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (CamFile f : card)
				more += "<File><NAME>" + f.name + "</NAME><FPATH>CARDV/MOVIE/" + f.name + "</FPATH><SIZE>"
						+ f.data.length + "</SIZE><TIME>" + df.format(new Date(f.time)) + "</TIME></File>\n";
			st = 0;
		} else if (cmd == 3010) {
			card.clear();
			st = 0;
		} else if (cmd == 4003) {
			st = delete(q.get("str"), "CARDV/MOVIE/") ? 0 : -1;
		} else {
			for (int k = 0; k < NOVA.length; k++)
				if (cmd == NOVA[k][0] && par >= 0 && par < NOVA[k][1]) {
					chosen[k] = par;
					st = 0;
				}
		}
		return XML + "<Cmd>" + cmd + "</Cmd>\n<Status>" + st + "</Status>\n" + more + "</Function>";
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -99;
		}
	}

	// ---- TCP (A5, A7) ----

	void serveTcp() {
		while (!tcp.isClosed()) {
			try (Socket s = tcp.accept()) {
				client = s;
				InputStream in = new BufferedInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				String req;
				while ((req = readJson(in)) != null) {
					out.write((answer(new JSONObject(req)) + "\n").getBytes("UTF-8"));
					out.flush();
				}
			} catch (IOException | JSONException e) {
				if (!tcp.isClosed())
					e.printStackTrace();
			}
		}
	}

	/** Reads one JSON object: until the braces balance outside strings. Null at end of stream. */
	static String readJson(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int depth = 0;
		boolean str = false, esc = false;
		while (true) {
			int c = in.read();
			if (c < 0)
				return null;
			if (depth == 0 && c != '{')
				continue;
			b.write(c);
			if (str) {
				if (esc)
					esc = false;
				else if (c == '\\')
					esc = true;
				else if (c == '"')
					str = false;
			} else if (c == '"') {
				str = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return b.toString("UTF-8");
			}
		}
	}

	synchronized JSONObject answer(JSONObject q) throws JSONException, IOException {
		int id = q.optInt("msg_id");
		JSONObject r = new JSONObject().put("rval", 0).put("msg_id", id);
		return r.put("rval", a5 ? a5(q, id, r) : a7(q, id, r));
	}

	boolean tokenOk(JSONObject q) {
		return token != 0 && q.optInt("token", 0) == token;
	}

	int a5(JSONObject q, int id, JSONObject r) throws JSONException {
		if (id == 1) {
			token = ++tokens;
			r.put("param", new JSONArray().put(token));
			return 0;
		}
		if (id != 10 && id != 2)
			return -1;
		if (!tokenOk(q))
			return -4;
		if (id == 2) {
			token = 0;
			return 0;
		}
		return delete(q.optString("param"), "DCIM/100MEDIA/") ? 0 : -26;
	}

	int a7(JSONObject q, int id, JSONObject r) throws JSONException, IOException {
		if (id == 257) {
			token = ++tokens;
			r.put("param", token);
			return 0;
		}
		if (!tokenOk(q))
			return -4;
		String param = q.optString("param");
		int k = Arrays.asList(KEYS).indexOf(id == 2 ? q.optString("type") : param);
		switch (id) {
		case 258:
			token = 0;
			return 0;
		case 769:
			if (full())
				return -17;
			takePhoto();
			return 0;
		case 513:
			if (full())
				return -17;
			if (recording)
				return -1;
			startRecord();
			return 0;
		case 514:
			stopRecord();
			return 0;
		case 3:
			JSONArray all = new JSONArray();
			for (int i = 0; i < KEYS.length; i++)
				all.put(new JSONObject().put(KEYS[i], OPTS[i][chosen[i]]));
			r.put("param", all);
			return 0;
		case 9:
			if (k < 0)
				return -9;
			r.put("param", param).put("options", new JSONArray(Arrays.asList(OPTS[k]))).put("permission", "settable");
			return 0;
		case 2:
			for (int o = 0; k >= 0 && o < OPTS[k].length; o++)
				if (OPTS[k][o].replace(' ', '_').equals(param)) {
					chosen[k] = o;
					return 0;
				}
			return -14;
		case 4:
			card.clear();
			return 0;
		case 259:
		case 260:
			return 0;
		case 1281:
			return delete(param, "/tmp/fuse_d/DCIM/100MEDIA/") ? 0 : -26;
		}
		return -1;
	}
}
