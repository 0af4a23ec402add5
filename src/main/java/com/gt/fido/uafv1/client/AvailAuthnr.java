/*
 * Describes one authenticator reached through an ASM component: the component name, the
 * authenticator index and the AAID, plus registrations, key IDs and authenticator info attached
 * later through setters. Only the first three are written by getJSONObject and read back by parse,
 * so a JSON round trip drops appRegs, keyIds and authnrInfo. Identity, as equals tests it, is the
 * flattened component name together with the AAID.
 */
package com.gt.fido.uafv1.client;

import android.content.ComponentName;

import com.gt.fido.uafv1.core.AppRegistration;
import com.gt.fido.uafv1.core.AuthenticatorInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Available Authenticator
 */
public class AvailAuthnr {
    // AuthenticatorInfo fields
    private ComponentName asmComponent;
    private int authenticatorIndex;
    private String aaid;

    private AppRegistration[] appRegs;
    private String[] keyIds;
    /**
     * The discovered authenticator's properties, for policy matching; not serialized either.
     */
    private AuthenticatorInfo authnrInfo;

    public AvailAuthnr() { }

    /**
     * Copies field references through the getters, which return the fields directly, so the two
     * objects share the same arrays and AuthenticatorInfo.
     */
    public AvailAuthnr(AvailAuthnr availAuthnr) {
        this.asmComponent = availAuthnr.getAsmComponent();
        this.authenticatorIndex = availAuthnr.getAuthenticatorIndex();
        this.aaid = availAuthnr.getAaid();
        this.appRegs = availAuthnr.getAppRegs();
        this.keyIds = availAuthnr.getKeyIds();
        this.authnrInfo = availAuthnr.getAuthnrInfo();
    }

    private final String JK_asmComponent = "asmComponent";
    private final String JK_authenticatorIndex = "authenticatorIndex";
    private final String JK_aaid = "aaid";

    /**
     * Returns null instead of throwing when asmComponent or aaid is missing; the
     * NullPointerException thrown on purpose is caught together with JSONException. The index is
     * always written and is 0 if it was never set.
     */
    public JSONObject getJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            if (asmComponent == null) { throw new NullPointerException("asmComponent is null"); }
            json.put(JK_asmComponent, asmComponent.flattenToString());
            json.put(JK_authenticatorIndex, authenticatorIndex);
            if (aaid == null) { throw new NullPointerException("aaid is null");}
            json.put(JK_aaid, aaid);

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Fills this instance in place and returns it, or returns null when a key is missing or has
     * the wrong type. Fields read before the failing key keep their new values.
     */
    public AvailAuthnr parse(JSONObject json) {
        try {
            asmComponent = ComponentName.unflattenFromString(json.getString(JK_asmComponent));
            authenticatorIndex = json.getInt(JK_authenticatorIndex);
            aaid = json.getString(JK_aaid);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return this;
    }

    /**
     * Any exception, including malformed text or a null string, ends in null.
     */
    public AvailAuthnr parse(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            return parse(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overloads rather than overrides Object.equals, so collection lookups still compare by
     * reference. The index is not compared, and a null component or AAID on either side throws
     * NullPointerException.
     */
    public boolean equals(AvailAuthnr target) {
        return
                asmComponent.flattenToString().equals(target.getAsmComponent().flattenToString())
                        && aaid.equals(target.getAaid());
    }

    public ComponentName getAsmComponent() {
        return asmComponent;
    }

    public void setAsmComponent(ComponentName asmComponent) {
        this.asmComponent = asmComponent;
    }

    public int getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public void setAuthenticatorIndex(int authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public String getAaid() {
        return aaid;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public AppRegistration[] getAppRegs() {
        return appRegs;
    }

    public void setAppRegs(AppRegistration[] appRegs) {
        this.appRegs = appRegs;
    }

    public String[] getKeyIds() {
        return keyIds;
    }

    public void setKeyIds(String[] keyIds) {
        this.keyIds = keyIds;
    }

    /**
     * Wraps one key ID in a one-element array; a null argument gives an array that holds null.
     */
    public void setKeyIds(String keyId) {
        this.keyIds = new String[] { keyId };
    }

    public AuthenticatorInfo getAuthnrInfo() {
        return authnrInfo;
    }

    public void setAuthnrInfo(AuthenticatorInfo authnrInfo) {
        this.authnrInfo = authnrInfo;
    }
}
