/*
 * Pairs an application ID with its key IDs and wraps each key in a KeyID. It is built from strings
 * or parsed from JSON with keys "appID" and "keyIDs", and written back in the same shape.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRegistration {
	private final String JK_appID = "appID";
	private final String JK_keyIDs = "keyIDs";
	
	private String appID;
	private KeyID[] keyIDs;
	
	public AppRegistration() {
		
	}
	
	/**
	 * A null keyIDStrings throws NullPointerException. An empty array gives an instance with zero
	 * keys.
	 */
	public AppRegistration(String appID, String[] keyIDStrings) {
		this.appID = appID;
		
		keyIDs = new KeyID[keyIDStrings.length];
		for (int i = 0; i < keyIDStrings.length; i++) {
			keyIDs[i] = new KeyID(keyIDStrings[i]);
		}
		
	}

	public AppRegistration parse(JSONObject jsonData) {
		try {
			// Both keys are required, so a missing one makes parse return null. appID may already
			// be overwritten when "keyIDs" is missing.
			appID = jsonData.getString(JK_appID);
			
			JSONArray jsonArrayKeyIDs = jsonData.getJSONArray(JK_keyIDs);
			keyIDs = new KeyID[jsonArrayKeyIDs.length()];
			for (int i = 0; i < jsonArrayKeyIDs.length(); i++) {
				keyIDs[i] = new KeyID(jsonArrayKeyIDs.getString(i));
			}
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
			return null;
		}
		
		return this;
	}
	
	public JSONObject getJSONObject() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(JK_appID, appID);
			
			JSONArray jsonArray = new JSONArray();
			// When keyIDs is null this loop throws, and the catch returns null instead of a JSON
			// object.
			for (KeyID keyID : keyIDs) {
				jsonArray.put(keyID.toString());
			}
			jsonObject.put(JK_keyIDs, jsonArray);
			
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String getAppID() {
		return appID;
	}
	
	public KeyID[] getKeyIDs() {
		return keyIDs;
	}
	
	public String[] getKeyIDStrings() {
		// Gives an empty array rather than null when no keys are set, as on an instance made with
		// the no-argument constructor.
		if(keyIDs == null)
			return new String[0];
		
		String[] keyIDStrings = new String[keyIDs.length];
		for (int i = 0; i < keyIDs.length; i++) {
			keyIDStrings[i] = keyIDs[i].getValue();
		}
		return keyIDStrings;
	}
}
