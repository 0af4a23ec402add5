/*
 * Holds the reply to a UAF request: a status code, the request as JSON array text, the operation,
 * a lifetime and a description. parse reads the reply from JSON. For Reg, Auth and Dereg it also
 * parses the first array element into the matching request object, which getReturnedObject then
 * exposes. The setters return this so they can be chained. getJSONObject writes the status code
 * and includes the other written fields only when they are set.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnUAFRequest{

    private final String JK_statusCode = "statusCode";
    private final String JK_uafRequest = "uafRequest";
    private final String JK_op = "op";
    private final String JK_lifetimeMillis = "lifetimeMillis";
    private final String JK_description = "description";
    private final String JK_statusMsg = "statusMsg";

    private int statusCode;
    private String uafRequest; // UAF request as a JSON array string
    private Operation op;
    /**
     * The boxed Long lets getJSONObject leave the key out when no lifetime has been set. Note that
     * getLifetimeMillis unboxes it to a long.
     */
    private Long lifetimeMillis;
    private String description;

    /**
     * Holds a RegistrationRequest, AuthenticationRequest or DeregistrationRequest, depending on
     * op. It stays unset for other operations or when uafRequest is empty.
     */
    private Object mReturnedObject;

    public int getStatusCode(){return statusCode;}
    public String getUAFRequest(){return uafRequest;}
    public Operation getOp(){return op;}
    public long getLifetimeMillis(){return lifetimeMillis;}
    public String getDescription(){return description;};
    public Object getReturnedObject(){return mReturnedObject;}

    public ReturnUAFRequest() {
    }

    /**
     * The op argument chooses how uafRequest is interpreted. It is stored before the input is
     * parsed, so it stays set even when null is returned for malformed input.
     */
    public ReturnUAFRequest parse(Operation op, String inputString){
        try {
            this.op = op;

            JSONObject obj;
            try {
                obj = new JSONObject(inputString);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // The opt getters fill defaults for absent keys: 0 for statusCode and lifetimeMillis,
            // and "" for description and uafRequest. So a reply without "uafRequest" skips the
            // nested parse below and still returns this.
            statusCode = obj.optInt(JK_statusCode);
            description = obj.optString(JK_description);
            uafRequest = obj.optString(JK_uafRequest);
            lifetimeMillis = obj.optLong(JK_lifetimeMillis); //return Long 0 if not exist

            if(!uafRequest.isEmpty()) {
                // Only the first element of the array is parsed. If that element's own parse
                // fails, mReturnedObject becomes null, but this method still returns this. A
                // JSONException from bad array text goes to the outer catch, and null is returned.
                switch(op) {
                    case Reg:
                        JSONArray arra = new JSONArray(uafRequest);
                        JSONObject json = arra.getJSONObject(0);
                        mReturnedObject = new RegistrationRequest().parse(json);
                        break;
                    case Auth:
                        JSONArray arra_auth = new JSONArray(uafRequest);
                        JSONObject json_auth = arra_auth.getJSONObject(0);
                        mReturnedObject = new AuthenticationRequest().parse(json_auth);
                        break;
                    case Dereg:
                        JSONArray arra_dereg = new JSONArray(uafRequest);
                        JSONObject json_dereg = arra_dereg.getJSONObject(0);
                        mReturnedObject = new DeregistrationRequest().parse(json_dereg);
                        break;
                }
            }
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ReturnUAFRequest setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public ReturnUAFRequest setUafRequest(String uafRequest) {
        this.uafRequest = uafRequest;
        return this;
    }
    /**
     * Wraps the object in a one-element array before storing it as text, which is the [ {...} ]
     * shape that parse later reads element 0 from.
     */
    public ReturnUAFRequest setUafRequest(JSONObject requestObj){
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(requestObj);
            this.uafRequest = jsonArray.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
    public ReturnUAFRequest setOp(Operation op){
        this.op = op;
        return this;
    }

    public ReturnUAFRequest setLifetimeMillis(long lifetimeMillis){

        this.lifetimeMillis = lifetimeMillis;
        return this;
    }

    /**
     * statusCode is always written, even when it is 0. op is written by its enum name, so
     * Operation.Reg becomes "Reg".
     */
    public JSONObject getJSONObject(){
        try {
            JSONObject obj = new JSONObject();
            obj.put(JK_statusCode, statusCode);
            if(uafRequest != null)
                obj.put(JK_uafRequest, uafRequest);
            if(op != null)
            obj.put(JK_op, op.name());
            if(lifetimeMillis != null)
                obj.put(JK_lifetimeMillis, lifetimeMillis);

            return obj;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public String toJSONString(){
        try {
            // Any failure, including a null result from getJSONObject, is caught and produces
            // null.
            return getJSONObject().toString();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;

    }
    public String toString(){
        return this.toJSONString();
    }
}
