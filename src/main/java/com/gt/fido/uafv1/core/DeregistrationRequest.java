/*
 * Models a deregistration message made of an OperationHeader and an optional array of
 * DeregisterAuthenticator entries. parse builds each part by calling the element classes' own
 * parse methods. getJSONObject reassembles the message by calling each element's getJSONObject in
 * array order.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeregistrationRequest {
    private final String JK_header = "header";
    private final String JK_authenticators = "authenticators";

    private OperationHeader header;
    private DeregisterAuthenticator[] authenticators;

    public DeregistrationRequest(){

    }

    public DeregistrationRequest(OperationHeader header, DeregisterAuthenticator[] authenticators){
        this.header = header;
        this.authenticators = authenticators;
    }

    public DeregistrationRequest parse(JSONObject jsonObject){
        try {
            // The header key is required. If it is missing, getJSONObject throws and the whole
            // parse returns null.
            header = new OperationHeader().parse(jsonObject.getJSONObject(JK_header));
            // The authenticators key is optional. An absent or empty array leaves the field as it
            // was, which is null on a fresh instance, so getAuthenticators can return null.
            JSONArray jAuthenticators = jsonObject.optJSONArray(JK_authenticators);
            if(jAuthenticators != null){
                if(jAuthenticators.length() > 0){
                    authenticators = new DeregisterAuthenticator[jAuthenticators.length()];
                    for(int i=0; i<jAuthenticators.length(); i++){
                        // DeregisterAuthenticator.parse returns null on error, so an entry lacking
                        // aaid or keyID is stored as a null slot instead of failing the whole
                        // parse.
                        authenticators[i] = new DeregisterAuthenticator().parse(jAuthenticators.getJSONObject(i));
                    }
                }

            }
            return  this;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    public JSONObject getJSONObject(){
        try {

            JSONObject jsonObject = new JSONObject();
            // header must be non-null. Otherwise the resulting NullPointerException leaves this
            // method uncaught, and toString turns it into null.
            jsonObject.put(JK_header, header.getJSONObject());

            // With a null array the key is omitted, so a request parsed from an empty
            // authenticators array serializes without that key.
            if(authenticators != null){
                JSONArray jAuthenticators = new JSONArray();
                for(DeregisterAuthenticator auth : authenticators){
                    jAuthenticators.put(auth.getJSONObject());
                }
                jsonObject.put(JK_authenticators, jAuthenticators);
            }

            return jsonObject;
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

    public OperationHeader getHeader() {
        return header;
    }

    public DeregisterAuthenticator[] getAuthenticators() {
        return authenticators;
    }
}
