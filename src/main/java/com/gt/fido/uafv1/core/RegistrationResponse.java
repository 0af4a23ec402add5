/*
 * Models a registration response that carries an operation header, an fcParams string and a list
 * of authenticator registration assertions. It converts to and from JSON. parse rebuilds the list
 * from the "assertions" array and fails as a whole if any one entry fails. getJSONObject writes
 * the entries back in list order. toJSONArrayString wraps that object in a one-element array
 * before passing it through FidoUtil.removeUrlBackslash.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationResponse {
	private final String JK_header = "header";
	private final String JK_fcParams = "fcParams";
	private final String JK_assertions = "assertions";

	private OperationHeader header;
	private String fcParams;
	private ArrayList<AuthenticatorRegistrationAssertion> assertions;

	public RegistrationResponse() {
	}

	/**
	 * The list starts with the single given assertion; addAssertion appends more after it.
	 */
	public RegistrationResponse(OperationHeader header, String fcParams, AuthenticatorRegistrationAssertion assertion) {
		this.header = header;
		this.fcParams = fcParams;
		assertions = new ArrayList<>();
		assertions.add(assertion);
	}

	/**
	 * Appends to the existing list and returns this, so calls can be chained.
	 */
	public RegistrationResponse addAssertion(AuthenticatorRegistrationAssertion as) {
		assertions.add(as);
		return this;
	}

	public RegistrationResponse parse(JSONObject obj) {
		try {
			JSONObject header_obj = obj.getJSONObject(JK_header);
			header = new OperationHeader().parse(header_obj);

			fcParams = obj.getString(JK_fcParams);

			// A fresh list replaces any earlier one on each parse, so entries from a previous
			// parse do not carry over.
			assertions = new ArrayList<AuthenticatorRegistrationAssertion>();
			JSONArray assertion_arr = obj.getJSONArray(JK_assertions);
			// An empty "assertions" array skips the loop, and parse still succeeds with an empty
			// list.
			if (assertion_arr != null && assertion_arr.length() > 0) {
				JSONObject assertion_obj;
				AuthenticatorRegistrationAssertion assertion;
				for (int i = 0; i < assertion_arr.length(); ++i) {
					assertion_obj = assertion_arr.getJSONObject(i);
					// A failed entry parse fails the whole response.
					assertion = new AuthenticatorRegistrationAssertion().parse(assertion_obj);
					if (assertion == null) return null;
					assertions.add(assertion);
				}
			}


			return this;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public RegistrationResponse parse(String str) {
		try {
			JSONObject obj = new JSONObject(str);
			return parse(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject getJSONObject() {
		// All three fields must be non-null. An empty assertion list is allowed and is written as
		// [].
		if (header == null || fcParams == null || assertions == null)
			return null;

		try {
			JSONObject obj = new JSONObject();
			obj.put(JK_header, header.getJSONObject());
			obj.put(JK_fcParams, fcParams);
			JSONArray arr = new JSONArray();
			for(AuthenticatorRegistrationAssertion as : assertions) {
			    arr.put(as.getJSONObject());
            }
			obj.put(JK_assertions, arr);
			return obj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
    /**
     * Produces text of the form [ {header, fcParams, assertions} ], which is a one-element array
     * rather than the bare object.
     */
    public String toJSONArrayString(){
        try {
            JSONObject jsonObject = getJSONObject();
            // A missing object is turned into a NullPointerException, so the single catch below
            // handles it and returns null.
            if(jsonObject == null)
                throw new NullPointerException();

            JSONArray arr = new JSONArray();
            arr.put(jsonObject);
            return FidoUtil.removeUrlBackslash(arr.toString());

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

	public OperationHeader getHeader() {
		return header;
	}

	public String getFcParams(){
	    return fcParams;
    }

    public ArrayList<AuthenticatorRegistrationAssertion> getAssertions() {
		return assertions;
	}

}
