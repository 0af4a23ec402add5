package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds or parses one ASM request and keeps the JSON form in mObject, which toString returns.
 */
public class ASMRequest {
	
	// Keys
	private static final String JK_requestType = "requestType";
	private static final String JK_asmVersion = "asmVersion";
	private static final String JK_authenticatorIndex = "authenticatorIndex";
	private static final String JK_args = "args";
	private static final String JK_exts = "exts";
	
	
	/** Request type. */
	private RequestType requestType;
	/** ASM version. */
	private Version asmVersion;
	/** A unique identifier for targeted authenticator. */
	private byte authenticatorIndex;
	/** Request arguments. */
	private Object args;
	/** Extensions fields. */
	private Extension[] exts;

	//
	// Variables
	//
	private JSONObject mObject;

	public ASMRequest() {
		
	}
	
	/**
	 * Parses a request from a JSON string and keeps the JSON object.
	 * @param json
	 */
	public ASMRequest parse(String json) {
		try {
			// mObject is set before the object parse, so a parse that fails still leaves the raw
			// JSON in place.
			return parse(mObject = new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Parses a request from a JSON object.
	 * @param jsonObject
	 */
	public ASMRequest parse(JSONObject jsonObject) {
		try {
			requestType = RequestType.valueOf(jsonObject.getString(JK_requestType));
			JSONObject jsonVersion = jsonObject.getJSONObject(JK_asmVersion);
			asmVersion = new Version().parse(jsonVersion);
			// GetInfo carries no authenticatorIndex; every other request type must have one, or
			// getInt throws and parse returns null.
			if(requestType != RequestType.GetInfo)
				authenticatorIndex = (byte)jsonObject.getInt(JK_authenticatorIndex);
			
			// GetRegistrations and GetInfo have no args, so args keeps any earlier value from this
			// instance.
			switch (requestType) {
			case GetInfo:
				break;
			case Register:
				JSONObject jsonRegisterInArg = jsonObject.getJSONObject(JK_args);
				args = new RegisterIn().parse(jsonRegisterInArg);
				break;
			case GetRegistrations:
				break;
			case Authenticate:
				JSONObject jsonAuthenticateInArg = jsonObject.getJSONObject(JK_args);
				args = new AuthenticateIn().parse(jsonAuthenticateInArg);
				break;
			case Deregister:
				JSONObject jsonDeregisterInArg = jsonObject.getJSONObject(JK_args);
				args = new DeregisterIn().parse(jsonDeregisterInArg);
				break;
			default:
				break;
			}
			
			JSONArray jsonExts = jsonObject.optJSONArray(JK_exts);
			if (jsonExts != null && jsonExts.length() > 0) {
				exts = new Extension[jsonExts.length()];
				for (int i = 0; i < jsonExts.length(); i++) {
					exts[i] = new Extension().parse(jsonExts.getJSONObject(i));
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure fields set before the error keep their new values, so the instance
			// can be half-filled.
			return null;
		}
		
		return this;
	}
	
	@Override
	public String toString() {
		try {
			// A request that was never built or parsed has a null mObject; the caught
			// NullPointerException makes toString return null.
			return FidoUtil.removeUrlBackslash(mObject.toString());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/*************************************
	 * This request asks the ASM to enumerate all authenticators and associated AAIDs it has access to 
	 * and return information about AAID, supported auth assertion schemes.
	 */
	public ASMRequest getInfo() {
		// Each builder overwrites type, version and index on this same instance and rebuilds
		// mObject from scratch.
		requestType = RequestType.GetInfo;
		asmVersion = new Version(1, 0);
		
		// Object -> json (for transport)
		try {
			JSONObject json = new JSONObject();
			json.put(JK_requestType, requestType.toString());
			json.put(JK_asmVersion, asmVersion.getJSONObject());
			mObject = json;
		} catch (JSONException e) {
			e.printStackTrace();
			// If serialization fails, toString returns null afterwards.
			mObject = null;
		}
		
		return this;
	}
	
	/*************************************
	 * This requests asks Authenticator to create authentication keys for an application.
	 * @param authenticatorIndex
	 * @param registerIn
	 */
	public ASMRequest register(byte authenticatorIndex, RegisterIn registerIn) {
		requestType = RequestType.Register;
		asmVersion = new Version(1, 0);

		this.authenticatorIndex = authenticatorIndex;
		
		this.args = registerIn;
		
		// Object -> json (for transport)
		try {
			JSONObject json = new JSONObject();
			json.put(JK_requestType, requestType.toString());
			json.put(JK_asmVersion, asmVersion.getJSONObject());
			json.put(JK_authenticatorIndex, this.authenticatorIndex);
			// A null registerIn throws a NullPointerException here, and that exception is not
			// caught by this block.
			json.put(JK_args, registerIn.getJSONObject());
			mObject = json;
		} catch (JSONException e) {
			e.printStackTrace();
			mObject = null;
		}
		
		return this;
	}
	
	/*************************************
	 * This request asks the authenticator to enumerate all key IDs for a given app.
	 * @param authenticatorIndex
	 */
	public ASMRequest getRegistrations(byte authenticatorIndex) {
		requestType = RequestType.GetRegistrations;
		asmVersion = new Version(1, 0);
		
		this.authenticatorIndex = authenticatorIndex;

		// Object -> json (for transport)
		try {
			JSONObject json = new JSONObject();
			json.put(JK_requestType, requestType.toString());
			json.put(JK_asmVersion, asmVersion.getJSONObject());
			json.put(JK_authenticatorIndex, this.authenticatorIndex);
			mObject = json;
		} catch (JSONException e) {
			e.printStackTrace();
			mObject = null;
		}
		
		return this;
	}
	
	/*************************************
	 * This requests asks the Authenticator to sign the final challenge with a registered key.
	 * @param authenticatorIndex
	 * @param authenticateIn
	 */
	public ASMRequest authenticate(byte authenticatorIndex, AuthenticateIn authenticateIn) {
		requestType = RequestType.Authenticate;
		asmVersion = new Version(1, 0);
		this.authenticatorIndex = authenticatorIndex;
		
		this.args = authenticateIn;
		
		// Object -> json (for transport)
		try {
			JSONObject json = new JSONObject();
			json.put(JK_requestType, requestType.toString());
			json.put(JK_asmVersion, asmVersion.getJSONObject());
			json.put(JK_authenticatorIndex, this.authenticatorIndex);
			json.put(JK_args, authenticateIn.getJSONObject());
			mObject = json;
		} catch (JSONException e) {
			e.printStackTrace();
			mObject = null;
		}
		
		return this;
	}
	
	/*************************************
	 * This requests asks the Authenticator to de-associate and possibly delete a given key.
	 * @param authenticatorIndex
	 * @param deregisterIn
	 */
	public ASMRequest deregister(byte authenticatorIndex, DeregisterIn deregisterIn) {
		requestType = RequestType.Deregister;
		asmVersion = new Version(1, 0);
		this.authenticatorIndex = authenticatorIndex;
		
		this.args = deregisterIn;
		
		// Object -> json (for transport)
		try {
			JSONObject json = new JSONObject();
			json.put(JK_requestType, requestType.toString());
			json.put(JK_asmVersion, asmVersion.getJSONObject());
			json.put(JK_authenticatorIndex, this.authenticatorIndex);
			json.put(JK_args, deregisterIn.getJSONObject());
			mObject = json;
		} catch (JSONException e) {
			e.printStackTrace();
			mObject = null;
		}
		
		return this;
	}
	
	/** Request type. */
	public RequestType getRequestType() {
		return requestType;
	}

	/** ASM version. */
	public Version getAsmVersion() {
		return asmVersion;
	}

	/** A unique identifier for targeted authenticator. */
	public byte getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	/** Request arguments. */
	public Object getArgs() {
		return args;
	}
	
	/** Extensions fields. */
	public Extension[] getExts() {
		return exts;
	}
	
}
