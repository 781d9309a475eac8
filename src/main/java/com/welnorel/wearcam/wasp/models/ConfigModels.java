/*
 * Parses an A7 configuration reply once, in the constructor, into a map from setting name to
 * PrencesMode, keeping every value in its string form. The top level must be an object, since it
 * is cast to Map. A reply without a param list, or items that are not objects, simply add nothing.
 */
package com.welnorel.wearcam.wasp.models;

import com.welnorel.wearcam.wasp.json.JSONException;
import com.welnorel.wearcam.wasp.json.JSONUtilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The A7 camera's whole configuration, from its msg_id 3 reply: "param" is a list of one-entry
 * objects, each a setting's name and current value.
 */
public class ConfigModels implements Serializable {
	private HashMap<String, PrencesMode> configMap = new HashMap<String, PrencesMode>();

	public ConfigModels(String reply) throws JSONException {
		Object param = ((Map) JSONUtilities.parse(reply)).get("param");
		if (param instanceof List) {
			for (Object item : (List) param) {
				if (item instanceof Map) {
					for (Object entry : ((Map) item).entrySet()) {
						PrencesMode mode = new PrencesMode();
						// Example: {"video_resolution":"1080P"} gives def_str video_resolution and
						// def_str_value 1080P, and a number such as 5 becomes "5"; a later item
						// with the same name replaces the earlier one.
						mode.def_str = String.valueOf(((Map.Entry) entry).getKey());
						mode.def_str_value = String.valueOf(((Map.Entry) entry).getValue());
						configMap.put(mode.def_str, mode);
					}
				}
			}
		}
	}

	public HashMap<String, PrencesMode> getConfigMap() {
		return configMap;
	}

	/** "name=value;" for each setting; empty when the reply held none. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		// Iterates in HashMap order, so the settings come out in no fixed order.
		for (PrencesMode mode : configMap.values()) {
			text.append(mode.def_str).append('=').append(mode.def_str_value).append(';');
		}
		return text.toString();
	}
}
