/*
 * Gathers the protocol's numeric constants in one place. These are tag values for commands,
 * responses and TLV fields, signature and key algorithm codes, and bit-flag sets for user
 * verification, key and matcher protection, attachment hints and transaction confirmation
 * displays. tagToString maps a subset of the tags back to their constant names for readable
 * output.
 */
package com.gt.fido.uafv1.core;

public class Registry {

    /**
     * These are single-bit flags within the 16-bit tag values. For example, 0x3E01 has both the
     * 0x2000 and 0x1000 bits set, while 0x2E0B has only 0x2000.
     */
    public static final short TAG_FLAG_RECURSIVE = 0x1000;
    public static final short TAG_FLAG_CRITICAL = 0x2000;

    /**
     * Command tags share the 0x34 high byte, and the low byte picks the command. 0x3405 is skipped
     * in this set.
     */
    public static final short TAG_UAFV1_GETINFO_CMD = 	0x3401;
    public static final short TAG_UAFV1_REGISTER_CMD = 	0x3402;
    public static final short TAG_UAFV1_SIGN_CMD = 0x3403;
    public static final short TAG_UAFV1_DEREGISTER_CMD = 	0x3404;
    public static final short TAG_UAFV1_OPEN_SETTINGS_CMD =	0x3406;

    /**
     * Each response tag equals its command tag plus 0x0200. For example, REGISTER_CMD 0x3402 pairs
     * with REGISTER_CMD_RESPONSE 0x3602.
     */
    public static final short TAG_UAFV1_GETINFO_CMD_RESPONSE = 	0x3601;
    public static final short TAG_UAFV1_REGISTER_CMD_RESPONSE = 	0x3602;
    public static final short TAG_UAFV1_SIGN_CMD_RESPONSE = 0x3603;
    public static final short TAG_UAFV1_DEREGISTER_CMD_RESPONSE = 	0x3604;
    public static final short TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE =	0x3606;

    /**
     * Tags for the parts of an authenticator information structure and its contents. These include
     * AAID, counters, public key and assertion info.
     */
    public static final short TAG_AUTHENTICATOR_INFO = 		0x3811;
    public static final short TAG_AAID = 				0x2E0B;
    public static final short TAG_USERNAME_AND_KEYHANDLE = 	0x3802;
    public static final short TAG_COUNTERS = 			0x2E0D;
    public static final short TAG_PUB_KEY = 			0x2E0C;
    public static final short TAG_ASSERTION_INFO = 			0x2E0E;

    /**
     * Field tags in the 0x28xx range. Their values follow one another from 0x2803 to 0x280C, apart
     * from KEYHANDLE at 0x2801.
     */
    public static final short TAG_USERVERIFY_TOKEN = 		0x2803;
    public static final short TAG_KEYHANDLE = 0x2801;
    public static final short TAG_APPID = 					0x2804;
    public static final short TAG_KEYHANDLE_ACCESS_TOKEN =	0x2805;
    public static final short TAG_USERNAME = 				0x2806;
    public static final short TAG_ATTESTATION_TYPE = 		0x2807;
    public static final short TAG_STATUS_CODE = 			0x2808;
    public static final short TAG_AUTHENTICATOR_METADATA = 0x2809;
    public static final short TAG_ASSERTION_SCHEME = 		0x280A;
    public static final short TAG_TC_DISPLAY_PNG_CHARACTERISTICS = 0x280B;
    public static final short TAG_TC_DISPLAY_CONTENT_TYPE = 0x280C;

    public static final short TAG_AUTHENTICATOR_INDEX = 0x280D;
    public static final short TAG_API_VERSION = 0x280E;

    /**
     * Tags for data carried inside signed assertions: nonce, final challenge, content hash,
     * signature, key ID and attestation certificate. TRANSACTION_CONTENT (0x2810) sits in the
     * 0x28xx range, while its hash uses 0x2E10.
     */
    public static final short TAG_AUTHENTICATOR_NONCE =			0x2e0f;
    public static final short TAG_FINAL_CHALLENGE = 	0x2E0A;
    public static final short TAG_TRANSACTION_CONTENT = 			0x2810;
    public static final short TAG_TRANSACTION_CONTENT_HASH = 0x2E10;
    public static final short TAG_SIGNATURE = 		0x2E06;
    public static final short TAG_KEYID =0x2E09;
    public static final short TAG_ATTESTATION_CERT =0x2E05;


    /**
     * The assertion-scheme string placed alongside TLV-encoded assertions.
     */
    public static final String UAF_TLV_ASSERTION_SCHEME = "UAFV1TLV";

