/*
 * Reads and writes a JSON server reply made of an integer statusCode and an optional description
 * object. setExtraInfo and getExtraInfo keep a list of AuthnrInfo records as the "result" array
 * inside description, so the two share that one field. Every conversion catches its own
 * exceptions, prints them and returns null instead of throwing, so callers must check for null.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
	private final String JK_statusCode = "statusCode";
	private JSONObject description;
	private final String JK_description = "description";
	private Token[] additionalTokens;
	private final String JK_additionalTokens = "additionalTokens";
	private String location;
	private final String JK_location = "location";
	private String postData;
	private final String JK_postData = "postData";
	private String newUAFRequest;
	private final String JK_newUAFRequest = "newUAFRequest";

	private int statusCode;

	public int getStatusCode() {
		return statusCode;
	}

	public JSONObject getDescription() {
		return description;
	}

	public void setStatusCode(int code) {
		statusCode = code;
	}

	public void setDescription(JSONObject desc) {
		description = desc;
	}

	public ServerResponse() {
	}

	/**
	 * Fills this instance in place and returns it. Malformed JSON or a missing or non-integer
	 * statusCode yields null, while a missing description just leaves description null. Both
	 * fields are assigned only after both reads succeed, so a failed parse leaves the object
	 * unchanged.
	 */
	public ServerResponse parse(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			int code = jo.getInt(JK_statusCode);
			JSONObject desc = jo.optJSONObject(JK_description);

			statusCode = code;
			description = desc;
			return this;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The description key is left out when description is null, so parsing this output gives back
	 * the same null description.
	 */
	public JSONObject getJSONObject() {
		try {
			JSONObject jobj = new JSONObject();
			jobj.put(JK_statusCode, statusCode);
			if (description != null)
				jobj.put(JK_description, description);
			return jobj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		try {
			return getJSONObject().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Replaces any existing description with a new object holding only "result", with the entries
	 * in array order. An error part way through is printed, and this is still returned.
	 */
	public ServerResponse setExtraInfo(AuthnrInfo[] infos) {
		try {
			JSONArray ja = new JSONArray();
			for (AuthnrInfo inf : infos) {
				ja.put(inf.getJSONObject());
			}
			description = new JSONObject();
			description.put("result", ja);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Returns null when description has no "result". If an entry is not an object, the loop stops
	 * and the partly filled array is returned; an entry that AuthnrInfo.parse rejects becomes a
	 * null slot.
	 */
	public AuthnrInfo[] getExtraInfo() {
		AuthnrInfo[] output = null;
		try {
			if (description != null && description.has("result")) {
				JSONArray ja = description.getJSONArray("result");
				output = new AuthnrInfo[ja.length()];
				for (int i = 0; i < output.length; i++) {
					JSONObject jo = ja.getJSONObject(i);
					output[i] = (new AuthnrInfo()).parse(jo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}
	public static final String JK_aaid = "aaid";
	public static final String JK_keyID = "keyID";
	public static final String JK_result = "result";
	public static final String JK_userName = "userName";

	/**
	 * One result row per authenticator: its identifiers, a user name, and a result code with its
	 * text.
	 */
	public static class AuthnrInfo {

		public String aaid;
		private final String JK_aaid = "aaid";
		public String keyID;
		private final String JK_keyID = "keyID";
		public String userName;
		private final String JK_userName = "userName";
		public String resultDesc;
		private final String JK_resultDesc = "resultDesc";
		public int resultCode;
		private final String JK_resultCode = "resultCode";

		public AuthnrInfo(String aaid, String keyID, String userName, String resultDesc, int resultCode) {
			this.aaid = aaid;
			this.keyID = keyID;
			this.userName = userName;
			this.resultDesc = resultDesc;
			this.resultCode = resultCode;
		}

		public AuthnrInfo() {
		}

		public JSONObject getJSONObject() {
			try {
				JSONObject jo = new JSONObject();
				// aaid must be non-null, because its toString call otherwise throws and the catch
				// turns that into a null return.
				jo.put(JK_aaid, aaid.toString());
				jo.put(JK_keyID, keyID);
				jo.put(JK_userName, userName);
				jo.put(JK_resultDesc, resultDesc);
				jo.put(JK_resultCode, resultCode);
				return jo;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		public AuthnrInfo parse(JSONObject jobj) {
			if (jobj == null)
				return null;
			try {
				aaid = jobj.getString(JK_aaid);
				keyID = jobj.getString(JK_keyID);
				// Takes the user name from "userName", or from "username" when that key is absent.
				// If neither key is present, or any other key is missing, parse returns null.
				if (jobj.has(JK_userName))
					userName = jobj.getString(JK_userName);
				else
					userName = jobj.getString(JK_userName.toLowerCase());
				resultDesc = jobj.getString(JK_resultDesc);
				resultCode = jobj.getInt(JK_resultCode);
				return this;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

}
