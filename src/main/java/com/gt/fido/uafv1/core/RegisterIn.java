/*
 * Carries the inputs for a registration request (appID, username, final challenge and attestation
 * type) and converts them to and from a flat JSON object. parse overwrites this instance and
 * returns it, or returns null on failure.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterIn {
    private final String JK_appID = "appID";
    /**
     * The JSON key is lowercase "username", and both parse and getJSONObject use it.
     */
    private final String JK_userName = "username";
    private final String JK_finalChallenge = "finalChallenge";
    private final String JK_attestationType = "attestationType";

    private String appID;
    private String username;
    private String finalChallenge;
    private short attestationType;

    public RegisterIn(){

    }

    public RegisterIn(String appID, String username, String finalChallenge, short attestationType){
        this.appID=appID;
        this.username=username;
        this.finalChallenge=finalChallenge;
        this.attestationType=attestationType;
    }

    public RegisterIn parse(String str){
        try {
            return parse(new JSONObject(str));
        } catch (JSONException e) {
            e.printStackTrace();
            return  null;
        }
    }

    /**
     * All four keys are required; a missing one, or a non-numeric attestationType, makes parse
     * return null, possibly after earlier fields were already overwritten.
     */
    public RegisterIn parse(JSONObject jo){
        try {
            appID = jo.getString(JK_appID);
            username = jo.getString(JK_userName);
            finalChallenge =jo.getString(JK_finalChallenge);
            // The int is narrowed to short, so 65537 is stored as 1.
            attestationType = (short) jo.getInt(JK_attestationType);
            return this;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getJSONObject(){
        try {
            JSONObject jo = new JSONObject();
            // org.json drops a key whose value is null, so null fields are left out and the
            // resulting JSON would then fail parse.
            jo.put(JK_appID,appID);
            jo.put(JK_userName,username);
            jo.put(JK_finalChallenge,finalChallenge);
            jo.put(JK_attestationType,attestationType);
            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public String toString(){
        try {
            return this.getJSONObject().toString();
        }catch (NullPointerException npe){
            npe.printStackTrace();
            return null;
        }
    }

    public String getAppID() {
        return appID;
    }

    public String getUsername() {
        return username;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    public short getAttestationType() {
        return attestationType;
    }
}