    /**
     * Signature algorithm codes run from 1 to 6. Each curve or scheme has a RAW and a DER variant,
     * with the DER code one higher than the matching RAW code.
     */
    public static final short UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW = 0x0001;
    public static final short UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER =  0x0002;
    public static final short UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW = 	0x0003;
    public static final short UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER = 	0x0004;
    public static final short UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW = 0x0005;
    public static final short UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER = 0x0006;

    /**
     * Top-level assertion structure tags. All four have both the 0x2000 and 0x1000 flag bits set.
     */
    public static final short TAG_UAFV1_REG_ASSERTION =	0x3E01;
    public static final short TAG_UAFV1_AUTH_ASSERTION =	0x3E02;
    public static final short TAG_UAFV1_KRD =			0x3E03;
    public static final short TAG_UAFV1_SIGNED_DATA = 	0x3E04;

	/**
	 * Public-key encoding codes start at 0x0100, which keeps them apart from the signature
	 * algorithm codes 0x0001 to 0x0006.
	 */
	public static final short UAF_ALG_KEY_ECC_X962_RAW = 0x0100;
    public static final short UAF_ALG_KEY_ECC_X962_DER = 0x0101;
    public static final short UAF_ALG_KEY_RSA_2048_PSS_RAW = 	0x0102;
    public static final short UAF_ALG_KEY_RSA_2048_PSS_DER = 	0x0103;

    /**
     * Extension and attestation tags in the 0x3Exx range, which puts them alongside the assertion
     * structure tags.
     */
    public static final short TAG_EXTENSION1 = 0x3E11;
    public static final short TAG_EXTENSION2 = 0x3E12;
    public static final short TAG_ATTESTATION_BASIC_FULL = 0x3E07;
    public static final short TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;

    /**
     * Tags for an authenticator assertion, supported extension IDs, and extension ID and data
     * fields.
     */
    public static final short TAG_AUTHENTICATOR_ASSERTION = 0x280F;
    public static final short TAG_SUPPORTED_EXTENSION_ID = 0x2812;
    public static final short TAG_EXTENSION_DATA = 0x2e14;
    public static final short TAG_EXTENSION_ID = 0x2e13;

    /**
     * Each user-verification value is a distinct single bit from 1 << 0 to 1 << 10, so values
     * combine with | and test with &. For example, FINGERPRINT | PASSCODE is 2 | 4 = 6, and 6 &
     * FINGERPRINT is non-zero.
     */
    public static final int USER_VERIFY_PRESENCE = 1 << 0;
    public static final int USER_VERIFY_FINGERPRINT = 1 << 1;
    public static final int USER_VERIFY_PASSCODE = 1 << 2;
    public static final int USER_VERIFY_VOICEPRINT = 1 << 3;
    public static final int USER_VERIFY_FACEPRINT = 1 << 4;
    public static final int USER_VERIFY_LOCATION =  1 << 5;
    public static final int USER_VERIFY_EYEPRINT = 1 << 6;
    public static final int USER_VERIFY_PATTERN = 1 << 7;
    public static final int USER_VERIFY_HANDPRINT = 1 << 8;
    public static final int USER_VERIFY_NONE =  1 << 9;
    public static final int USER_VERIFY_ALL = 1 << 10;

    /**
     * Key protection bits 0x0001 to 0x0010 can be OR-ed into one short; for example, HARDWARE |
     * TEE is 0x0006.
     */
    public static final short KEY_PROTECTION_SOFTWARE = 	0x0001;
    public static final short KEY_PROTECTION_HARDWARE = 0x0002;
    public static final short KEY_PROTECTION_TEE = 		0x0004;
    public static final short KEY_PROTECTION_SECURE_ELEMENT = 0x0008;
    public static final short KEY_PROTECTION_REMOTE_HANDLE = 0x0010;

    /**
     * The matcher protection bits use the same single-bit layout as key protection, but they form
     * a separate set of three.
     */
    public static final short MATCHER_PROTECTION_SOFTWARE = 0x0001;
    public static final short MATCHER_PROTECTION_TEE = 0x0002;
    public static final short MATCHER_PROTECTION_ON_CHIP = 0x0004;

