/*
 * Represents one sign assertion, a scheme name and an assertion string with an optional extension
 * list, and converts it to and from JSON. It mirrors the registration assertion class without the
 * display descriptors. The add method builds the list lazily, parse requires both strings, and
 * getJSONObject returns null unless both are set.
 */
package com.gt.fido.uafv1.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorSignAssertion {

    private final String JK_assertionScheme = "assertionScheme";
    private final String JK_assertion = "assertion";
    private final String JK_exts = "exts";

    private String assertionScheme;
    private String assertion;
    private ArrayList<Extension> exts;

    public AuthenticatorSignAssertion() {
    }

    public AuthenticatorSignAssertion(String assertionScheme, String assertion) {
        this.assertionScheme = assertionScheme;
        this.assertion = assertion;
    }

    /**
     * Null extensions are skipped. The list exists only after the first accepted add, so the exts
     * key is written only from then on.
     */
    public AuthenticatorSignAssertion addExtension(Extension extension) {
        if (extension == null) {
            return this;
        }
        if (exts == null) {
            exts = new ArrayList<>();
        }
        exts.add(extension);
        return this;
    }
    public JSONObject getJSONObject() {
        if (assertionScheme == null
                || assertion == null) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put(JK_assertionScheme, assertionScheme);
            jo.put(JK_assertion, assertion);
            if (exts != null) {
                JSONArray arr = new JSONArray();
                for (Extension extension : exts) {
                    arr.put(extension.getJSONObject());
                }
                jo.put(JK_exts, arr);
            }
            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public String toString() {
        // A null from getJSONObject throws NullPointerException here, which becomes a null result.
        try {
            return this.getJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Both strings are required keys. An absent or empty exts array leaves any earlier list in
     * place instead of clearing it.
     */
    public AuthenticatorSignAssertion parse(JSONObject json) {
        try {
            assertionScheme = json.getString(JK_assertionScheme);
            assertion = json.getString(JK_assertion);

            JSONArray jextensions = json.optJSONArray(JK_exts);
            if (jextensions != null && jextensions.length() > 0) {
                exts = new ArrayList<>();
                for (int i = 0; i < jextensions.length(); i++){
                    // Each entry is parsed by Extension and added as returned, in array order.
                    Extension extension = new Extension().parse(jextensions.getJSONObject(i));
                    exts.add(extension);
                }
            }
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Malformed text prints its stack trace and returns null; otherwise the JSONObject overload
     * decides the result.
     */
    public AuthenticatorSignAssertion parse(String json) {
        try {
            JSONObject joJSON = new JSONObject(json);
            return parse(joJSON);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAssertionScheme() {
        return assertionScheme;
    }
    public String getAssertion() {
        return assertion;
    }
    public ArrayList<Extension> getExts() {
        return exts;
    }
}
