/*
 * Holds optional biometric accuracy figures read from a JSON object; every field is a boxed type
 * and stays null when its key is absent.
 */
package com.gt.fido.uafv1.core.metadata;

import org.json.JSONObject;

public class BiometricAccuracyDescriptor {
	private Double FAR;
	private Double FRR;
	private Double EER;
	private Double FAAR;
	private Short maxReferenceDataSets;
	private Short maxRetries;
	private Short blockSlowdown;
	private final String JK_FAR = "FAR";
	private final String JK_FRR = "FRR";
	private final String JK_EER = "EER";
	private final String JK_FAAR = "FAAR";
	private final String JK_maxReferenceDataSets = "maxReferenceDataSets";
	private final String JK_maxRetries = "maxRetries";
	private final String JK_blockSlowdown = "blockSlowdown";
	
	public BiometricAccuracyDescriptor(){
		
	}
	
	/**
	 * Malformed JSON text returns null.
	 */
	public BiometricAccuracyDescriptor parse(String ain){
		try{
			return parse(new JSONObject(ain));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Only keys that are present are assigned, so reusing an instance keeps earlier values for
	 * absent keys; a present key with a non-numeric value makes the whole parse return null.
	 */
	public BiometricAccuracyDescriptor parse(JSONObject obin){
		try{
			if (obin.has(JK_FAR)) FAR = obin.getDouble(JK_FAR);
			if (obin.has(JK_FRR)) FRR = obin.getDouble(JK_FRR);
			if (obin.has(JK_EER)) EER = obin.getDouble(JK_EER);
			if (obin.has(JK_FAAR)) FAAR = obin.getDouble(JK_FAAR);
			// The int is narrowed to short, so values outside -32768..32767 wrap; for example,
			// 70000 becomes 4464.
			if (obin.has(JK_maxReferenceDataSets)) maxReferenceDataSets = (short)obin.getInt(JK_maxReferenceDataSets);
			if (obin.has(JK_maxRetries)) maxRetries = (short)obin.getInt(JK_maxRetries);
			if (obin.has(JK_blockSlowdown)) blockSlowdown = (short)obin.getInt(JK_blockSlowdown);
			return this;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public Double getFAR(){
		return FAR;
	}
	
	public Double getFRR(){
		return FRR;
	}
	
	public Double getEER(){
		return EER;
	}
	
	public Double getFAAR(){
		return FAAR;
	}
	
	public Short getMaxReferenceDataSets(){
		return maxReferenceDataSets;
	}
	
	public Short getMaxRetries(){
		return maxRetries;
	}
	
	public Short getBlockSlowdown(){
		return blockSlowdown;
	}
}
