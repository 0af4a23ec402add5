package com.gt.rpclientsdk;

/**
 * <b>RPClientCallback</b>
 * 
 * The implementation of RPClientCallback to be passed to RPClient Operations.
 */
public interface RPClientCallback {
	/**
	 * When an action has been completed the RPClient calls onResult() to
	 * inform the requester implents to get data, as follows:
	 * <ul>
	 * <li><i>rpCode:</i> Client side error code.</li>
	 * <li><i>fidoData:</i> The result object of FIDO operations.</li>
	 * </ul>
	 * 
	 * @param rpCode
	 *            The code of return (success or error).
	 *@param fidoData
	 *            The data of FIDO operation result.
	 */
	void onResult(int rpCode, Object fidoData);

}
