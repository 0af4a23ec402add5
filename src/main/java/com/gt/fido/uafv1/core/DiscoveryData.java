/*
 * Represents what a FIDO client reports about itself: the UAF versions it supports, its vendor,
 * its version and its available authenticators. getJSONObject and parse mirror each other, handing
 * every Version and AuthenticatorInfo element to that element's own getJSONObject or parse. Unlike
 * the optional members elsewhere in this package, every member here is read as required by parse
 * and dereferenced by getJSONObject.
 */
package com.gt.fido.uafv1.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryData {

    /**
     * The versions of the UAF protocol supported by the FIDO Client.
     */
    private final String JK_supportedUAFVersions = "supportedUAFVersions";
    private Version[] supportedUAFVersions;
    /**
     * Company which developed the FIDO Client.
     */
    private final String JK_clientVendor = "clientVendor";
    private String clientVendor;
    /**
     * Software version - of the FIDO Client implementation.
     */
    private final String JK_clientVersion = "clientVersion";
    private Version clientVersion;
    /**
     * A unordered array of structures describing the client's available Authenticators.
     */
    private final String JK_availableAuthenticators = "availableAuthenticators";
    private AuthenticatorInfo[] availableAuthenticators;



    public DiscoveryData(){

    }

    public DiscoveryData(Version[] supportedUAFVersions, String clientVendor, Version clientVersion, AuthenticatorInfo[] availableAuthenticators){
        this.supportedUAFVersions = supportedUAFVersions;
        this.clientVendor = clientVendor;
        this.clientVersion = clientVersion;
        this.availableAuthenticators = availableAuthenticators;

    }

    /**
     * Both arrays and clientVersion must be non-null. Otherwise this throws a
     * NullPointerException, which only toString catches.
     */
    public JSONObject getJSONObject(){
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray supportedUAFVersions = new JSONArray();
            // Elements are written in array order, so an array of two versions becomes a JSON
            // array of two objects in the same order.
            for (Version version : this.supportedUAFVersions) {
                supportedUAFVersions.put(version.getJSONObject());
            }
            jsonObject.put(JK_supportedUAFVersions, supportedUAFVersions);


            jsonObject.put(JK_clientVendor, clientVendor);
            jsonObject.put(JK_clientVersion, clientVersion.getJSONObject());

            JSONArray authenticatorInfo = new JSONArray();
            for (AuthenticatorInfo info : availableAuthenticators) {
                authenticatorInfo.put(info.getJSONObject());
            }
            jsonObject.put(JK_availableAuthenticators, authenticatorInfo);

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString(){
        try {
            return this.getJSONObject().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public DiscoveryData parse(JSONObject jsonObject){
        try {
            // Every key is required. A missing key throws a JSONException, which is printed, and
            // null is returned; fields already assigned on this instance stay changed.
            JSONArray supportedVersions = jsonObject.getJSONArray(JK_supportedUAFVersions);
            // Array sizes come straight from the JSON, so an empty supportedUAFVersions array
            // yields a zero-length Version array rather than null.
            supportedUAFVersions = new Version[supportedVersions.length()];

            for(int i = 0; i < supportedVersions.length(); i++){
                supportedUAFVersions[i] = new Version().parse(supportedVersions.getJSONObject(i));
            }

            clientVendor = jsonObject.getString(JK_clientVendor);
            clientVersion = new Version().parse(jsonObject.getJSONObject(JK_clientVersion));



            JSONArray authenticatorInfo = jsonObject.getJSONArray(JK_availableAuthenticators);
            availableAuthenticators = new AuthenticatorInfo[authenticatorInfo.length()];

            for(int i = 0; i < authenticatorInfo.length(); i++){
                // Whatever AuthenticatorInfo.parse returns is stored as is, so this array's length
                // always equals the length of the JSON array.
                availableAuthenticators[i] = new AuthenticatorInfo().parse(authenticatorInfo.getJSONObject(i));
            }


            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A string that is not valid JSON returns null, as does any failure inside parse(JSONObject).
     */
    public DiscoveryData parse(String strJSON){
        try {
            return parse(new JSONObject(strJSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Version[] getSupportedUAFVersions() {
        return supportedUAFVersions;
    }

    public String getClientVendor() {
        return clientVendor;
    }

    public Version getClientVersion() {
        return clientVersion;
    }

    public AuthenticatorInfo[] getAvailableAuthenticators() {
        return availableAuthenticators;
    }
}
