/*
 * Holds the arguments of an Authenticate request: app ID, optional key IDs, the final challenge
 * and optional transactions. parse(String) builds a JSONObject and hands it to parse(JSONObject).
 * getJSONObject writes the same keys back, and toString serialises through getJSONObject.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateIn {
	private final String JK_appID = "appID";
	private final String JK_keyIDs = "keyIDs";
	private final String JK_finalChallenge = "finalChallenge";
	private final String JK_transaction = "transaction";
	
	private String appID;
	private String[] keyIDs;
	private String finalChallenge;
	private Transaction[] transaction;

	/**
	 * constructor
	 */
	public AuthenticateIn() {
	}
	
	/**
	 * constructor
	 * @param appID
	 * @param keyIDs
	 * @param finalChallenge
	 * @param transaction
	 */
	public AuthenticateIn(String appID, String[] keyIDs, String finalChallenge, Transaction[] transaction) {
		this.appID = appID;
		// The arrays are kept by reference, so later changes the caller makes to them show through
		// this object.
		this.keyIDs = keyIDs;
		this.finalChallenge = finalChallenge;
		this.transaction = transaction;
	}

	/**
	 * Parses from a JSON string.
	 * @param json string
	 */
	public AuthenticateIn parse(String json) {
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
	 * @param jsonObject
	 */
	public AuthenticateIn parse(JSONObject jsonObject) {
		try {
			// appID and finalChallenge are required, and a missing one makes parse return null.
			// The two arrays are optional; when one is absent, its field keeps its previous value.
			appID = jsonObject.getString(JK_appID);
			
			if(jsonObject.has(JK_keyIDs))
			{
				JSONArray jsonArrayKeyIDs = jsonObject.getJSONArray(JK_keyIDs);
				keyIDs = new String[jsonArrayKeyIDs.length()];
				for (int i = 0; i < jsonArrayKeyIDs.length(); i++) {
					keyIDs[i] = jsonArrayKeyIDs.getString(i);
				}
			}
			finalChallenge = jsonObject.getString(JK_finalChallenge);
			
			if(jsonObject.has(JK_transaction)) {
				JSONArray jsonArrayTransaction = jsonObject.getJSONArray(JK_transaction);
				
				transaction = new Transaction[jsonArrayTransaction.length()];
				for (int i = 0; i < jsonArrayTransaction.length(); i++) {
					transaction[i] = new Transaction().parse(jsonArrayTransaction.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return this;
	}
	
	// Object -> json (for transport)
	public JSONObject getJSONObject() {
		try {
			JSONObject json = new JSONObject();
			json.put(JK_appID, appID);
			// Null optional arrays are left out of the output, so a parse followed by
			// getJSONObject keeps absent keys absent. An empty array is written as [].
			if (keyIDs != null) {
				JSONArray jsonArray = new JSONArray();
				for (String keyID : keyIDs) {
					jsonArray.put(keyID);
				}
				json.put(JK_keyIDs, jsonArray);
			}
			json.put(JK_finalChallenge, finalChallenge);
			if (transaction != null) {
				JSONArray jsonArray = new JSONArray();
				for (Transaction transactionData : transaction) {
					jsonArray.put(transactionData.getJSONObject());
				}
				json.put(JK_transaction, jsonArray);
			}
	
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		try {
			// A NullPointerException, such as one from a null transaction element in
			// getJSONObject, is caught so that toString returns null.
			return getJSONObject().toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String getAppID() {
		return appID;
	}
	
	public String[] getKeyIDs() {
		return keyIDs;
	}
	
	public String getFinalChallenge() {
		return finalChallenge;
	}
	
	public Transaction[] getTransaction() {
		return transaction;
	}
}
