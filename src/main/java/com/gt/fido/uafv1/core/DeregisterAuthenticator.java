/*
 * Pairs an AAID with a KeyID for one deregistration entry and maps the pair to and from a JSON
 * object with the keys aaid and keyID.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class DeregisterAuthenticator {
    private final String JK_aaid = "aaid";
    private final String JK_keyID = "keyID";

    private AAID aaid;
    private KeyID keyID;



    public DeregisterAuthenticator(){

    }

    public DeregisterAuthenticator(String aaid, String keyID){
        this.aaid = new AAID(aaid);
        this.keyID = new KeyID(keyID);
    }

    /**
     * Both keys are required. If either is missing, the exception is printed and null is returned,
     * though aaid may already have been replaced on this instance.
     */
    public DeregisterAuthenticator parse(JSONObject jsonObject){

        try {
            aaid = new AAID(jsonObject.getString(JK_aaid));
            keyID = new KeyID(jsonObject.getString(JK_keyID));
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both fields must be set, since toString is called on each. After the no-argument constructor
     * alone, this throws a NullPointerException, which the JSONException catch does not handle.
     */
    public JSONObject getJSONObject(){

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JK_aaid, aaid.toString());
            jsonObject.put(JK_keyID, keyID.toString());

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public AAID getAaid(){
        return aaid;
    }

    public KeyID getKeyID(){
        return keyID;
    }
}
