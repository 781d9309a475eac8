/*
 * Keeps one TCP connection to the camera, shared through getInstance and opened lazily by sendTCP.
 * Both methods are synchronized, so requests from several threads go out one after another, and
 * each waits for its own reply before the next is written. Any IOException closes and drops the
 * socket, so the next call reconnects.
 */
package com.welnorel.wearcam.wasp.helpers;

import com.welnorel.wearcam.wasp.utils.Constants;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;

/**
 * The camera's JSON command channel: TCP port 7878 on the camera's host. One request at a time;
 * each request is one JSON object and so is its reply.
 */
public class SocketManager {
	public static final int PORT = 7878;
	private static SocketManager manager;
	private Socket socket;

	public static synchronized SocketManager getInstance() {
		if (manager == null) {
			manager = new SocketManager();
		}
		return manager;
	}

	/**
	 * Sends map and returns the next whole JSON object the camera writes back, or null on any
	 * failure, after which the next call connects anew.
	 */
	public synchronized String sendTCP(Map<String, Object> map) {
		try {
			if (socket == null) {
				socket = new Socket();
				// The host comes from CAMERA_ADDRESS, so a changed address only takes effect on a
				// new connection; connecting waits up to 5 s and each read up to 8 s.
				socket.connect(new InetSocketAddress(URI.create(Constants.CAMERA_ADDRESS).getHost(), PORT), 5000);
				socket.setSoTimeout(8000);
			}
			// The map is written as JSON text with no delimiter after it; the reply is framed by
			// counting braces instead.
			socket.getOutputStream().write(new JSONObject(map).toString().getBytes("UTF-8"));
			socket.getOutputStream().flush();
			return readObject(socket.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException closing) {
			}
			socket = null;
			return null;
		}
	}

	/** Reads from the first '{' until its braces close, braces inside strings aside. */
	private String readObject(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int depth = 0;
		boolean inString = false, escaped = false;
		while (true) {
			int c = in.read();
			if (c == -1) {
				throw new EOFException("camera closed the connection");
			}
			// Bytes outside an object are skipped until its opening brace.
			if (depth == 0 && c != '{') {
				continue;
			}
			text.write(c);
			if (inString) {
				if (escaped) {
					escaped = false;
				} else if (c == '\\') {
					escaped = true;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				// Example: {"a":{"b":"}"}} reaches depth 2 at the inner brace, ignores the }
				// inside quotes, and returns when depth falls back to 0.
				depth++;
			} else if (c == '}' && --depth == 0) {
				return text.toString("UTF-8");
			}
		}
	}
}
