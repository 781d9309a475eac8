/*
 * Parses a reply with org.json's JSONTokener, then converts the result recursively: nested objects
 * and arrays become nested HashMap and ArrayList values, while numbers, strings and booleans pass
 * through unchanged. The org.json exception is rethrown as this package's JSONException, so
 * callers deal with one checked type.
 */
package com.welnorel.wearcam.wasp.json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Turns a camera's JSON reply into plain Java values: objects become HashMap, arrays ArrayList,
 * JSON null and a null reply become null.
 */
public class JSONUtilities {

	public static Object parse(String text) throws JSONException {
		if (text == null) {
			return null;
		}
		try {
			// nextValue reads only the first JSON value in the text.
			return toJava(new JSONTokener(text).nextValue());
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	private static Object toJava(Object value) throws org.json.JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		// JSONObject.NULL is compared by identity because it is org.json's single null sentinel.
		return value == JSONObject.NULL ? null : value;
	}
}
