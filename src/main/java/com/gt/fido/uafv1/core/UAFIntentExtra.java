/*
 * Key names for the extras carried in UAF intents; each key's string equals its constant's name.
 */
package com.gt.fido.uafv1.core;

public interface UAFIntentExtra {
	String UAFIntentType = "UAFIntentType";
	String message = "message";
	String channelBindings = "channelBindings";
	String responseCode = "responseCode";
	String errorCode = "errorCode";
	String origin = "origin";
	String discoveryData = "discoveryData";
	String componentName = "componentName";
}
