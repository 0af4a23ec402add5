package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UAF Specific:
 * A value of the UAF Extension structure is one byte array.
 * Implementations will use JSON serialization and UTF-8 character encoding.
 */
public class Extension {
    /**
     * Extension local identifier.
     */
    private final String JK_id = "id";
    /**
     * Package-private fields without getters; only classes in this package read them directly.
     */
    String id;
    /**
     * The extension data encoded using UTF-8.
     */
    private final String JK_data = "data";
    String data;
    /**
     * Set to true if and only if it is a failure condition for the server
     * not to understand the extension.
     */
    private final String JK_fail_if_unknown = "fail_if_unknown";
    boolean fail_if_unknown;

    public Extension(){

    }

    public Extension(String id, String data, boolean fail_if_unknown){
        this.id = id;
        this.data = data;
        this.fail_if_unknown = fail_if_unknown;
    }

    /**
     * Always writes all three keys; a null id or data makes org.json drop that key, so parse would
     * later fail on it.
     */
    public JSONObject getJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put(JK_id, id);
            json.put(JK_data, data);
            json.put(JK_fail_if_unknown, fail_if_unknown);

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        try {
            return this.getJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * All three keys are required, and fail_if_unknown must be a boolean or a string org.json
     * accepts as one; otherwise the result is null.
     */
    public Extension parse(JSONObject jsonObject) {
        try {
            id = jsonObject.getString(JK_id);
            data = jsonObject.getString(JK_data);
            fail_if_unknown = jsonObject.getBoolean(JK_fail_if_unknown);
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Extension parse(String strJSON) {
        try {
            return parse(new JSONObject(strJSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
