/*
 * Serves one ASM request per call: the JSON in the intent's "message" extra is parsed into an
 * ASMRequest, dispatched by request type to the matching ASM handler, and the handler's JSON is
 * written back into the same extra. Any exception or unhandled type yields an error-status
 * response and RESULT_FIRST_USER instead of RESULT_OK.
 */
package com.gt.fido.uafv1.asm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.gt.fido.uafv1.client.AppContext;
import com.gt.fido.uafv1.core.ASMRequest;
import com.gt.fido.uafv1.core.ASMResponse;
import com.gt.fido.uafv1.core.RequestType;

/**
 * Android ASM implementation
 */
public class GTAsm{
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Pairs this app's package name with this class's fully qualified name.
     */
    public ComponentName getComponentName()
    {
        return new ComponentName(AppContext.getContext().getPackageName(),
                getClass().getName());
    }
	public int processRequest(Intent intent) {

		int resultCode = Activity.RESULT_FIRST_USER;
		String responseMsg = null;
		// receive client message from intent
		String fidoMsg = intent.getStringExtra("message");

		// clear the intent to avoid receiving uaf message repeatedly
		intent.putExtra("message", "");
        
		Log.d(TAG, "fido message received = " + fidoMsg);
		try {
			ASMRequest asmRequest = new ASMRequest().parse(fidoMsg);
			
			ASMResponse asmResponse;
			switch (asmRequest.getRequestType()) {
			case GetInfo:
				asmResponse = new ASMGetInfo().process();
				responseMsg = asmResponse.toJSONString(RequestType.GetInfo);
				break;
			case GetRegistrations:
				asmResponse = new ASMGetRegistrations().process(asmRequest);
				responseMsg = asmResponse.toJSONString(RequestType.GetRegistrations);
				break;
			case Register:
				asmResponse = new ASMRegister().process(asmRequest);
				responseMsg = asmResponse.toJSONString(RequestType.Register);
				break;
			case Deregister:
				asmResponse = new ASMDeregister().process(asmRequest);
				responseMsg = asmResponse.toJSONString(RequestType.Deregister);
				break;
			case Authenticate:
				asmResponse = new ASMAuthenticate().process(asmRequest);
				responseMsg = asmResponse.toJSONString(RequestType.Authenticate);
				break;
			// Unlisted request types leave responseMsg null, so the finally block answers with the
			// error response.
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Null here means an exception or unhandled type; a failed parse, for example, answers
			// with UAF_ASM_STATUS_ERROR serialized as GetInfo and keeps RESULT_FIRST_USER.
			if (responseMsg == null) {
				ASMResponse asmResponse = new ASMResponse(ASMResponse.StatusCode.UAF_ASM_STATUS_ERROR, null, null);
				responseMsg = asmResponse.toJSONString(RequestType.GetInfo);
			}else{
				resultCode = Activity.RESULT_OK;
			}

			// Runs after every request, so each request that needs the database reopens it through
			// getDb().
			AsmContext.closeDB();
			Log.d(TAG, "return Activity resultCode = " + resultCode );
			Log.d(TAG, "return fido messsage = " + responseMsg );
			// return client response to intent
			intent.putExtra("message",responseMsg);
			return resultCode;
		}
	}

}
