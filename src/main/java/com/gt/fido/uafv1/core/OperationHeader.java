/*
 * Reads and writes the header carried by each UAF message: protocol version, operation, appID,
 * server data and extensions. parse fills this instance from JSON, checks the nested version, the
 * operation name and the size limits, and returns null on any failure. getJSONObject writes the
 * header back and always includes the appID key.
 */
package com.gt.fido.uafv1.core;

import com.gt.fido.uafv1.client.DEBUG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationHeader {
    private final String JK_upv = "upv";
    private final String JK_op = "op";
    private final String JK_appID = "appID";
    private final String JK_serverData = "serverData";
    private final String JK_exts = "exts";

    private Version upv;
    private Operation op;
    private String appID;
    private String serverData;
    private Extension[] exts;

    public OperationHeader(){
    }

    public OperationHeader(Version upv, Operation op,String appID, String serverData){
        this.upv=upv;
        this.op=op;
        this.appID=appID;
        this.serverData=serverData;
    }

    public OperationHeader parse(JSONObject jo){
        try{
            JSONObject jUpv = jo.getJSONObject(JK_upv);
            upv=new Version().parse(jUpv);
            // A null from Version.parse is turned into an exception so that the catch below
            // returns null.
            if(upv==null) throw new FidoException("null upv");

            op=Operation.valueOf(jo.getString(JK_op));

            // optString gives "" when appID is missing; only the literal text "null" is mapped to
            // Java null on the next line.
            appID=jo.optString(JK_appID);
            if(appID.equals("null")) appID=null;

            if (DEBUG.ENABLE_CONFORMITY_CHECK
                    && appID!=null
                    && !appID.isEmpty()){
                // len check
                if (appID.getBytes().length>512) throw new FidoException("AppID too long: "+appID.getBytes().length);
                // https check
                if (appID.toLowerCase().startsWith("http://")) throw new FidoException("AppID not HTTPS");
            }

            // An absent serverData becomes "", and the 1536-byte limit applies whether or not
            // conformity checking is enabled.
            serverData = jo.optString(JK_serverData);
            if (serverData!=null
                    && !serverData.isEmpty()
                    && serverData.getBytes().length>1536) throw new FidoException("serverData too long: "+serverData.getBytes().length);

            JSONArray ja=jo.optJSONArray(JK_exts);
            // An empty exts array leaves exts null, as a missing one does.
            if(ja!=null && ja.length()>0){
                exts=new Extension[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    exts[i]=new Extension().parse(ja.getJSONObject(i));
                }
            }

            return this;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * upv and op must be set before this is called; only JSONException is caught, so a null in
     * either surfaces as an exception rather than a null result.
     */
    public JSONObject getJSONObject(){
        JSONObject header = null;
        try {
            header = new JSONObject();
            header.put(JK_upv,upv.getJSONObject());
            header.put(JK_op,op.toString());
            if (appID!=null) {
                header.put(JK_appID, appID);
            }else {
                // Writing JSON null keeps the appID key present even when there is no appID.
                header.put(JK_appID, JSONObject.NULL);
            }
            if (serverData!=null) header.put(JK_serverData,serverData);
            // An empty extension array is left out; parse never stores one.
            if ((exts!=null) && (exts.length>0)){
                JSONArray ja = new JSONArray();
                for (Extension e:exts) ja.put(e.getJSONObject());
                header.put(JK_exts,ja);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return header;
    }

    public Version getUpv() {
        return upv;
    }

    public Operation getOp() {
        return op;
    }

    public String getAppID() {
        return appID;
    }

    public String getServerData() {
        return serverData;
    }

    public Extension[] getExts() {
        return exts;
    }


    public void setUpv(Version upv) {
        this.upv = upv;
    }

    public void setOp(Operation op) {
        this.op = op;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setServerData(String serverData) {
        this.serverData = serverData;
    }

    public void setExts(Extension[] exts) {
        this.exts = exts;
    }
}
