/*
 * Parses a PIN accuracy descriptor from JSON into nullable short fields, returning this or null on
 * failure.
 */
package com.gt.fido.uafv1.core.metadata;

import org.json.JSONObject;

/**
 * Code (PIN) accuracy. base and minLength are required, while maxRetries and blockSlowdown are
 * optional and may be null.
 */
public class CodeAccuracyDescriptor {
	private Short base;
	private Short minLength;
	private Short maxRetries;
	private Short blockSlowdown;
	private final String JK_base = "base";
	private final String JK_minLength = "minLength";
	private final String JK_maxRetries = "maxRetries";
	private final String JK_blockSlowdown = "blockSlowdown";
	
	public CodeAccuracyDescriptor(){
		
	}
	
	public CodeAccuracyDescriptor parse(String ain){
		try{
			return parse(new JSONObject(ain));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public CodeAccuracyDescriptor parse(JSONObject obin){
		try{
			// A missing or non-numeric base or minLength throws, and the catch turns that into a
			// null return; base may already be set if minLength fails.
			base = (short) obin.getInt(JK_base);
			minLength = (short) obin.getInt(JK_minLength);
			// Absent optional keys leave these fields untouched, which is null on a fresh
			// instance; each int is narrowed to short.
			if (obin.has(JK_maxRetries)) maxRetries = (short) obin.getInt(JK_maxRetries);
			if (obin.has(JK_blockSlowdown)) blockSlowdown = (short) obin.getInt(JK_blockSlowdown);
			return this;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public Short getBase(){
		return base;
	}
	
	public Short getMinLength(){
		return minLength;
	}
	
	public Short getMaxRetries(){
		return maxRetries;
	}
	
	public Short getBlockSlowdown(){
		return blockSlowdown;
	}
}
