/*
 * Represents one registration assertion: a scheme name and an assertion string, plus optional
 * lists of PNG display descriptors and extensions. Instances are either built with the two-string
 * constructor and then extended through the add methods, or filled from JSON by parse.
 * getJSONObject writes the two required strings and each list only when it exists. toString
 * renders that object or returns null.
 */
package com.gt.fido.uafv1.core;

import com.gt.fido.uafv1.core.metadata.DisplayPNGCharacteristicsDescriptor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorRegistrationAssertion {

    private final String JK_assertionScheme = "assertionScheme";
    private final String JK_assertion = "assertion";
    private final String JK_tcDisplayPNGCharacteristics = "tcDisplayPNGCharacteristics";
    private final String JK_exts = "exts";

    private String assertionScheme;
    private String assertion;
    private ArrayList<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    private ArrayList<Extension> exts;

    public AuthenticatorRegistrationAssertion() {
    }

    public AuthenticatorRegistrationAssertion(String assertionScheme, String assertion) {
        this.assertionScheme = assertionScheme;
        this.assertion = assertion;
    }
    /**
     * A null descriptor is ignored. The list is created on first use, so without any add call the
     * key stays out of the output.
     */
    public AuthenticatorRegistrationAssertion addPNGCharacteristics(DisplayPNGCharacteristicsDescriptor descriptor) {
        if (descriptor == null) {
            return this;
        }
        if (tcDisplayPNGCharacteristics == null) {
            tcDisplayPNGCharacteristics = new ArrayList<>();
        }
        tcDisplayPNGCharacteristics.add(descriptor);
        return this;
    }
    /**
     * Uses the same lazy creation and null skipping as addPNGCharacteristics, applied to the
     * extension list.
     */
    public AuthenticatorRegistrationAssertion addExtension(Extension extension) {
        if (extension == null) {
            return this;
        }
        if (exts == null) {
            exts = new ArrayList<>();
        }
        exts.add(extension);
        return this;
    }
    /**
     * Returns null when either required string is missing. Each list entry is serialized through
     * its own getJSONObject, in insertion order.
     */
    public JSONObject getJSONObject() {
        if (assertionScheme == null
                || assertion == null) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put(JK_assertionScheme, assertionScheme);
            jo.put(JK_assertion, assertion);
            if (tcDisplayPNGCharacteristics != null) {
                JSONArray arr = new JSONArray();
                for (DisplayPNGCharacteristicsDescriptor tcDesc : tcDisplayPNGCharacteristics) {
                    arr.put(tcDesc.getJSONObject());
                }
                jo.put(JK_tcDisplayPNGCharacteristics, arr);
            }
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
        try {
            // A null from getJSONObject makes this call throw NullPointerException, which is
            // caught and turned into a null result.
            return this.getJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * assertionScheme and assertion are required and throw JSONException when absent; the two
     * arrays are optional.
     */
    public AuthenticatorRegistrationAssertion parse(JSONObject json) {
        try {
            assertionScheme = json.getString(JK_assertionScheme);
            assertion = json.getString(JK_assertion);

            JSONArray jtcDescs = json.optJSONArray(JK_tcDisplayPNGCharacteristics);
            // An absent or empty array leaves the existing list untouched, which is null on a
            // fresh instance, rather than resetting it. Descriptors are added exactly as
            // DisplayPNGCharacteristicsDescriptor.parse returns them.
            if (jtcDescs != null && jtcDescs.length() > 0) {
                tcDisplayPNGCharacteristics = new ArrayList<>();
                for (int i = 0; i < jtcDescs.length(); i++){
                    DisplayPNGCharacteristicsDescriptor descriptor = new DisplayPNGCharacteristicsDescriptor().parse(jtcDescs.getJSONObject(i));
                    tcDisplayPNGCharacteristics.add(descriptor);
                }
            }

            // Extensions follow the same rule. Each entry must be a JSON object, or getJSONObject
            // throws and the whole parse returns null.
            JSONArray jextensions = json.optJSONArray(JK_exts);
            if (jextensions != null && jextensions.length() > 0) {
                exts = new ArrayList<>();
                for (int i = 0; i < jextensions.length(); i++){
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
     * Invalid JSON text is reported by printing the stack trace and returning null; valid text
     * goes to the JSONObject overload.
     */
    public AuthenticatorRegistrationAssertion parse(String json) {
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
    public ArrayList<DisplayPNGCharacteristicsDescriptor> getTcDisplayPNGCharacteristics() {
        return tcDisplayPNGCharacteristics;
    }
    public ArrayList<Extension> getExts() {
        return exts;
    }
}
