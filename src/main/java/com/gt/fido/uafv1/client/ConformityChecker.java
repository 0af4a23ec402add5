/*
 * Validates incoming UAF protocol messages before the client acts on them and reports the outcome
 * as an int: PASS, FAIL or a negative code naming the problem. The registration and authentication
 * checks first reject a message with two dictionaries of the same protocol version. They then
 * require the first dictionary to parse with version 1.0 and a challenge made only of base64url
 * characters. The deregistration check requires an appID and valid key IDs. With
 * DEBUG.ENABLE_CONFORMITY_CHECK off, every public check returns PASS without looking at its input,
 * and any exception caught during a check becomes FAIL.
 */
package com.gt.fido.uafv1.client;

import android.util.Base64;

import com.gt.fido.uafv1.core.AuthenticationRequest;
import com.gt.fido.uafv1.core.DeregisterAuthenticator;
import com.gt.fido.uafv1.core.DeregistrationRequest;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.OperationHeader;
import com.gt.fido.uafv1.core.RegistrationRequest;
import com.gt.fido.uafv1.core.UAFMessage;
import com.gt.fido.uafv1.core.Version;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConformityChecker {
    // Error code returned by each function.
    public static final int FAIL = -1;
    public static final int PASS = 1;

    /**
     * Returned for a null message, or for a message whose dictionary array is empty.
     */
    public static final int EMPTY_OR_NULL = -101;

    public static final int REGREQ_MORE_THAN_ONE_DIC = -3110;
    public static final int REGREQ_BAD_DIC_FORMAT = -3120;
    public static final int REGREQ_BAD_UAF_VERSION = -3131;
    public static final int AUTHREQ_MORE_THAN_ONE_DIC = -3210;
    public static final int AUTHREQ_BAD_DIC_FORMAT = -3220;
    public static final int AUTHREQ_BAD_UAF_VERSION = -3231;

    /**
     * Checks RegReq conformity
     * - check there is more than one dictionary with same versions
     * - the first dictionary must be a valid RegistrationRequest
     */
    public int check_RegReq(UAFMessage uafMessage) {
        // The switch is tested before the null check, so with checks disabled even a null message
        // passes.
        if (!DEBUG.ENABLE_CONFORMITY_CHECK) return PASS;
        if (uafMessage == null) return EMPTY_OR_NULL;

        try {
            // Check more than one dictionary with same version
            int ret = checkMoreThanOneDicWithSameVer_RegReq(uafMessage);
            // The first non-PASS code is returned as is, so a duplicate-version error hides any
            // problem in the first dictionary.
            if (ret != PASS) return ret;

            // 1st dictionary must be RegistrationRequest
            JSONObject uafObj = uafMessage.getUAFObject(0);
            // Only index 0 is validated in depth; later dictionaries are parsed only to read their
            // header versions.
            ret = checkRegRequestDic(uafObj);
            if (ret != PASS) return ret;

        } catch (Exception e) {
            e.printStackTrace();
            return FAIL;
        }
        return PASS;
    }

    /**
     * Parses every dictionary as a RegistrationRequest only to collect its header version, then
     * compares each pair. For example, versions 1.0, 1.1, 1.0 match at pair (0,2) and give
     * REGREQ_MORE_THAN_ONE_DIC. A dictionary that fails to parse, or that yields a null request or
     * header, gives FAIL.
     */
    private int checkMoreThanOneDicWithSameVer_RegReq(UAFMessage uafMessage) {
        JSONArray uafObjArray = uafMessage.getUAFObjArray();
        if (uafObjArray.length() == 0) return EMPTY_OR_NULL;  // length == 0 => error
        if (uafObjArray.length() == 1) return PASS;   // length == 1 => no need to check

        // length > 1 => check version duplication
        Version[] versions = new Version[uafObjArray.length()];
        for (int i = 0; i < uafObjArray.length(); ++ i) {
            try {
                JSONObject uafObj = uafObjArray.getJSONObject(i);
                RegistrationRequest request = new RegistrationRequest().parse(uafObj);
                OperationHeader header = request.getHeader();
                Version version = header.getUpv();
                versions[i] = version;
            } catch (Exception e) {
                e.printStackTrace();
                return FAIL;
            }
        }
        // Each unordered pair is tested once: i stops one short of the end and j starts just after
        // i.
        for (int i = 0; i < versions.length - 1; ++ i) {
            Version version = versions[i];
            for (int j = i + 1; j < versions.length; ++ j) {
                Version laterVersion = versions[j];
                if (version.equals(laterVersion)) return REGREQ_MORE_THAN_ONE_DIC;
            }
        }

        return PASS;
    }

    private int checkRegRequestDic(JSONObject uafObj) {
        try {
            // A null result from parse gives REGREQ_BAD_DIC_FORMAT, while an exception thrown by
            // parse is caught below and gives FAIL.
            RegistrationRequest request = new RegistrationRequest().parse(uafObj);
            if (request == null) { return REGREQ_BAD_DIC_FORMAT; }

            OperationHeader header = request.getHeader();

            // Check the version
            Version version = header.getUpv();
            // Only exactly 1.0, as Version.equals decides, is accepted; a 1.1 header gives
            // REGREQ_BAD_UAF_VERSION.
            Version ver10 = new Version(1, 0); // change if needed
            if (!ver10.equals(version)) {
                return REGREQ_BAD_UAF_VERSION;
            }

            // Check challenge is base64 url nopad string
            String challengeString = request.getChallenge().toString();
            // The pattern rejects '=' padding and the standard-alphabet '+' and '/'. The
            // FidoException thrown here is caught by this method's own catch and turned into FAIL.
            if (!challengeString.matches("[A-Za-z0-9-_]*"))
                throw new FidoException("invalid base64 of ServerChallenge");
            // Android's decoder throws IllegalArgumentException on malformed input, which also
            // ends in FAIL; only decodability is tested and the bytes are not kept.
            byte[] challenge = Base64.decode(challengeString, Base64.URL_SAFE | Base64.NO_PADDING);
            if (challenge == null)
                throw new FidoException("invalid base64 of ServerChallenge");


        } catch(Exception e){
            e.printStackTrace();
            return FAIL;
        }

        return PASS;
    }

    /**
     * Checks AuthReq conformity
     * - check there is more than one dictionary with same versions
     * - the first dictionary must be a valid AuthenticationRequest
     */
    public int check_AuthReq(UAFMessage uafMessage) {
        // Same order as check_RegReq: the switch first, then null, then duplicate versions, then
        // the first dictionary.
        if (!DEBUG.ENABLE_CONFORMITY_CHECK) return PASS;
        if (uafMessage == null) return EMPTY_OR_NULL;

        try {
            // Check more than one dictionary with same version
            int ret = checkMoreThanOneDicWithSameVer_AuthReq(uafMessage);
            if (ret != PASS) return ret;

            // 1st dictionary must be AuthenticationRequest
            JSONObject uafObj = uafMessage.getUAFObject(0);
            ret = checkAuthRequestDic(uafObj);
            if (ret != PASS) return ret;

        } catch (Exception e) {
            e.printStackTrace();
            return FAIL;
        }
        return PASS;
    }

    /**
     * Mirrors the registration version check, using the AuthenticationRequest parser and
     * AUTHREQ_MORE_THAN_ONE_DIC.
     */
    private int checkMoreThanOneDicWithSameVer_AuthReq(UAFMessage uafMessage) {
        JSONArray uafObjArray = uafMessage.getUAFObjArray();
        if (uafObjArray.length() == 0) return EMPTY_OR_NULL;  // length == 0 => error
        if (uafObjArray.length() == 1) return PASS;   // length == 1 => no need to check

        // length > 1 => check version duplication
        Version[] versions = new Version[uafObjArray.length()];
        for (int i = 0; i < uafObjArray.length(); ++ i) {
            try {
                JSONObject uafObj = uafObjArray.getJSONObject(i);
                AuthenticationRequest request = new AuthenticationRequest().parse(uafObj);
                OperationHeader header = request.getHeader();
                Version version = header.getUpv();
                versions[i] = version;
            } catch (Exception e) {
                e.printStackTrace();
                return FAIL;
            }
        }
        for (int i = 0; i < versions.length - 1; ++ i) {
            Version version = versions[i];
            for (int j = i + 1; j < versions.length; ++ j) {
                Version laterVersion = versions[j];
                if (version.equals(laterVersion)) return AUTHREQ_MORE_THAN_ONE_DIC;
            }
        }

        return PASS;
    }

    /**
     * Same steps as checkRegRequestDic with the AUTHREQ codes: parse, require version 1.0, require
     * a decodable base64url challenge.
     */
    private int checkAuthRequestDic(JSONObject uafObj) {
        try {
            AuthenticationRequest request = new AuthenticationRequest().parse(uafObj);
            if (request == null) { return AUTHREQ_BAD_DIC_FORMAT; }

            OperationHeader header = request.getHeader();

            // Check the version
            Version version = header.getUpv();
            Version ver10 = new Version(1, 0); // change if needed
            if (!ver10.equals(version)) {
                return AUTHREQ_BAD_UAF_VERSION;
            }

            // Check challenge is base64 url nopad string
            String challengeString = request.getChallenge().toString();
            if (!challengeString.matches("[A-Za-z0-9-_]*"))
                throw new FidoException("invalid base64 of ServerChallenge");
            byte[] challenge = Base64.decode(challengeString, Base64.URL_SAFE | Base64.NO_PADDING);
            if (challenge == null)
                throw new FidoException("invalid base64 of ServerChallenge");


        } catch(Exception e){
            e.printStackTrace();
            return FAIL;
        }

        return PASS;
    }

    /**
     * Check DeregReq conformity
     * - AppID is not null
     * - KeyID in Authenticator is a valid string
     */
    public int check_DeregReq(DeregistrationRequest dereg) {
        // There is no separate null check; a null request, header or authenticator array throws
        // inside the try and gives FAIL rather than EMPTY_OR_NULL.
        if (!DEBUG.ENABLE_CONFORMITY_CHECK) return PASS;

        try {
            OperationHeader header = dereg.getHeader();

            // Check appID is not null
            if (header.getAppID() == null) throw new FidoException("appID could not be null!");

            // Check each KeyID is a valid string
            DeregisterAuthenticator[] authenticators = dereg.getAuthenticators();
            // An empty authenticator array passes, and the first KeyID whose isValid is false ends
            // the check with FAIL.
            for (DeregisterAuthenticator da : authenticators) {
                if (!da.getKeyID().isValid()) throw new FidoException("Invalid KeyID!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return FAIL;
        }
        return PASS;
    }
}
