/*
 * Holds a major/minor version pair and converts it to and from a JSON object with those two
 * integer keys; parse fills this instance and returns it, or returns null on failure.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class Version {
	private int major;
	private int minor;
	private static final String JK_major = "major";
	private static final String JK_minor = "minor";
	
	public Version(){
		
	}
	
	public Version(int major, int minor){
		this.major = major;
		this.minor = minor;
	}
	
	@Override
	public String toString(){
		try{
			return getJSONObject().toString();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		return null;
	}
	
	public JSONObject getJSONObject(){
		try {
			JSONObject ver = new JSONObject();
			ver.put(JK_major, major);
			ver.put(JK_minor, minor);
			return ver;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Version parse(String ver){
		try {
			return parse(new JSONObject(ver));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Both keys are required; if minor is missing, major has already been overwritten.
	 */
	public Version parse(JSONObject ver){
		try {
			major = ver.getInt(JK_major);
			minor = ver.getInt(JK_minor);
			return this;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Takes a Version, so it overloads rather than overrides Object.equals; ver must not be null.
	 */
	public boolean equals(Version ver){
		return (major == ver.getMajor() && minor == ver.getMinor());
	}
	
	public int getMajor(){
		return major;
	}
	
	public int getMinor(){
		return minor;
	}
}
