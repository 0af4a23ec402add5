/*
 * Holds an assertion string and an assertion-scheme string and converts them to and from a two-key
 * JSON object. The parse methods fill the receiving instance and return it, or return null on
 * failure. getJSONObject and toString build output from whatever the fields currently hold.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterOut {

	private final String JK_assertion = "assertion";
	private final String JK_assertionScheme = "assertionScheme";

	private String assertion;
	private String assertionScheme;

	public RegisterOut() {

	}

	public RegisterOut(String assertion, String assertionScheme) {
		this.assertion = assertion;
		this.assertionScheme = assertionScheme;
	}

	/**
	 * A null string returns null before any parsing. Malformed JSON prints its trace and also
	 * returns null.
	 */
	public RegisterOut parse(String jsonString) {
		if (jsonString == null)	return null;
		try {
			JSONObject obj = new JSONObject(jsonString);
			return parse(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public RegisterOut parse(JSONObject obj) {
		try {
			// The fields are assigned one at a time, so if "assertionScheme" is missing, assertion
			// has already been overwritten when null comes back.
			assertion = obj.getString(JK_assertion);
			assertionScheme = obj.getString(JK_assertionScheme);
			return this;
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return null;

	}

	public String getAssertion() {
		return assertion;
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public JSONObject getJSONObject() {
		try {
			JSONObject obj = new JSONObject();
			obj.put(JK_assertion, assertion);
			obj.put(JK_assertionScheme, assertionScheme);
			return obj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;

	}

	public String toString() {
		try {
			return getJSONObject().toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}


}