    /**
     * Attachment hints are int bit flags from 0x01 to 0x100. For example, EXTERNAL | BLUETOOTH is
     * 0x22.
     */
    public static final int ATTACHMENT_HINT_INTERNAL = 		0x00000001;
    public static final int ATTACHMENT_HINT_EXTERNAL = 		0x00000002;
    public static final int ATTACHMENT_HINT_WIRED = 			0x00000004;
    public static final int ATTACHMENT_HINT_WIRELESS = 		0x00000008;
    public static final int ATTACHMENT_HINT_NFC = 			0x00000010;
    public static final int ATTACHMENT_HINT_BLUETOOTH = 		0x00000020;
    public static final int ATTACHMENT_HINT_NETWORK = 		0x00000040;
    public static final int ATTACHMENT_HINT_READY = 			0x00000080;
    public static final int ATTACHMENT_HINT_WIFI_DIRECT = 0x00000100;

    /**
     * Transaction confirmation display bits, from 0x0001 for ANY up to 0x0010 for REMOTE.
     */
    public static final short TRANSACTION_CONFIRMATION_DISPLAY_ANY = 		0x0001;
    public static final short TRANSACTION_CONFIRMATION_DISPLAY_PRIVILEGED_SOFTWARE = 		0x0002;
    public static final short TRANSACTION_CONFIRMATION_DISPLAY_TEE = 		0x0004;
    public static final short TRANSACTION_CONFIRMATION_DISPLAY_HARDWARE = 		0x0008;
    public static final short TRANSACTION_CONFIRMATION_DISPLAY_REMOTE = 		0x0010;


    // ========== helper functions ===============
    public static String statusCodeToString(short code) {
        return "(unknown)";
    }

    /**
     * Takes an int, so the short case constants are widened to match. All of them are below
     * 0x8000, so they stay positive and equal their hex values. Tags without a case fall to
     * "(unknown)"; for example, TAG_USERNAME 0x2806 returns "(unknown)".
     */
    public static String tagToString(int tag) {
        String TAGString;

        switch (tag) {
            //Data field
            case TAG_KEYID:
                TAGString = "TAG_KEYID";
                break;
            case TAG_SIGNATURE:
                TAGString = "TAG_SIGNATURE";
                break;
            case TAG_ATTESTATION_CERT:
                TAGString = "TAG_ATTESTATION_CERT";
                break;
            case TAG_COUNTERS:
                TAGString = "TAG_COUNTERS";
                break;
            case TAG_FINAL_CHALLENGE:
                TAGString = "TAG_FINAL_CHALLENGE";
                break;
            case TAG_PUB_KEY:
                TAGString = "TAG_PUB_KEY";
                break;
            case TAG_AAID:
                TAGString = "TAG_AAID";
                break;
            case TAG_ASSERTION_INFO:
                TAGString = "TAG_ASSERTION_INFO";
                break;

            // The Registry. prefix names the same constants as the unqualified cases above and has
            // no effect on matching.
            case Registry.TAG_AUTHENTICATOR_NONCE:
                TAGString = "TAG_AUTHENTICATOR_NONCE";
                break;

            case Registry.TAG_TRANSACTION_CONTENT_HASH:
                TAGString = "TAG_TRANSACTION_CONTENT_HASH";
                break;


            case Registry.TAG_UAFV1_REG_ASSERTION:
                TAGString = "TAG_UAFV1_REG_ASSERTION";
                break;
            case Registry.TAG_UAFV1_AUTH_ASSERTION:
                TAGString = "TAG_UAFV1_AUTH_ASSERTION";
                break;
            case Registry.TAG_UAFV1_KRD:
                TAGString = "TAG_UAFV1_KRD";
                break;
            case Registry.TAG_UAFV1_SIGNED_DATA:
                TAGString = "TAG_UAFV1_SIGNED_DATA";
                break;

            case Registry.TAG_EXTENSION1:
                TAGString = "TAG_EXTENSION1";
                break;
            case Registry.TAG_EXTENSION2:
                TAGString = "TAG_EXTENSION2";
                break;

            case Registry.TAG_ATTESTATION_BASIC_FULL:
                TAGString = "TAG_ATTESTATION_BASIC_FULL";
                break;
            case Registry.TAG_ATTESTATION_BASIC_SURROGATE:
                TAGString = "TAG_ATTESTATION_BASIC_SURROGATE";
                break;

            case Registry.TAG_EXTENSION_DATA:
                TAGString = "TAG_EXTENSION_DATA";
                break;
            case Registry.TAG_EXTENSION_ID:
                TAGString = "TAG_EXTENSION_ID";
                break;

            default:
                // Any unlisted tag lands here, including command and response tags such as 0x3402.
                TAGString = "(unknown)";
                break;
        }
        return TAGString;
    }


}
