/*
 * Implements a single UAF authenticator on top of TokenApi key storage. GetInfo is answered from a
 * metadata JSON asset. Register and Sign each first run the blocking login in TokenLoginActivity,
 * then build TLV assertions signed with EC keys held by the token. Registration creates a key pair
 * whose private-key tag is wrapped into a key handle; signing unwraps the caller's handles with an
 * access token derived from the app ID and signs with the first one that matches. Sign and
 * register counters persist in AsmContext preferences keyed by the AAID, and each do command
 * starts its status_code as an error code, setting SUCC as the last step of its try block.
 */
package com.gt.fido.uafv1.authenticator;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.gt.common.Base64Util;
import com.gt.common.SdkLog;
import com.gt.fido.uafv1.client.DEBUG;
import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.crypto.TokenApiReturn;
import com.gt.fido.uafv1.asm.AsmContext;
import com.gt.fido.uafv1.asm.KHAccessToken;
import com.gt.fido.uafv1.client.AppContext;
import com.gt.fido.uafv1.core.AuthenticatorCommands.CmdDereg;
import com.gt.fido.uafv1.core.AuthenticatorCommands.CmdRegister;
import com.gt.fido.uafv1.core.AuthenticatorCommands.CmdSign;
import com.gt.fido.uafv1.core.AuthenticatorCommands.RespDereg;
import com.gt.fido.uafv1.core.AuthenticatorCommands.RespGetInfo;
import com.gt.fido.uafv1.core.AuthenticatorCommands.RespRegister;
import com.gt.fido.uafv1.core.AuthenticatorCommands.RespSign;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.Registry;
import com.gt.fido.uafv1.core.TLVStructure;
import com.gt.fido.uafv1.core.metadata.MetadataStatement;
import com.gt.rpclientsdk.RPCode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UafAuthenticator {
    private static final String PREF_AUTHENTICATOR_INDEX = "PREF_AUTHENTICATOR_INDEX";
    public static final byte INDEX_VSE = 0x00;
    public static final byte INDEX_SDENCRYPTER = 0x01;


    /**
     * Fixed values: doGetInfo reports the type and key-handle limit, and the assertion info of
     * register and sign carries the algorithm and key encoding; MY_ATTESTATION_TYPE is the only
     * attestation type doRegister accepts.
     */
    private short MY_AUTHENTICATOR_TYPE = 0x0038;
    private byte MY_API_VERSION = 0x01; //UAF Protocol API Version is 1
    private byte MY_MAX_KEYHANDLE = 1;
    private short MY_UAF_ALG_SIGN = Registry.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER;
    private short MY_UAF_ALG_KEY = Registry.UAF_ALG_KEY_ECC_X962_DER;
    private short MY_ATTESTATION_TYPE = Registry.TAG_ATTESTATION_BASIC_FULL;

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext = AppContext.getContext();
    /**
     * Both are captured once when the instance is built; every key lookup, generation and
     * signature below goes through this token.
     */
    private TokenApi token = new TokenApi(mContext).init();


    /**
     * The AAID is also the asset base name: readMyMetadata opens "<AAID>.json",
     * readMyAttestationCert opens "<AAID>.crt", and it is the suffix of both counter preference
     * keys.
     */
    private String MY_AAID = "0019#1005";
    private byte MY_AUTHENTICATOR_INDEX = INDEX_VSE;
    /**
     * Tag under which getAttestationKey looks up, and if needed imports, the attestation private
     * key in the token.
     */
    private String MY_ATTESTATION_KEY_TAG = "ecdsa_pri.ATT_0019_1005"; // ecdsa_pri.ATT_<vid>_<tag>
    private int MY_ATTACHMENT_HINT = Registry.ATTACHMENT_HINT_INTERNAL;
    private boolean IS_SECOND_FACTOR_ONLY = false;
    private String MY_TITLE = "GO-Trust new BioSE";
    private String MY_DESCRIPTION = "GO-Trust new BioSE";


    public String getAAID() {
        return MY_AAID;
    }

    public byte getAuthenticatorIndex() {
        return MY_AUTHENTICATOR_INDEX;
    }

    /**
     * Counts as enrolled only when the availability check returns 0.
     */
    public boolean isUserEnrolled() {
        return BioPromptWrapper.checkBioAvailCompat(mContext) == 0;
    }

    /**
     * readMyMetadata returns null on any failure, and that null is dereferenced here directly.
     */
    public String getIcon() {
        return readMyMetadata().getIcon();
    }

    public int getAttachmentHint() {
        return MY_ATTACHMENT_HINT;
    }

    public boolean isSecondFactorOnly() {
        return IS_SECOND_FACTOR_ONLY;
    }

    public boolean hasSettings() {
        return false;
    }

    public String getTitle() {
        return MY_TITLE;
    }

    public String getDescription() {
        return MY_DESCRIPTION;
    }

    /**
     * Reads the whole asset into memory in 1 KB chunks, decodes it as UTF-8 and parses it; any I/O
     * or parse error is logged and yields null, so callers must check the result.
     */
    private MetadataStatement readMyMetadata() {
        AssetManager assetManager = mContext.getAssets();

        try (InputStream inputStream = assetManager.open(MY_AAID + ".json")) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            String jsonString = new String(byteArrayOutputStream.toByteArray(), "UTF-8");

            return new MetadataStatement().parse(jsonString);
        } catch (Exception ex) {
            SdkLog.t(TAG, ex);
        }
        return null;
    }

    /**
     * Drops the PEM BEGIN and END lines and joins the rest without newlines, so the decoder
     * receives only the Base64 body; any error is logged and yields null.
     */
    private byte[] readMyAttestationCert() {
        AssetManager assetManager = mContext.getAssets();

        try (InputStream inputStream = assetManager.open(MY_AAID + ".crt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("BEGIN CERTIFICATE") || line.contains("END CERTIFICATE"))
                    continue;
                sb.append(line);
            }

            return Base64Util.rootCertDecode(sb.toString());
        } catch (Exception ex) {
            SdkLog.t(TAG, ex);
        }
        return null;
    }

    /**
     * Looks the key up by tag and, if it is absent, imports it and looks again. An import failure
     * is only logged because the second lookup decides: a key still missing throws FidoException,
     * which doRegister reports as AUT_REG_EXCEPTION.
     */
    private ECKeyPair getAttestationKey() throws FidoException {
        ECKeyPair attestationKey = new ECKeyPair(MY_ATTESTATION_KEY_TAG);
        if (token.findECKeyPair_usingKeyTag(attestationKey).ck_rv != 0) {
            Log.w(TAG, "importAttestationKey1005");
            TokenApiReturn apiReturn = token.importAttestationKey_0019_1005();
            if (apiReturn.ck_rv != 0) {
                Log.e(TAG, "Failed to put attestation key!");
            }
        }

        if (token.findECKeyPair_usingKeyTag(attestationKey).ck_rv != 0)
            throw new FidoException("Attestation key not found!");

        return attestationKey;
    }

    /**
     * Fills a single entry, index 0 of authenticator_infos, and stores it only on success; missing
     * metadata or any exception leaves AUT_INFO_EXCEPTION and no entry.
     */
    public RespGetInfo doGetInfo() {
        RespGetInfo respGetInfo = new RespGetInfo();
        respGetInfo.status_code = RPCode.AUT_INFO_EXCEPTION;
        try {
            MetadataStatement metadataStatement = readMyMetadata();
            if (metadataStatement == null)
                throw new FidoException("Metadata missing!");

            RespGetInfo.AUTHENTICATOR_INFO authenticator_info = new RespGetInfo.AUTHENTICATOR_INFO();
            authenticator_info.authenticator_index = MY_AUTHENTICATOR_INDEX;
            authenticator_info.aaid = metadataStatement.getAaid().toString().getBytes();

            authenticator_info.authenticator_metadata.authenticatorType = MY_AUTHENTICATOR_TYPE;
            authenticator_info.authenticator_metadata.maxKeyHandles = MY_MAX_KEYHANDLE;
            // Uses only the first descriptor of the first verification set; an empty array throws
            // and ends in AUT_INFO_EXCEPTION.
            long userVerification = metadataStatement.getUserVerificationDetails()[0].getDescriptors()[0].getUserVerification();
            authenticator_info.authenticator_metadata.userVerification = (int) userVerification;
            authenticator_info.authenticator_metadata.keyProtection = metadataStatement.getKeyProtection();
            authenticator_info.authenticator_metadata.matcherProtection = metadataStatement.getMatcherProtection();
            authenticator_info.authenticator_metadata.transactionConfirmationDisplay = Registry.TRANSACTION_CONFIRMATION_DISPLAY_ANY;
            authenticator_info.authenticator_metadata.authenticationAlg = metadataStatement.getAuthenticationAlgorithm();

            authenticator_info.tc_display_content_type = metadataStatement.getTcDisplayContentType().getBytes();
            authenticator_info.tc_display_png_characteristics = metadataStatement.getTcDisplayPNGCharacteristics();
            authenticator_info.assertion_scheme = metadataStatement.getAssertionScheme().getBytes();
            authenticator_info.attestation_type = metadataStatement.getAttestationTypes();
            authenticator_info.supported_extension_id = null;

            respGetInfo.status_code = RPCode.SUCC;
            respGetInfo.api_version = MY_API_VERSION;
            respGetInfo.authenticator_infos[0] = authenticator_info;
        } catch (Exception ex) {
            SdkLog.t(TAG, ex);
        }
        return respGetInfo;
    }

    public RespRegister doRegister(CmdRegister cmdRegister) {
        RespRegister respRegister = new RespRegister();
        // A failure after the login reports 20106 unless its path sets its own code before it
        // throws, and RPCode.SUCC is set only after the whole assertion has been built.
        respRegister.status_code = RPCode.AUT_REG_EXCEPTION;
        try {
            // Blocks until login ends or times out. Any code other than SUCC, including the
            // timeout's BIO_USER_CANCELED, is thrown while status_code still holds it, so the
            // caller sees the login's own reason.
            respRegister.status_code = TokenLoginActivity.login_vSE_bg(mContext);
            if(respRegister.status_code != RPCode.SUCC)
                throw new FidoException(respRegister.status_code, "BioSE login failed!");
            // Clears the SUCC left by the login, so any failure below that sets no specific code
            // reports the generic registration error.
            respRegister.status_code = RPCode.AUT_REG_EXCEPTION;

            //check attestation type
            if (cmdRegister.attestation_type != MY_ATTESTATION_TYPE) {
                respRegister.status_code = RPCode.AUT_REG_ATTESTATION_TYPE;
                throw new FidoException(respRegister.status_code, "Attestation type not matched: " + cmdRegister.attestation_type);
            }

            //generate new EC Key pair
            ECKeyPair keyPair = new ECKeyPair();
            // Comes after the attestation-type check, so a rejected request creates no key in the
            // token.
            TokenApiReturn apiReturn = token.generate_KeyPair_EC(keyPair);
            if (apiReturn.ck_rv != 0) {
                respRegister.status_code = RPCode.AUT_REG_GEN_KEYPAIR;
                throw new FidoException(apiReturn.ck_rv, "vSE failed to generate ECKeyPair");
            }

            //encoding KeyID
            byte[] uauth_priv = keyPair.getPriKeyTag().getBytes();
            // The handle wraps the token's tag for the private key together with the caller's
            // access token and username; doSign later compares that access token after unwrapping.
            // keyID is the SHA-256 of the wrapped handle, 32 bytes, and doSign derives it the same
            // way.
            RawKeyHandle rawKeyHandle = new RawKeyHandle(cmdRegister.keyhandle_access_token, uauth_priv, cmdRegister.username);
            byte[] keyHandle = rawKeyHandle.wrap(mContext);
            byte[] keyID = TokenApi.getSHA256(keyHandle);
            Log.d(TAG, "generated new keyID: " + Base64Util.urlEncode(keyID));
            Log.d(TAG, "generated new keyID: " + DEBUG.showBytes(keyID));

            MetadataStatement metadataStatement = readMyMetadata();

            //Version, UAF Authenticator Version
            //Authentication Mode : 0x01
            //AuthenticationAlgorithm
            //Public key encoding
            ByteBuffer byteBuffer = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
            // Seven little-endian bytes: authenticator version (2), mode (1), sign algorithm (2)
            // and public key encoding (2); a version of 1 would be written as 01 00.
            byteBuffer.putShort(metadataStatement.getAuthenticatorVersion());
            byteBuffer.put((byte) 0x01);
            byteBuffer.putShort(MY_UAF_ALG_SIGN);
            byteBuffer.putShort(MY_UAF_ALG_KEY);
            byte[] ver_and_alg = byteBuffer.array();

            //FinalChallengeHash, 32 bytes
            byte[] finalChallengeHash = TokenApi.getSHA256(cmdRegister.final_challenge);

            //Counters: sign counter, then register counter
            byteBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            // Eight bytes: the sign counter read with delta 0 (unchanged), then the register
            // counter after adding 1. On a fresh install the counters field is 00 00 00 00 01 00
            // 00 00.
            byteBuffer.putInt(getSignCounter(0));
            final int initRegCounter = 1;
            byteBuffer.putInt(getRegCounter(initRegCounter));
            byte[] counter = byteBuffer.array();

            //PublicKey, SubjectPublicKeyInfo of the ECC key, DER encoded
            byte[] publicKey = keyPair.getPubkey_DER();

            //TAG_UAFV1_KRD
            TLVStructure tlv0 = new TLVStructure(Registry.TAG_UAFV1_KRD);
            // The key registration data is signed as a whole, so its sub-tags must all be in place
            // before getRawData is taken for signing.
            tlv0.addSubTag(new TLVStructure(Registry.TAG_AAID, MY_AAID.getBytes()));
            tlv0.addSubTag(new TLVStructure(Registry.TAG_ASSERTION_INFO, ver_and_alg));
            tlv0.addSubTag(new TLVStructure(Registry.TAG_FINAL_CHALLENGE, finalChallengeHash)); // TAG_FINAL_CHALLENGE_HASH
            tlv0.addSubTag(new TLVStructure(Registry.TAG_KEYID, keyID));
            tlv0.addSubTag(new TLVStructure(Registry.TAG_COUNTERS, counter));
            tlv0.addSubTag(new TLVStructure(Registry.TAG_PUB_KEY, publicKey));

            //Final Signature
            //TAG_SIGNATURE
            ECKeyPair aik = getAttestationKey();
            // A FidoException from getAttestationKey leaves AUT_REG_EXCEPTION. A null extra also
            // counts as failure, because the signature bytes come from it.
            apiReturn = token.doSign_ECDSA(aik, tlv0.getRawData());
            if (apiReturn.ck_rv != 0 || apiReturn.extra == null) {
                respRegister.status_code = RPCode.AUT_REG_GEN_SIGNATURE;
                throw new FidoException(apiReturn.ck_rv, "Error creating KRD signature");
            }
            byte[] tag_signature = (byte[]) apiReturn.extra;

            //Final Certificate
            //An X.509 public key certificate
            byte[] certificate = this.readMyAttestationCert();

            // Attestation block pairs the signature over the key registration data with the
            // certificate read from assets.
            TLVStructure tlv1 = new TLVStructure(Registry.TAG_ATTESTATION_BASIC_FULL);
            tlv1.addSubTag(new TLVStructure(Registry.TAG_SIGNATURE, tag_signature));
            tlv1.addSubTag(new TLVStructure(Registry.TAG_ATTESTATION_CERT, certificate));

            // The registration assertion holds the key registration data first and the attestation
            // block second.
            TLVStructure assertionInfoTlv = new TLVStructure(Registry.TAG_UAFV1_REG_ASSERTION);
            assertionInfoTlv.addSubTag(tlv0);
            assertionInfoTlv.addSubTag(tlv1);

            respRegister.authenticator_assertion = assertionInfoTlv.getRawData();
            // doSign expects handles in this wrapped form, the same bytes it unwraps and hashes
            // into keyID.
            respRegister.keyhandle = keyHandle;

            //set status_code at the end
            respRegister.status_code = RPCode.SUCC;
        } catch (FidoException ex) {
            // The exception's own error code is only logged; the response keeps whatever
            // status_code was set before the throw.
            SdkLog.w(TAG, "Fido error: " + ex.getErrorCode() + ": " + ex.getMessage());
        } catch (Exception ex) {
            SdkLog.t(TAG, ex);
        }
        return respRegister;
    }

    public RespSign doSign(CmdSign cmdSign) {
        RespSign respSign = new RespSign();
        respSign.status_code = RPCode.AUT_AUTH_EXCEPTION;
        try {
            //1. Show Transaction Content
            if (cmdSign.transaction_content != null) {
                String transaction_content = new String(cmdSign.transaction_content);
                int status_code = TCDisplayActivity.tc_confirm_bg(mContext, transaction_content);
                if (status_code != RPCode.SUCC) {
                    respSign.status_code = status_code;
                    Log.d(TAG, "User cancelled!");
                    return respSign;
                }
            }

            //2. Login
            respSign.status_code = TokenLoginActivity.login_vSE_bg(mContext);
            if(respSign.status_code != RPCode.SUCC)
                throw new FidoException(respSign.status_code, "User login failed!");
            // Clears the login's SUCC, as in doRegister.
            respSign.status_code = RPCode.AUT_AUTH_EXCEPTION;

            //3. Get KeyHandle
            if (cmdSign.keyhandles == null || cmdSign.keyhandles.size() == 0) {
                respSign.status_code = RPCode.AUT_AUTH_NULL_KEYHANDLE;
                throw new FidoException(respSign.status_code, "This Authenticator requires ASM to provide key handles, but missing!");
            }

            // Every handle is unwrapped with an access token generated from the app ID and kept
            // only if the token stored inside equals it; handles that fail to unwrap or differ are
            // logged and skipped.
            String appid = new String(cmdSign.appid);
            byte[] khAccessToken = new KHAccessToken().genToken(appid);

            List<RawKeyHandle> rawKeyHandles = new ArrayList<>();
            for (int i = 0; i < cmdSign.keyhandles.size(); i++) {
                RawKeyHandle rawKeyHandle = new RawKeyHandle().unwrap(mContext, cmdSign.keyhandles.get(i), khAccessToken);
                if (rawKeyHandle == null || !Arrays.equals(rawKeyHandle.getKhAccessToken(), khAccessToken)) {
                    Log.e(TAG, "Can not unwrap keyhandle, i = " + i);
                } else {
                    rawKeyHandles.add(rawKeyHandle);
                }
            }

            Log.d(TAG, "rawKeyHandles.size() = " + rawKeyHandles.size());
            // For example, three handles of which one matches give a size of 1 and signing
            // proceeds; zero matches ends with AUT_AUTH_NO_MATCHED_KEYHANDLE.
            if (rawKeyHandles.size() == 0) {
                respSign.status_code = RPCode.AUT_AUTH_NO_MATCHED_KEYHANDLE;
                throw new FidoException(respSign.status_code, "No matched RawKeyHandle!");
            }
            // Only the first matching handle is used.
            int key_index = 0;
            Log.d(TAG, "Authenticator.doSign(), check point #4");
            RawKeyHandle rawKeyHandle = rawKeyHandles.get(key_index);
            // Recomputed as the SHA-256 of the wrapped handle, the same derivation doRegister used
            // when registering.
            byte[] keyID = TokenApi.getSHA256(rawKeyHandle.getKeyHandle());

            //4. Generate KRD tlv0
            //Version, UAF Authenticator Version
            //Authentication Mode : 0x01, or 0x02 when transaction content was shown
            //AuthenticationAlgorithm
            MetadataStatement metadataStatement = readMyMetadata();
            // Five bytes here, with no key-encoding field: version, mode and sign algorithm. Mode
            // 2 marks that transaction content was shown and hashed.
            ByteBuffer byteBuffer = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort(metadataStatement.getAuthenticatorVersion());
            if(cmdSign.transaction_content == null)
                byteBuffer.put((byte) 1);
            else
                byteBuffer.put((byte) 2);
            byteBuffer.putShort(MY_UAF_ALG_SIGN);
            byte[] ver_and_alg = byteBuffer.array();

            //Authenticator Nonce, 16 bytes
            byte[] auth_nonce = TokenApi.genRandomBytes(16);

            //FinalChallengeHash, 32 bytes
            byte[] finalChallengeHash = TokenApi.getSHA256(cmdSign.final_challenge);

            //TransactionHash, 32 bytes
            byte[] transactionHash = new byte[0];
            // Without transaction content the hash sub-tag is still added, with a zero-length
            // value.
            if (cmdSign.transaction_content != null)
                transactionHash = TokenApi.getSHA256(cmdSign.transaction_content);

            //Sign counter
            final int initSignCounter = 1;
            // Each signature adds 1 to the persisted sign counter first, so successive signatures
            // on a fresh install report 1, 2, 3. The increment is saved even if signing later
            // fails, and registrations read the counter without changing it.
            byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(getSignCounter(initSignCounter));
            byte[] counter = byteBuffer.array();

            //TAG_UAFV1_SIGNED_DATA
            TLVStructure tlv0 = new TLVStructure(Registry.TAG_UAFV1_SIGNED_DATA);
            tlv0.addSubTag(new TLVStructure(Registry.TAG_AAID, MY_AAID.getBytes()));
            tlv0.addSubTag(new TLVStructure(Registry.TAG_ASSERTION_INFO, ver_and_alg));
            tlv0.addSubTag(new TLVStructure(Registry.TAG_AUTHENTICATOR_NONCE, auth_nonce));
            tlv0.addSubTag(new TLVStructure(Registry.TAG_FINAL_CHALLENGE, finalChallengeHash)); // TAG_FINAL_CHALLENGE_HASH
            tlv0.addSubTag(new TLVStructure(Registry.TAG_TRANSACTION_CONTENT_HASH, transactionHash));
            tlv0.addSubTag(new TLVStructure(Registry.TAG_KEYID, keyID));
            tlv0.addSubTag(new TLVStructure(Registry.TAG_COUNTERS, counter));

            //Final Signature
            //TAG_SIGNATURE
            String uauth_priv = new String(rawKeyHandle.getUauth_priv());
            ECKeyPair keyPair = new ECKeyPair(uauth_priv);
            TokenApiReturn apiReturn = token.doSign_ECDSA(keyPair, tlv0.getRawData());
            if (apiReturn.ck_rv != 0) {
                respSign.status_code = RPCode.AUT_AUTH_GEN_SIGNATURE;
                throw new FidoException(apiReturn.ck_rv, "Failed to generate TAG_SIGNATURE");
            }
            byte[] signature = (byte[])apiReturn.extra;
            TLVStructure tlv1 = new TLVStructure(Registry.TAG_SIGNATURE, signature);

            //Return result
            TLVStructure signatureTlv = new TLVStructure(Registry.TAG_UAFV1_AUTH_ASSERTION);
            signatureTlv.addSubTag(tlv0);
            signatureTlv.addSubTag(tlv1);

            // Cleared, so the response carries only the assertion.
            respSign.username_and_keyhandle.clear();
            respSign.authenticator_assertion = signatureTlv.getRawData();

            //set status_code at the end
            respSign.status_code = RPCode.SUCC;
        } catch (FidoException ex) {
            SdkLog.w(TAG, "Fido error: " + ex.getErrorCode() + ": " + ex.getMessage());
        } catch (Exception ex) {
            SdkLog.t(TAG, ex);
        }
        return respSign;
    }

    /**
     * Reports SUCC without reading cmdDereg or touching the token or any stored key handle.
     */
    public RespDereg doDereg(CmdDereg cmdDereg) {
        RespDereg respDereg = new RespDereg();
        respDereg.status_code = RPCode.AUT_DEREG_EXCEPTION;
        try {
            //set status_code at the end
            respDereg.status_code = RPCode.SUCC;
        } catch (Exception ex) {
            SdkLog.t(TAG, ex);
        }

        return respDereg;
    }

    /**
     * Reads, adds and saves a preference keyed by the AAID; with delta 0 it returns the stored
     * value (0 if never saved) and writes it back unchanged.
     */
    private int getSignCounter(int delta) {
        String pref_sign_counter = "SIGN_COUNTER_" + MY_AAID;
        int counter = AsmContext.getPreferenceInt(pref_sign_counter, 0);
        counter += delta;
        AsmContext.savePreference(pref_sign_counter, counter);
        return counter;
    }

    /**
     * Same pattern under a separate key; doRegister adds 1 per registration, so the first
     * registration returns 1.
     */
    private int getRegCounter(int delta) {
        String pref_reg_counter = "REGISTER_COUNTER_" + MY_AAID;
        int counter = AsmContext.getPreferenceInt(pref_reg_counter, 0);
        counter += delta;
        AsmContext.savePreference(pref_reg_counter, counter);
        return counter;
    }
}
