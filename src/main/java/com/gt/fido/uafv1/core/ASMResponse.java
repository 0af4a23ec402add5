/*
 * Carries an ASM reply: a numeric status, a payload that depends on the request type, and optional
 * extensions. parse fills these fields from JSON text and picks the payload class from the request
 * type the caller passes. getJSONObject and toJSONString cast the payload using the type they are
 * given, so the caller must pass the same type the response was parsed or built for. StatusCode
 * lists the status values, and getErrorCode maps two of them to ErrorCode.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ASMResponse {
	private final String JK_statusCode = "statusCode";
	private final String JK_responseData = "responseData";
	private final String JK_exts = "exts";
	
	private int statusCode;
	private Object responseData;
	private Extension[] exts;
	private String authnrErrorString;
	private String asmErrorString;
	
	/**
	 * constructor
	 */
	public ASMResponse() {
	
	}
	
	/**
	 * constructor
	 * @param statusCode
	 * @param responseData
	 * @param exts
	 */
	public ASMResponse(int statusCode, Object responseData, Extension[] exts) {
		this.statusCode = statusCode;
		this.responseData = responseData;
		this.exts = exts;
	}
	
	/**
	 * Returns this on success. Null input, malformed JSON or a missing statusCode return null.
	 * Fields are filled in place, so statusCode may already be changed when a later step fails.
	 */
	public ASMResponse parse(RequestType requestType, String json) {
		if (json == null)
			return null;
		
		// Deserializes the ASM response (json string -> object).
		try {
			JSONObject jsonObject = new JSONObject(json);
			statusCode = jsonObject.getInt(JK_statusCode);
			
			// responseData is optional. When it is absent, the field keeps its previous value,
			// which is null on a fresh instance.
			JSONObject jsonResponseData = jsonObject.optJSONObject(JK_responseData);

			// Extensions are stored only for a non-empty array. An empty or missing "exts" leaves
			// the field unchanged.
			JSONArray jsonArrayExtension = jsonObject.optJSONArray(JK_exts);
			if (jsonArrayExtension != null && jsonArrayExtension.length() > 0) {
				exts = new Extension[jsonArrayExtension.length()];
				for (int i = 0; i < jsonArrayExtension.length(); i++) {
					exts[i] = new Extension().parse(jsonArrayExtension.getJSONObject(i));
				}
			}
			
			// A null requestType with response data present throws NullPointerException out of
			// this method, because only JSONException is caught here.
			if (jsonResponseData != null) {
				switch (requestType) {
				case GetInfo:
					responseData = new GetInfoOut().parse(jsonResponseData);
					break;// GetInfoOut
				case Register:
					responseData = new RegisterOut().parse(jsonResponseData);
					break;// RegisterOut
				case GetRegistrations:
					responseData = new GetRegistrationsOut().parse(jsonResponseData);
					break;// GetRegistrationsOut
				// The payload parser's result is stored as is, so a payload it fails to read
				// leaves responseData null while statusCode may still report success.
				case Authenticate:
					responseData = new AuthenticateOut().parse(jsonResponseData);
					break;// AuthenticateOut
				// Any responseData sent with a Deregister reply is discarded.
				case Deregister:
					responseData = null;
					break; // No responseData
				default:
					break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return this;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Object getResponseObject() {
		return responseData;
	}

	public Extension[] getExts() {
		return exts;
	}
	
	public String getAuthnrErrorString() {
		return authnrErrorString;
	}

	public String getAsmErrorString() {
		return asmErrorString;
	}
	
	public void setResponseData(Object responseData) {
		this.responseData = responseData;
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	/**
	 * Only OK and USER_CANCELLED are mapped; every other status gives UNKNOWN.
	 */
	@Deprecated
	public ErrorCode getErrorCode() {
		switch (statusCode) {
		case StatusCode.UAF_ASM_STATUS_ERROR:
			break;
		case StatusCode.UAF_ASM_STATUS_OK:
			return ErrorCode.NO_ERROR;
		case StatusCode.UAF_ASM_STATUS_ACCESS_DENIED:
			break;
		case StatusCode.UAF_ASM_STATUS_USER_CANCELLED:
			return ErrorCode.USER_CANCELLED;
		case StatusCode.UAF_ASM_STATUS_CANNOT_RENDER_TRANSACTION_CONTENT:
			break;
		case StatusCode.UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY:
			break;
		case StatusCode.UAF_ASM_STATUS_USER_NOT_RESPONSIVE:
			break;
		case StatusCode.UAF_ASM_STATUS_USER_LOCKOUT:
			break;
		case StatusCode.UAF_ASM_STATUS_USER_NOT_ENROLLED:
			break;
		case StatusCode.UAF_ASM_STATUS_AUTHENTICATOR_DISCONNECTED:
			break;
		case StatusCode.UAF_ASM_STATUS_INSUFFICIENT_AUTHENTICATOR_RESOURCES:
			break;
		default:
			break;
		}
		
		return ErrorCode.UNKNOWN;
	}
	
	// Object -> json
	public JSONObject getJSONObject(RequestType requestType) {
		try {
			JSONObject json = new JSONObject();
			json.put(JK_statusCode, statusCode);
			// jsonROT starts as an empty object, so for Deregister with non-null responseData the
			// output contains "responseData": {}.
			if (responseData != null && requestType != null) {
				JSONObject jsonROT = new JSONObject();
				switch (requestType) {
				case GetInfo:
					// A payload of the wrong class throws ClassCastException, which the catch
					// below turns into a null return.
					jsonROT = ((GetInfoOut)responseData).getJSONObject();
					break;
				case Register:
					jsonROT = ((RegisterOut)responseData).getJSONObject();
					break;
				case GetRegistrations:
					jsonROT = ((GetRegistrationsOut)responseData).getJSONObject();
					break;
				case Authenticate:
					jsonROT = ((AuthenticateOut)responseData).getJSONObject();
					break;
				case Deregister:
					break; // empty responseData
				default:
					break; 
				}
				
				json.put(JK_responseData, jsonROT);
			}
			
			if (exts != null) {
				JSONArray jsonArray = new JSONArray();
				for (Extension extension : exts) {
					jsonArray.put(extension.getJSONObject());
				}
				json.put(JK_exts, jsonArray);
			}
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String toJSONString(RequestType requestType) {
		try {
			// When getJSONObject returns null, the resulting NullPointerException is caught here,
			// so toJSONString also returns null.
			return getJSONObject(requestType).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The status values are not contiguous: 5 to 8, 10, 12 and 13 have no constant here.
	 */
	public interface StatusCode {
		short UAF_ASM_STATUS_OK = 0;
		short UAF_ASM_STATUS_ERROR = 1;
		short UAF_ASM_STATUS_ACCESS_DENIED = 2;
		short UAF_ASM_STATUS_USER_CANCELLED = 3;
		short UAF_ASM_STATUS_CANNOT_RENDER_TRANSACTION_CONTENT = 4;
		short UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY = 9;
		short UAF_ASM_STATUS_USER_NOT_RESPONSIVE = 14;
		short UAF_ASM_STATUS_USER_LOCKOUT = 16;
		short UAF_ASM_STATUS_USER_NOT_ENROLLED = 17;
		short UAF_ASM_STATUS_AUTHENTICATOR_DISCONNECTED = 11;
		short UAF_ASM_STATUS_INSUFFICIENT_AUTHENTICATOR_RESOURCES = 15;
	}
}
