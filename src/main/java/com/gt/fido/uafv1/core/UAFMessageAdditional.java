/*
 * Holds three constant key strings and declares no methods.
 */
package com.gt.fido.uafv1.core;

public interface UAFMessageAdditional {
	public final static String FacetID = "FacetID";
	public final static String AutoSelectAuthnr = "AutoSelectAuthnr";
	public final static String RegisteredInfo = "RegisteredInfo";
	
	
}
