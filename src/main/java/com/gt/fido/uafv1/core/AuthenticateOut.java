/*
 * Holds an authenticator's assertion string and its scheme name. It reads and writes them as a
 * JSON object with keys "assertion" and "assertionScheme"; parse(String) hands its parsed object
 * to parse(JSONObject).
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateOut {
	private final String JK_assertion = "assertion";
	private final String JK_assertionScheme = "assertionScheme";
	
	private String assertion;
	private String assertionScheme;
	
	/**
	 * constructor
	 */
	public AuthenticateOut() {
	}
	
	/**
	 * constructor
	 * @param assertion
	 * @param assertionScheme
	 */
	public AuthenticateOut(String assertion, String assertionScheme) {
		this.assertion = assertion;
		this.assertionScheme = assertionScheme;
	}
	
	/**
	 * Parses from a JSON string.
	 * @param json string
	 */
	public AuthenticateOut parse(String json) {
	
		// Null input returns null before any JSON parsing.
		if(json == null) {
			return null;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			return parse(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Parses from a JSON object.
	 * @param json object
	 */
	public AuthenticateOut parse(JSONObject jsonObject) {
		try {
			// Both keys are required. If "assertionScheme" is missing, parse returns null, but
			// assertion has already been overwritten.
			assertion = jsonObject.getString(JK_assertion);
			assertionScheme = jsonObject.getString(JK_assertionScheme);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return null;
		}
		return this;
	}
	
	public String getAssertion() {
		return assertion;
	}
	
	public String getAssertionScheme() {
		return assertionScheme;
	}

	// Object -> json (for transport)
	public JSONObject getJSONObject() {
		try {
			JSONObject json = new JSONObject();
			json.put(JK_assertion, assertion);
			json.put(JK_assertionScheme, assertionScheme);
	
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public String toString() {
		try {
			// If getJSONObject returns null, the NullPointerException is caught and toString
			// returns null.
			return getJSONObject().toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
