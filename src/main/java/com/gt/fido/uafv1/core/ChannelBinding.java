/*
 * Holds the four channel-binding strings and converts them to and from a JSON object under fixed
 * key names. getJSONObject writes only the members that are set, and toString passes that output
 * through FidoUtil.removeUrlBackslash so escaped slashes come out as plain "/". parse fills the
 * fields in place from whichever keys are present and returns this same instance, even when
 * reading fails.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelBinding {


    /**
     * These key names are shared by getJSONObject and parse, so changing one changes both what is
     * written and what input is recognized.
     */
    private final String JK_serverEndPoint = "serverEndPoint";
    private final String JK_tlsServerCertificate = "tlsServerCertificate";
    private final String JK_tlsUnique = "tlsUnique";
    private final String JK_cid_pubkey = "cid_pubkey";

    /**
     * The server end point of the channel binding. May be NULL in case
     * the U2F Facet is not a server, or the binding is not supported.
     */
    private String serverEndPoint;
    /**
     * The server TLS certificate of the channel binding.
     */
    private String tlsServerCertificate;
    /**
     * The server TLS unique of the channel binding.
     */
    private String tlsUnique;
    private String cid_pubkey;


    public ChannelBinding(){

    }

    public ChannelBinding(String serverEndPoint, String tlsServerCertificate, String tlsUnique, String cid_pubkey) {
        this.serverEndPoint = serverEndPoint;
        this.tlsServerCertificate = tlsServerCertificate;
        this.tlsUnique = tlsUnique;
        this.cid_pubkey = cid_pubkey;
    }


    /**
     * Builds the JSON object; null members are left out.
     */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            if (serverEndPoint != null) {
                json.put(JK_serverEndPoint, serverEndPoint);
            }
            if (tlsServerCertificate != null) {
                json.put(JK_tlsServerCertificate, tlsServerCertificate);
            }
            if (tlsUnique != null) {
                json.put(JK_tlsUnique, tlsUnique);
            }
            if (cid_pubkey != null) {
                json.put(JK_cid_pubkey, cid_pubkey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        try {
            // Undoes the "\/" escaping the JSON serializer may apply to strings, so a value such
            // as a/b appears as a/b in the result instead of a\/b.
            return FidoUtil.removeUrlBackslash(this.getJSONObject().toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing key leaves its field unchanged, so calling parse on an already filled object
     * merges new values into it rather than replacing it. If a JSONException occurs, it is printed
     * and the partly updated instance is still returned.
     */
    public ChannelBinding parse(JSONObject jsonObject) {
        try {
            if (jsonObject.has(JK_serverEndPoint)) {
                serverEndPoint = jsonObject.getString(JK_serverEndPoint);
            }

            if (jsonObject.has(JK_tlsServerCertificate)) {
                tlsServerCertificate = jsonObject.getString(JK_tlsServerCertificate);
            }

            if (jsonObject.has(JK_tlsUnique)) {
                tlsUnique = jsonObject.getString(JK_tlsUnique);
            }

            if (jsonObject.has(JK_cid_pubkey)) {
                cid_pubkey = jsonObject.getString(JK_cid_pubkey);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Malformed JSON leaves every field as it was and returns this, whereas the other classes here
     * return null on a parse failure.
     */
    public ChannelBinding parse(String strJSON) {
        try {
            return parse(new JSONObject(strJSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }



}
