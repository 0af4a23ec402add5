/*
 * Holds the appID and KeyID of one deregister request and converts them to and from JSON.
 * parse(String) delegates to parse(JSONObject), and toString delegates to getJSONObject, so a
 * failure in either underlying method surfaces as null.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class DeregisterIn {
    private final String JK_appID = "appID";
    private final String JK_keyID = "keyID";

    private String appID;
    private KeyID keyID;

    public DeregisterIn(String appID, String keyID){
        this.appID = appID;
        this.keyID = new KeyID(keyID);
    }

    public DeregisterIn(){
    }

    /**
     * Catches every Exception, not only JSONException, so any failure while reading either key,
     * including one inside the KeyID constructor, yields null.
     */
    public DeregisterIn parse(JSONObject jsonObject){

        try {
            appID = jsonObject.getString(JK_appID);
            keyID = new KeyID(jsonObject.getString(JK_keyID));
            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public DeregisterIn parse(String strJSON){
        try {
            return parse(new JSONObject(strJSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public JSONObject getJSONObject(){

        try {
            JSONObject jsonDereg = new JSONObject();
            jsonDereg.put(JK_appID, appID);
            // This writes keyID.getValue(), whereas DeregisterAuthenticator writes toString(). A
            // null keyID raises a NullPointerException here that is not caught; toString catches
            // it and returns null.
            jsonDereg.put(JK_keyID, keyID.getValue());

            return jsonDereg;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    @Override
    public String toString(){
        try {
            return this.getJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAppID(){
        return this.appID;
    }

    public KeyID getKeyID(){
        return this.keyID;
    }
}
