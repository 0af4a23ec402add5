/*
 * Wraps the list of AuthenticatorInfo entries that a GetInfo response carries under the key
 * "Authenticators", which starts with a capital A unlike the other keys here. parse(String) guards
 * against null and then hands off to parse(JSONObject), which rebuilds the array entry by entry.
 * getJSONObject and toString convert in the other direction.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInfoOut {

    private final String JK_Authenticators = "Authenticators";
    private AuthenticatorInfo [] Authenticators;


    /**
     * A null payload returns null at once, before any JSON parsing. Invalid JSON is printed and
     * also returns null.
     */
    public GetInfoOut parse(String payload){
        if(payload == null){
            return null;
        }

        try {
            return parse(new JSONObject(payload));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getJSONArray throws rather than returning null for a missing key, so the null check never
     * fires and the method returns null. An empty array gives an empty Authenticators list.
     */
    public GetInfoOut parse(JSONObject jsonAll){
        try {
            JSONArray jsonAuthenicatorsPayload = jsonAll.getJSONArray(JK_Authenticators);
            if (jsonAuthenicatorsPayload != null){
                if(jsonAuthenicatorsPayload.length() > 0){
                    Authenticators = new AuthenticatorInfo[jsonAuthenicatorsPayload.length()];
                    for(int i=0; i<jsonAuthenicatorsPayload.length(); i++){
                        JSONObject object = jsonAuthenicatorsPayload.getJSONObject(i);
                        // Entries keep their JSON positions. A non-object element makes
                        // getJSONObject(i) throw, and the whole parse then returns null.
                        Authenticators[i] = new AuthenticatorInfo().parse(object);
                    }
                } else {
                    Authenticators = new AuthenticatorInfo[0];
                }
            }

            return this;
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }
    public GetInfoOut(){

    }

    public GetInfoOut(AuthenticatorInfo[] authenticators){
        this.Authenticators = authenticators;
    }

    public AuthenticatorInfo[] getAuthenticators() {
        return Authenticators;
    }

    public JSONObject getJSONObject(){
        try {
            JSONArray jsonArrAuthenticatorsInfo = new JSONArray();
            // Authenticators must be non-null. An instance made with the no-argument constructor
            // and never parsed throws a NullPointerException here, which toString turns into null.
            for(AuthenticatorInfo authnrInfo : Authenticators){
                jsonArrAuthenticatorsInfo.put(authnrInfo.getJSONObject());
            }

            JSONObject jsonAuthnrsAllInfo = new JSONObject();
            jsonAuthnrsAllInfo.put(JK_Authenticators, jsonArrAuthenticatorsInfo);

            return jsonAuthnrsAllInfo;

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

}
