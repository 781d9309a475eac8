/*
 * A checked wrapper for org.json parse errors, thrown by JSONUtilities.parse.
 */
package com.welnorel.wearcam.wasp.json;

/** A reply that is not valid JSON. */
public class JSONException extends Exception {
	public JSONException(String message) {
		super(message);
	}
}
