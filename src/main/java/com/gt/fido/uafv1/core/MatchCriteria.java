/*
 * Converts one authenticator match-criteria JSON object to typed fields and back. parse reads each
 * array and optional scalar into a field, leaving absent or empty entries null. It then runs
 * selfConformityCheck, which enforces which fields may appear together when
 * DEBUG.ENABLE_CONFORMITY_CHECK is on. getJSONObject writes every non-null field back under the
 * same keys. Policy builds its accepted and disallowed lists from these objects and rejects the
 * whole policy if any parse returns null. Fields start null and parse never clears them, so parse
 * into a fresh instance each time.
 */
package com.gt.fido.uafv1.core;

import com.gt.fido.uafv1.client.DEBUG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchCriteria {
    private final String JK_aaid = "aaid";
    private final String JK_vendorID = "vendorID";
    private final String JK_keyIDs = "keyIDs";
    private final String JK_userVerification = "userVerification";
    private final String JK_keyProtection="keyProtection";
    private final String JK_matcherProtection="matcherProtection";
    private final String JK_attachmentHint="attachmentHint";
    private final String JK_tcDisplay="tcDisplay";
    private final String JK_authenticationAlgorithms="authenticationAlgorithms";
    private final String JK_assertionSchemes="assertionSchemes";
    private final String JK_attestationTypes="attestationTypes";
    private final String JK_authenticatorVersion="authenticatorVersion";
    private final String JK_exts="exts";
    private final String TAG=MatchCriteria.class.getSimpleName();

    public MatchCriteria(){
    }

    /**
     * Builds criteria naming exactly one aaid and, when keyID is non-null, exactly one key ID; no
     * conformity check runs on this path.
     */
    public MatchCriteria(String aaid, String keyID){
        this.aaid = new AAID[1];
        this.aaid[0] = new AAID(aaid);
        if (keyID!=null) {
            this.keyIDs = new KeyID[1];
            this.keyIDs[0] = new KeyID(keyID);
        }
    }

    /**
     * Returns this on success, or null when the JSON is malformed, a cast fails or the conformity
     * check throws; other exception types are not caught here and propagate to the caller.
     */
    public MatchCriteria parse(JSONObject jo){
        // Scalars are read between the array blocks. userVerification, attachmentHint and
        // authenticatorVersion are cast straight from opt, so absence gives null, but a value not
        // held as an Integer, such as a quoted "2", throws ClassCastException. keyProtection,
        // matcherProtection and tcDisplay are set only when present and are narrowed to short, so
        // 65537 becomes 1, and optInt turns a non-numeric value into 0.
        try {
            // aaid
            JSONArray ja=jo.optJSONArray(JK_aaid);
            // An empty array is treated like a missing one and leaves aaid null, which matters
            // below: {"aaid": []} makes authenticationAlgorithms and assertionSchemes mandatory in
            // the conformity check.
            if (ja!=null && ja.length()>0) {
                aaid = new AAID[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    aaid[i] = new AAID(ja.getString(i));
                }
            }

            // vendorID
            ja=jo.optJSONArray(JK_vendorID);
            if (ja!=null && ja.length()>0) {
                vendorID = new String[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    vendorID[i] = ja.getString(i);
                }
            }

            // keyIDs
            ja=jo.optJSONArray(JK_keyIDs);
            if (ja!=null && ja.length()>0) {
                keyIDs = new KeyID[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    keyIDs[i] = new KeyID(ja.getString(i));
                }
            }

            //userVerification
            userVerification=(Integer)jo.opt(JK_userVerification);

            // keyProtection
            if(jo.has(JK_keyProtection)) keyProtection=(short) jo.optInt(JK_keyProtection);

            // matcherProtection
            if(jo.has(JK_matcherProtection)) matcherProtection=(short) jo.optInt(JK_matcherProtection);

            // attachmentHint
            attachmentHint=(Integer)jo.opt(JK_attachmentHint);

            // tcDisplay
            if(jo.has(JK_tcDisplay)) tcDisplay=(short) jo.optInt(JK_tcDisplay);

            // authenticationAlgorithms
            ja=jo.optJSONArray(JK_authenticationAlgorithms);
            if (ja!=null && ja.length()>0) {
                authenticationAlgorithms = new int[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    authenticationAlgorithms[i] = ja.getInt(i);
                }
            }

            // assertionSchemes
            ja=jo.optJSONArray(JK_assertionSchemes);
            if (ja!=null && ja.length()>0) {
                assertionSchemes = new String[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    assertionSchemes[i] = ja.getString(i);
                }
            }

            // attestationTypes
            ja=jo.optJSONArray(JK_attestationTypes);
            if (ja!=null && ja.length()>0) {
                attestationTypes = new short[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    // Each int is narrowed to short, so values above 32767 wrap; 32768 would be
                    // stored as -32768.
                    attestationTypes[i] = (short) ja.getInt(i);
                }
            }

            // authenticatorVersion
            authenticatorVersion=(Integer) jo.opt(JK_authenticatorVersion);

            // Extensions
            ja=jo.optJSONArray(JK_exts);
            if (ja!=null && ja.length()>0){
                exts=new Extension[ja.length()];
                for (int i = 0; i <ja.length() ; i++) {
                    // A non-object element in exts throws JSONException and fails the whole parse.
                    exts[i]= new Extension().parse(ja.getJSONObject(i));
                }
            }

            // With conformity checking off, the check returns true at once, so any structurally
            // valid object is accepted.
            if (selfConformityCheck()){
                return this;
            } else {
                return  null;
            }
        }catch (JSONException | FidoException | ClassCastException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true or throws a FidoException naming the first rule broken; parse turns the throw
     * into a null result.
     */
    private boolean selfConformityCheck() throws FidoException {
        if (!DEBUG.ENABLE_CONFORMITY_CHECK) return true;

        // With aaid set, only keyIDs, attachmentHint, authenticatorVersion and exts may accompany
        // it; for example, an object holding both aaid and tcDisplay is rejected.
        if(aaid!=null){
            if (vendorID!=null) throw new FidoException("Conformity error: aaid combined with venderID!");
            if (userVerification!=null ) throw new FidoException("Conformity error: aaid combined with userVerification!");
            if (keyProtection!=null) throw new FidoException("Conformity error: aaid combined with keyProtection!");
            if (matcherProtection!=null) throw new FidoException("Conformity error: aaid combined with matcherProtection!");
            if (tcDisplay!=null) throw new FidoException("Conformity error: aaid combined with tcDisplay!");
            if (authenticationAlgorithms!=null) throw new FidoException("Conformity error: aaid combined with authenticationAlgorithms!");
            if (assertionSchemes!=null) throw new FidoException("Conformity error: aaid combined with assertionSchemes!");
            if (attestationTypes!=null) throw new FidoException("Conformity error: aaid combined with attestationTypes!");
        }

        // Without aaid the criteria must name both authenticationAlgorithms and assertionSchemes;
        // vendorID, keyIDs and the scalars stay optional.
        if (aaid==null){
            if (authenticationAlgorithms==null) throw new FidoException("authenticationAlgorithms should not be null when aaid is null");
            if (assertionSchemes==null) throw new FidoException("assertionSchemes should not be null when aaid is null");
        }

        return true;
    }

    /**
     * Mirrors parse: each non-null field is written under its key, arrays become JSON arrays of
     * their string or numeric values, and extensions use their own getJSONObject. Empty arrays
     * that parse dropped, and short values it truncated, therefore come back changed.
     */
    public JSONObject getJSONObject(){
        try {
            JSONObject jo = new JSONObject();
            // No conformity check runs here, so criteria built by the constructor or assembled
            // elsewhere are written as they are.
            if (aaid!=null) {
                JSONArray ja = new JSONArray();
                for (AAID a:aaid) ja.put(a.toString());
                jo.put(JK_aaid,ja);
            }
            if (vendorID!=null){
                JSONArray ja = new JSONArray();
                for (String v:vendorID) ja.put(v);
                jo.put(JK_vendorID,ja);
            }
            if (keyIDs!=null){
                JSONArray ja = new JSONArray();
                for (KeyID k:keyIDs) ja.put(k.toString());
                jo.put(JK_keyIDs,ja);
            }
            if (userVerification!=null) jo.put(JK_userVerification,userVerification);
            if (keyProtection!=null) jo.put(JK_keyProtection,keyProtection);
            if (matcherProtection!=null) jo.put(JK_matcherProtection,matcherProtection);
            if (attachmentHint!=null) jo.put(JK_attachmentHint,attachmentHint);
            if (tcDisplay!=null) jo.put(JK_tcDisplay,tcDisplay);

            if (authenticationAlgorithms!=null){
                JSONArray ja = new JSONArray();
                for (int a:authenticationAlgorithms) ja.put(a);
                jo.put(JK_authenticationAlgorithms,ja);
            }
            if (assertionSchemes!=null){
                JSONArray ja = new JSONArray();
                for (String s:assertionSchemes) ja.put(s);
                jo.put(JK_assertionSchemes,ja);
            }

            if (attestationTypes!=null){
                JSONArray ja = new JSONArray();
                for (short st:attestationTypes) ja.put(st);
                jo.put(JK_attestationTypes,ja);
            }

            if (authenticatorVersion!=null) jo.put(JK_authenticatorVersion,authenticatorVersion);

            if (exts!=null){
                JSONArray ja = new JSONArray();
                for (Extension ext:exts) ja.put(ext.getJSONObject());
                jo.put(JK_exts,ja);
            }

            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Yields null when getJSONObject fails.
     */
    public String toString(){
        try {
            return this.getJSONObject().toString();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    // aaid: allow multiple
    private AAID[] aaid;

    /**
     * Returns the internal array itself, so changes by the caller alter this object; the same
     * holds for the other array getters.
     */
    public AAID[] getAaid() {
        return aaid;
    }

    // vendorID
    private String[] vendorID;

    public String[] getVendorID() {
        return vendorID;
    }

    // keyIDs: allow multiple
    private KeyID[] keyIDs;

    public KeyID[] getKeyIDs() {
        return keyIDs;
    }

    // userVerification
    private Integer userVerification;

    /**
     * Null means the key was absent; the same holds for the other boxed getters below.
     */
    public Integer getUserVerification() {
        return userVerification;
    }

    // keyProtection
    private Short keyProtection;

    public Short getKeyProtection() {
        return keyProtection;
    }

    // matcherProtection
    private Short matcherProtection;

    public Short getMatcherProtection() {
        return matcherProtection;
    }

    // attachmentHint
    private Integer attachmentHint;

    public Integer getAttachmentHint() {
        return attachmentHint;
    }

    // tcDisplay
    private Short tcDisplay;

    public Short getTcDisplay() {
        return tcDisplay;
    }

    // authenticationAlgorithms
    private int[] authenticationAlgorithms;

    public int[] getAuthenticationAlgorithms() {
        return authenticationAlgorithms;
    }

    // assertionSchemes
    private String[] assertionSchemes;

    public String[] getAssertionSchemes() {
        return assertionSchemes;
    }

    // attestationTypes: allow multiple
    private short[] attestationTypes;

    public short[] getAttestationTypes() {
        return attestationTypes;
    }

    // authenticatorVersion
    private Integer authenticatorVersion;

    public Integer getAuthenticatorVersion() {
        return authenticatorVersion;
    }

    // exts
    private Extension[] exts;

    public Extension[] getExts() {
        return exts;
    }
}
