/*
 * Builds and reads the message that carries a UAF response array together with an optional context
 * object. The array is stored as a JSONArray but written into JSON as its string form, and parse
 * re-parses that string back into an array. toString depends on getJSONObject and passes its text
 * through FidoUtil.removeUrlBackslash.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendUAFResponse {

    private final String JK_uafResponse = "uafResponse";
    private final String JK_context = "context";
    private final String JK_userName = "userName";
    private JSONArray uafResponse;
    private JSONObject context;


    //setter
    public SendUAFResponse setUAFMessage(UAFMessage msg){
        try{
            // A null message or a null array produces a printed trace and a null return rather
            // than this. In that case uafResponse keeps its previous value.
            if(msg == null || msg.getUAFObjArray() == null)
                throw new NullPointerException("Response UAFMessage is null!");
            this.uafResponse = msg.getUAFObjArray();
            return this;
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }
    public SendUAFResponse setContext(JSONObject context) {
        this.context = context;
        return this;
    }

    /**
     * A new context object replaces any earlier one, so a context passed to setContext is
     * discarded and only the userName key remains.
     */
    public SendUAFResponse setUserName(String userName){
        try {
            this.context = new JSONObject();
            this.context.put(JK_userName, userName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
    public JSONObject getJSONObject() {
        // Without a response array nothing is built, and null is returned; the context alone is
        // not enough.
        if (uafResponse == null)
            return null;
        try {
            JSONObject obj = new JSONObject();
            // The array is stored as a string value, such as "[{...}]", rather than as a nested
            // JSON array. parse expects this form.
            obj.put(JK_uafResponse, uafResponse.toString());
            if (context != null)
                obj.put(JK_context, context);

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    public String toString() {
        try {
            // A null result from getJSONObject raises the NullPointerException caught below, and
            // null is returned.
            return FidoUtil.removeUrlBackslash(getJSONObject().toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public SendUAFResponse parse(String str) {
        try {
            JSONObject obj = new JSONObject(str);
            return parse(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public SendUAFResponse parse(JSONObject obj) {
        try {
            // "uafResponse" is required and must hold array text. A missing key or malformed text
            // goes to the catch, and null is returned.
            String resp = obj.getString(JK_uafResponse);
            uafResponse = new JSONArray(resp);
            // The context is optional. When the key is absent, any context already on this
            // instance is kept.
            if(obj.has(JK_context))
                context =  obj.getJSONObject(JK_context);

            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public JSONArray getUafResponse(){return uafResponse;}
    public JSONObject getContext(){return context;}

}
