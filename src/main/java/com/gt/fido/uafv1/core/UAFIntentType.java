/*
 * UAF intent kinds: three requests, their results, and a completion status.
 */
package com.gt.fido.uafv1.core;

public enum UAFIntentType {
	DISCOVER,
	DISCOVER_RESULT, 
	CHECK_POLICY,
	CHECK_POLICY_RESULT, 
	UAF_OPERATION,
	UAF_OPERATION_RESULT, 
	UAF_OPERATION_COMPLETION_STATUS,
}
