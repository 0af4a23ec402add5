/*
 * Builds and reads the JSON body that asks for a UAF request. getJSONObject writes op,
 * previousRequest and context when each is non-null; parse reads op and moves userName and an
 * optional transaction out of context into their own fields, filling the receiver and returning
 * it. parse does not set context or previousRequest.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONObject;

public class GetUAFRequest {
    private final String JK_op = "op";
    private final String JK_previousRequest = "previousRequest";
    private final String JK_context = "context";
    private final String JK_userName = "userName";
    private final String JK_transaction = "transaction";

    private Operation op;
    private JSONObject previousRequest;
    private JSONObject context;
    public  GetUAFRequest(){

    }

    public GetUAFRequest(Operation op, JSONObject context){
        this.op=op;
        this.context=context;
    }

    public JSONObject getJSONObject(){
        try {
            JSONObject jo = new JSONObject();
            // op is written by enum name, which is the form parse reads back through
            // Operation.valueOf.
            if (op!=null) jo.put(JK_op,op.toString());
            if (previousRequest!=null) jo.put(JK_previousRequest,previousRequest);
            if (context!=null) jo.put(JK_context,context);
            return jo;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            return this.getJSONObject().toString();
        } catch (NullPointerException npe){
            npe.printStackTrace();
            return null;
        }
    }

    public GetUAFRequest parse(String str){
        try {
            return parse(new JSONObject(str));
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public GetUAFRequest parse(JSONObject jo){
        try {
            // A missing op, or one not spelled exactly Reg, Auth or Dereg, throws, so parse
            // returns null.
            op=Operation.valueOf(jo.getString(JK_op));
            if(jo.has(JK_context)){
                JSONObject context = jo.getJSONObject(JK_context);
                // userName is required once context exists; if it is absent the parse fails after
                // op has already been overwritten.
                userName=context.getString(JK_userName);
                if(context.has(JK_transaction))
                    transaction = context.getString(JK_transaction);
                else
                    transaction=null;
            }
            else {
                // Both are cleared so values from an earlier parse of this instance don't linger.
                userName=null;
                transaction=null;
            }
            return this;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public Operation getOp() {
        return op;
    }

    public String getUserName(){
        return userName;
    }

    public String getTransaction(){
        return transaction;
    }

    private String userName;
    private String transaction;
}
