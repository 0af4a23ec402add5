/*
 * Holds one registration record (user name, AAID, key ID, ASM component and authenticator index)
 * and converts it to and from a JSON object keyed by the JK_ constants. parse fills this instance
 * in place and returns it, and getJSONObject and toString serialize it back.
 */
package com.gt.fido.uafv1.client;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisteredInfo {
	private final String JK_userName = "userName";
	private String userName;
	private final String JK_aaid = "aaid";
	private String aaid;
	private final String JK_keyID = "keyID";
	private String keyID;
	private final String JK_asmComponent = "asmComponent";
	private String asmComponent;
	private final String JK_authenticatorIndex = "authenticatorIndex";
	private Integer authenticatorIndex;

	public RegisteredInfo(){
		
	}
	/**
	 * Parse built data based on the JSONObject format string.
	 * @param str JSONObject format string
	 * @return built RegisteredInfo data
	 */
	public RegisteredInfo parse(String str){
		// Malformed JSON is logged and gives null instead of an exception.
		if(str==null)
			return null;
		try {
			JSONObject jsonObject = new JSONObject(str);
			return parse(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Parse built data based on the JSONObject.
	 * @param jsonObject
	 * @return this RegisteredInfo, or null if jsonObject is null
	 */
	public RegisteredInfo parse(JSONObject jsonObject){
		if(jsonObject==null)
			return null;
		// optString gives an empty string for an absent key, so after parse these four fields are
		// non-null and getJSONObject writes them all back, empty ones included.
		this.userName = jsonObject.optString(JK_userName);
		this.aaid = jsonObject.optString(JK_aaid);
		this.keyID = jsonObject.optString(JK_keyID);
		this.asmComponent = jsonObject.optString(JK_asmComponent);
		// The index changes only when the key is present, so a missing key keeps the earlier value
		// of this instance; a non-numeric value becomes 0 through optInt.
		if(jsonObject.has(JK_authenticatorIndex))
			this.authenticatorIndex = jsonObject.optInt(JK_authenticatorIndex);
		return this;
		
	}
	
	public JSONObject getJSONObject(){
		JSONObject result = null;
		try {
			result = new JSONObject();
			// Null fields are left out of the object rather than written as JSON null.
			if(userName!=null)
				result.put(JK_userName, userName);
			if(aaid!=null)
				result.put(JK_aaid, aaid);
			if(keyID!=null)
				result.put(JK_keyID, keyID);
			if(asmComponent!=null)
				result.put(JK_asmComponent, asmComponent);
			if(authenticatorIndex!=null)
				result.put(JK_authenticatorIndex, authenticatorIndex);
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	@Override
	public String toString(){
		try{
			// After a JSONException getJSONObject returns null; the resulting NullPointerException
			// is caught here and toString returns null.
			return getJSONObject().toString();
		} catch(NullPointerException e){
			e.printStackTrace();
		}
		return null;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAaid() {
		return aaid;
	}

	public void setAaid(String aaid) {
		this.aaid = aaid;
	}

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public String getAsmComponent() {
		return asmComponent;
	}

	public void setAsmComponent(String asmComponent) {
		this.asmComponent = asmComponent;
	}

	public Integer getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public void setAuthenticatorIndex(Integer authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}
}
