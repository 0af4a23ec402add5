/*
 * Parses and builds the JSON form of an authentication response: an operation header, the fcParams
 * string and a list of sign assertions. Parsing reads header and fcParams, then parses each
 * assertion entry through AuthenticatorSignAssertion. Any failure yields null after the stack
 * trace is printed. Output goes through getJSONObject, either as a plain object or, via
 * toJSONArrayString, wrapped in a one-element JSON array.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationResponse {

    private final String JK_header = "header";
    private final String JK_fcParams = "fcParams";
    private final String JK_assertions = "assertions";

    private OperationHeader header;
    private String fcParams;
    private ArrayList<AuthenticatorSignAssertion> assertions;

    public AuthenticationResponse() {
    }

    /**
     * Starts the assertion list with the given assertion; addAssertion appends to that same list.
     */
    public AuthenticationResponse(OperationHeader header, String fcParams, AuthenticatorSignAssertion assertion) {
        this.header = header;
        this.fcParams = fcParams;
        assertions = new ArrayList<>();
        assertions.add(assertion);
    }

    public AuthenticationResponse addAssertion(AuthenticatorSignAssertion assertion) {
        assertions.add(assertion);
        return this;
    }

    /**
     * Header, fcParams and assertions are required keys, since the get calls throw JSONException
     * when any is absent. The list is rebuilt from scratch, so assertions held earlier by this
     * instance are discarded.
     */
    public AuthenticationResponse parse(JSONObject json) {
        try {
            JSONObject jHeader = json.getJSONObject(JK_header);
            header = new OperationHeader().parse(jHeader);
            fcParams = json.getString(JK_fcParams);

            assertions = new ArrayList<>();
            JSONArray jAssertions = json.getJSONArray(JK_assertions);
            if (jAssertions != null && jAssertions.length() > 0) {
                for (int i = 0; i < jAssertions.length(); i++) {
                    // A failed entry parse fails the whole response.
                    AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion().parse(jAssertions.getJSONObject(i));
                    if (assertion == null) return null;
                    assertions.add(assertion);
                }
            }
            return this;
        } catch (JSONException e) {

            e.printStackTrace();
            return null;
        }
    }

    public AuthenticationResponse parse(String json) {
        try {
            JSONObject joJSON = new JSONObject(json);
            return parse(joJSON);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when header, fcParams or the list is unset; an empty list is still written as
     * an empty array.
     */
    public JSONObject getJSONObject() {
        if (header == null
                || fcParams == null
                || assertions == null) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put(JK_header, header.getJSONObject());
            jo.put(JK_fcParams, fcParams);

            JSONArray arr = new JSONArray();
            for (AuthenticatorSignAssertion assertion : assertions) {
                arr.put(assertion.getJSONObject());
            }
            jo.put(JK_assertions, arr);
            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null object is turned into a NullPointerException so the shared catch returns null.
     * Otherwise the array text passes through FidoUtil.removeUrlBackslash before it is returned.
     */
    public String toJSONArrayString() {
        try {
            JSONObject jo = this.getJSONObject();
            if (jo == null) {
                throw new NullPointerException();
            }
            JSONArray arr = new JSONArray();
            arr.put(jo);
            return FidoUtil.removeUrlBackslash(arr.toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public OperationHeader getHeader() {
        return header;
    }

    public String getFcParams() {
        return fcParams;
    }

    public ArrayList<AuthenticatorSignAssertion> getAssertions() {
        return assertions;
    }
}
