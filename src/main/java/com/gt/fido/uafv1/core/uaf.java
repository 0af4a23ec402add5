/*
 * Declares the client operations: discovery, processing a UAFMessage, checking policy and
 * reporting a result; outcomes arrive through the nested callback interfaces, and errors arrive as
 * an ErrorCode.
 */
package com.gt.fido.uafv1.core;

public interface uaf {
	public interface UAFResponseCallback{
		void onUAFResponse(UAFMessage msg);
	}
	
	public interface DiscoveryCallback{
		void onDiscovery(DiscoveryData discoveryData);
	}
	
	public interface ErrorCallback{
		void onUAFError(ErrorCode errorCode);
	}
	
	public void discover(DiscoveryCallback callback, ErrorCallback errCallback);
	
	public void processUAFOperation(UAFMessage msg, UAFResponseCallback callback, ErrorCallback errCallback);
	
	public void checkPolicy(UAFMessage msg, ErrorCallback errCallback);
	
	public void notifyUAFResult(int status, UAFMessage result);
}
