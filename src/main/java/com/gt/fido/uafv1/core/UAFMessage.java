/*
 * Wraps a UAF message, held as the raw uafProtocolMessage string with its parsed JSON array, plus
 * an optional additionalData string with its parsed object. The instance is filled either by the
 * two-string constructor or by parse, which also caches the whole outer object. getJSONObject
 * returns that cache, or rebuilds an outer object from the strings and caches it. Header,
 * operation and per-entry accessors read from the parsed array, and the typed additional getters
 * read from the lazily parsed additional object. Failures are printed and reported as null or the
 * caller's default rather than thrown.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAFMessage {
	private String uafProtocolMessage;
	private String additionalData;
	private JSONObject mJSONObject;
	private JSONArray mUAFObjArray;
	private JSONObject mAddObject;
	private final String JK_uafProtocolMessage = "uafProtocolMessage";
	private final String JK_additionalData = "additionalData";
	private final String JK_header = "header";
	
	public UAFMessage(){
		
	}
	
	/**
	 * The array is parsed eagerly; if parsing fails it stays null, and getHeader and getUAFObject
	 * then return null.
	 */
	public UAFMessage(String message, String additional){
		uafProtocolMessage = message;
		additionalData = additional;
		mJSONObject = null;
		try {
			mUAFObjArray = new JSONArray(uafProtocolMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public UAFMessage parse(String message){
		try {
			return parse(new JSONObject(message));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns this on success and null when uafProtocolMessage is missing or is not a JSON array;
	 * fields assigned before the failure keep their new values.
	 */
	public UAFMessage parse(JSONObject uaf){
		try {
			uafProtocolMessage = uaf.getString(JK_uafProtocolMessage);
			mUAFObjArray = new JSONArray(uafProtocolMessage);
			// additionalData is optional; if it is present but not valid JSON, only mAddObject is
			// cleared and parsing still succeeds.
			additionalData = uaf.optString(JK_additionalData, null);
			if (additionalData != null){
				try{
					mAddObject = new JSONObject(additionalData);
				}
				catch(JSONException e){
					e.printStackTrace();
					mAddObject = null;
				}
			}
			mJSONObject = uaf;
			return this;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null when no outer object was cached and uafProtocolMessage is null or empty.
	 */
	public JSONObject getJSONObject(){
		try{
			if (mJSONObject != null)
				return mJSONObject;
			else if (uafProtocolMessage == null || uafProtocolMessage.isEmpty())
				return null;
			else{
				JSONObject json = new JSONObject();
				json.put(JK_uafProtocolMessage, uafProtocolMessage);
				if (additionalData != null)
					json.put(JK_additionalData, additionalData);
				mJSONObject = json;
				return mJSONObject;
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public String toString(){
		// A null from getJSONObject surfaces as a caught NullPointerException, so toString returns
		// null.
		try{
			return FidoUtil.removeUrlBackslash(getJSONObject().toString());
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The header comes from the first array entry only; a missing array, an empty array or an
	 * absent header yields null.
	 */
	public OperationHeader getHeader(){
		try{
			JSONObject firstObject = mUAFObjArray.getJSONObject(0);
			JSONObject head = firstObject.getJSONObject(JK_header);
			return new OperationHeader().parse(head);
		} catch (JSONException | NullPointerException e){
			e.printStackTrace();
		}
		return null;
	}
	
	public Operation getOp(){
		try{
			return getHeader().getOp();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		return null;
	}
	
	public String getUafProtocolMessage(){
		return uafProtocolMessage;
	}
	
	public String getAdditionalData(){
		return additionalData;
	}
	
	public JSONArray getUAFObjArray(){
		return mUAFObjArray;
	}
	
	public JSONObject getUAFObject(){
		return getUAFObject(0);
	}
	
	public JSONObject getUAFObject(int index){
		JSONObject uafObject = null;
		try {
			uafObject = mUAFObjArray.getJSONObject(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uafObject;
	}
	
	public JSONObject getAddObject(){
		// A failed parse leaves mAddObject null, so the parse is retried on every call.
		if (mAddObject == null && additionalData != null){
			try{
				mAddObject = new JSONObject(additionalData);
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		}
		return mAddObject;
	}
	
	public String getStringAdditional(String key){
		if (getAddObject() == null)
			return null;
		String ret = getAddObject().optString(key);
		// optString gives an empty string for a missing key, so both a missing key and an empty
		// value return null.
		if (ret.isEmpty()) ret = null;
		return ret;
	}
	
	public int getIntAdditional(String key, int defaultValue){
		if (getAddObject() == null)
			return defaultValue;
		return getAddObject().optInt(key, defaultValue);
	}
	
	public boolean getBooleanAdditional(String key, boolean defaultValue){
		if (getAddObject() == null)
			return defaultValue;
		return getAddObject().optBoolean(key, defaultValue);
	}
}
