/*
 * Holds the AppRegistration array returned for a GetRegistrations request and converts it to and
 * from a JSON object with the single key appRegs.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRegistrationsOut {
    private final String JK_appRegs = "appRegs";
    private AppRegistration[] appRegs;

    public GetRegistrationsOut(){

    }

    public GetRegistrationsOut(AppRegistration[] appRegs){
        this.appRegs = appRegs;
    }

    public GetRegistrationsOut parse(JSONObject jsonObject){
        // The field is reset to an empty array first. After a failed parse the instance therefore
        // holds either this empty array or a partly filled one with null slots, while the method
        // itself returns null.
        appRegs = new AppRegistration[0];
        try {
            JSONArray jsonArrayReg = jsonObject.getJSONArray(JK_appRegs);
            appRegs =new AppRegistration[jsonArrayReg.length()];
            for(int i = 0;i<jsonArrayReg.length();i++){
                JSONObject jsonObjectReg = jsonArrayReg.getJSONObject(i);
                AppRegistration oReg = new AppRegistration().parse(jsonObjectReg);
                appRegs[i]=oReg;
            }


            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public AppRegistration[] getAppRegs() {
        return appRegs;
    }

    public JSONObject getJSONObject(){
        try {
            JSONArray jsonArrayReg = new JSONArray();
            for(AppRegistration reg : appRegs){
                jsonArrayReg.put(reg.getJSONObject());
            }

            JSONObject jsonObjectAppRegs = new JSONObject();
            jsonObjectAppRegs.put(JK_appRegs, jsonArrayReg);

            return jsonObjectAppRegs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
