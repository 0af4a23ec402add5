/*
 * Decides whether the SDK may run by checking a license code in two stages, and remembers a
 * success for five days. checkLicenseCodeTask first lets certain host packages through. For the
 * rest it calls validateLicenseFormat, which slices the stored code into a product key, a server
 * public key and a signature, and verifies that signature against the embedded key. Only then does
 * sendLicenseToServer post a random challenge and verify the server's signed echo with the public
 * key taken from the license. Static fields carry the parsed license, the challenge and the last
 * success time between these calls.
 */
package com.gt.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.gt.common.MyHttpClient;
import com.gt.fido.uafv1.client.AppContext;
import com.gt.rpclientsdk.RPClientUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLicense {
    private static String mChallenge;
    private static LicenseCode mLicense;
    /**
     * Total length of the three LicenseCode slices: 29 + 124 + 96 = 249 characters.
     */
    private static final int DATA_LENGTH = 249;
    private static final String PREF_UUID = "com.gt.license.uuid";

    //產品分配的server pub key
    private static final String SERVER_PUB_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBJe9O/JmQlHL//JA/ZqiePI6Rmazjd4LXWVQg0rxbNQE4fAi4q1DkMPLeJn9fWT9m6vclIbG+fJriI2SdZOziQ==";
    /**
     * Five days in milliseconds: 1000*60*60*24*5 = 432,000,000, which fits in an int before it is
     * widened to long.
     */
    private static final long VALID_DURATION = 1000*60*60*24*5;
    /**
     * Host package prefixes that skip license checking entirely. They are matched with startsWith,
     * so a package name that extends a prefix is also exempt.
     */
    private static final String[] GTID_APPIDS = {
            "com.lorvalia.mfa.authenticator.consumer.lorvalia",
            "com.lorvalia.business",
            "com.sparsa.enterprise"
            };
    /**
     * Time of the last full success. Because it starts at 0, the first call always runs the full
     * check.
     */
    private static long mLastValidTime = 0;

    /**
     * Returns LICENSE_OK or the first failing code from the format check or the server exchange.
     * Exempt packages return early without touching the cached time, and only a server success
     * refreshes it, so a failure forces a full check on the next call.
     */
    public static int checkLicenseCodeTask(Context context) {
        int ret = LICENSE_OK;

        String packName = context.getPackageName();
        Log.v("GT_License", "this package = " + packName);
        for (String pack:GTID_APPIDS) {
            if (packName.startsWith(pack)) {
                return LICENSE_OK;
            }
        }

        // Example: after a success at time T, every call before T + 432,000,000 ms returns at
        // once.
        if (System.currentTimeMillis() - mLastValidTime < VALID_DURATION) {
            Log.i("GT_License", "Still valid");
            return LICENSE_OK;
        }

        ret = validateLicenseFormat(context);
        if (ret == LICENSE_OK) {
            ret = sendLicenseToServer(context);
            if (ret == LICENSE_OK)
                mLastValidTime = System.currentTimeMillis();
        }

        return ret;
    }


    /**
     * Returns 20701 when no code is stored or its length is not 249, returns 20702 when the
     * embedded signature fails, and otherwise returns LICENSE_OK. On success the parsed code is
     * left in mLicense, which sendLicenseToServer and checkLicenseSignFromServer read.
     */
    public static int validateLicenseFormat(Context context) {
        String license = RPClientUtil.getLicenseCode(context);
        if (license == null) {
            return 20701;
        }
        if (license.length() != DATA_LENGTH) {
            return 20701;
        }
        // Assigned before the signature check, so mLicense holds the parsed code even when 20702
        // is returned.
        mLicense = new LicenseCode(license);
        if (mLicense.checkLicenseSign() == false) {
            return 20702;
        }
        return LICENSE_OK;
    }

    //向Server取得授权
    private static int sendLicenseToServer(Context context) {

        // Posts device and app details with a fresh challenge. The response must then echo
        // productKey, appId, appVer and devId, carry status LICENSE_OK and include a signature
        // over productKey plus challenge. A doPost result other than 200 is shown in a toast and
        // returned as is. JSON, encoding or package lookup errors give 900.
        Log.d("LorvaLiaSDK", "Check license ...");

        MyHttpClient httpClient = new MyHttpClient(context);

        int ret = LICENSE_OK;

        // Set transmission datatype
        httpClient.setContentType("application/json");

        try {
            // Set server's url
            String url = RPClientUtil.getLicenseServerUrl(context);

            // response of server
            StringBuilder rspData = new StringBuilder();

            // App version
            String appNumberName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // App instance ID (It will changed when you re-install app)
            String appInstanceId = getUUID(context);
            // Device ID (cannot change)
            String devId = Build.SERIAL;
            // Device model
            String devModel = Build.MODEL;

            //產生16byte的challenge
            mChallenge = genRandomBase64String(16);

            // Packing JSON data
            JSONObject jsonObj = new JSONObject();
            // Requires mLicense to have been set by a successful validateLicenseFormat beforehand.
            jsonObj.put("productKey", mLicense.getProductKey());
            // The 16 random bytes encode to 24 Base64 characters. checkLicenseSignFromServer reads
            // this same static value, which is why the challenge is stored before the request is
            // sent.
            jsonObj.put("challenge", mChallenge);
            jsonObj.put("appId", "FIDO SDK");
            jsonObj.put("appVer", appNumberName);
            jsonObj.put("appInstanceId", appInstanceId);
            jsonObj.put("devId", devId);
            jsonObj.put("devModel", devModel);

            // Send object json data to server
            ret = httpClient.doPost(url, jsonObj.toString().getBytes("UTF-8"), null, rspData);

            if (ret == 200) {
                // JSON to Object
                JSONObject jsonObjReceived = new JSONObject(rspData.toString());

                // optString gives an empty string for a missing key, so an absent field fails
                // these comparisons unless the local value is also empty.
                String value = jsonObjReceived.optString("productKey");
                if (!mLicense.getProductKey().equals(value))
                    return 20703;
                value = jsonObjReceived.optString("appId");
                if (!"FIDO SDK".equals(value))
                    return 20703;
                value = jsonObjReceived.optString("appVer");
                if (!appNumberName.equals(value))
                    return 20703;
                value = jsonObjReceived.optString("devId");
                if (!devId.equals(value))
                    return 20703;

                // A server-reported failure code such as 919 is passed straight through, for
                // getLicenseErrorMessage to describe.
                int status = jsonObjReceived.optInt("status");
                if (status != LICENSE_OK)
                    return status;
                String serverSign = jsonObjReceived.optString("sign");
                if (serverSign.isEmpty())
                    return 20704;

                //check sign from server
                if (checkLicenseSignFromServer(serverSign) == true)
                    return LICENSE_OK;
                else
                    return 20704;
            } else {
                // The response text is shown to the user, and the non-200 result becomes the
                // return code.
                Toast.makeText(context, rspData.toString(), Toast.LENGTH_LONG).show();
                return ret;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions.
        return 900;
    }

    // Verify the signature from GTRP server
    private static boolean checkLicenseSignFromServer(String sign) {
        try {
            // Verifies with the public key carried inside the license, which validateLicenseFormat
            // has already checked against SERVER_PUB_KEY. The server response is therefore tied
            // back to the license signer.
            byte[] pubKey = Base64.decode(mLicense.getServerPublicKey(), Base64.DEFAULT);
            X509EncodedKeySpec ks = new X509EncodedKeySpec(pubKey);
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey publicKey = kf.generatePublic(ks);

            // verification
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(publicKey);
            // The signed message is the product key followed directly by the Base64 challenge
            // text, for example 29 + 24 = 53 characters.
            signature.update((mLicense.getProductKey() + mChallenge).getBytes());

            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }

        // Any caught crypto exception counts as a failed signature.
        return false;
    }

    private static String getUUID(Context context) {
        AppContext.setContext(context);
        SharedPreferences sp = AppContext.getSharedPreferences();

        // The first call stores a random UUID, and commit writes it synchronously, so later calls
        // return the same value.
        String uuid = sp.getString(PREF_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(PREF_UUID, uuid).commit();
        }

        return uuid;
    }

    /**
     * Generate random data
     * @param size data length
     * @return Random data
     */
    private static byte [] genRandomByte(int size) {
        SecureRandom sr = new SecureRandom();
        byte [] retByte = new byte [size];
        sr.nextBytes(retByte);

        return retByte;
    }

    /**
     * Generate random data (in String)
     * @param size data length
     * @return Random data (in String)
     */
    private static String genRandomBase64String(int size) {
        byte [] rand = genRandomByte(size);
        // NO_WRAP keeps the result on one line with no trailing newline, so the exact text is what
        // gets sent and later concatenated for signing.
        String s = Base64.encodeToString(rand, Base64.NO_WRAP);
        return s;
    }


    //可供顯示的錯誤，全部>900
    public static final int LICENSE_OK = 0;
    private static final int LICENSE_PARAMETER_ERROR = 910;
    private static final int LICENSE_DB_INPUT_ERROR = 911;
    private static final int LICENSE_NOT_ALLOWED = 917;
    private static final int LICENSE_NOT_YET_START = 918;
    private static final int LICENSE_EXPIRED = 919;
    private static final int LICENSE_REPEAT_ENABLED = 920;
    private static final int LICENSE_DISABLE = 921;
    private static final int LICENSE_INVALID = 922;
    private static final int LICENSE_MAIL_FAIL = 923;
    private static final int LICENSE_UNKNOWN = 999;

    /**
     * Maps the server status codes 910 to 999 defined above to text. Any other value, including 0
     * and the local 207xx and 900 codes, gets the fallback string.
     */
    public static String getLicenseErrorMessage(int errCode) {
        if (errCode == LICENSE_UNKNOWN)
            return "Unknown error.";
        else if (errCode == LICENSE_PARAMETER_ERROR)
            return "Parameter error.";
        else if (errCode == LICENSE_DB_INPUT_ERROR)
            return "Database input error.";
        else if (errCode == LICENSE_NOT_ALLOWED)
            return "License no authorization.";
        else if (errCode == LICENSE_NOT_YET_START)
            return "Authorization start date is not yet reached.";
        else if (errCode == LICENSE_EXPIRED)
            return "Authorization expired.";
        else if (errCode == LICENSE_REPEAT_ENABLED)
            return "Authorization Started (Repeated Start)";
        else if (errCode == LICENSE_DISABLE)
            return "Authorization not started";
        else if (errCode == LICENSE_INVALID)
            return "Invalid content";
        else if (errCode == LICENSE_MAIL_FAIL)
            return "Failed to send mail";

        return "Unkonwn error.";
    }

    /**
     * Splits a 249-character license into fixed slices: characters 0 to 28 are the product key, 29
     * to 152 the server public key in Base64, and 153 to 248 the Base64 signature. The constructor
     * needs at least 249 characters, which validateLicenseFormat checks first.
     */
    private static class LicenseCode {
        private String mProductKey;
        private String mServerPublicKey;
        private String mSignCode;

        private final int PRODUCTKEY_LENGTH = 29;
        private final int PUBLICKEY_LENGTH = 124;
        private final int SIGN_LENGTH = 96;

        public LicenseCode(String license) {
            mProductKey = license.substring(0, PRODUCTKEY_LENGTH);
            mServerPublicKey = license.substring(PRODUCTKEY_LENGTH, PRODUCTKEY_LENGTH + PUBLICKEY_LENGTH);
            mSignCode = license.substring(PRODUCTKEY_LENGTH + PUBLICKEY_LENGTH,
                    PRODUCTKEY_LENGTH + PUBLICKEY_LENGTH + SIGN_LENGTH);
        }

        private String getProductKey() {
            return mProductKey;
        }

        private String getServerPublicKey() {
            return mServerPublicKey;
        }

        private String getSignCode() {
            return mSignCode;
        }

        /**
         * Verifies that the issuer signed the product key plus the server public key, using the
         * key in SERVER_PUB_KEY. Any caught crypto exception returns false.
         */
        private boolean checkLicenseSign() {
            try {
                byte[] pubKey = Base64.decode(SERVER_PUB_KEY, Base64.DEFAULT);
                X509EncodedKeySpec ks = new X509EncodedKeySpec(pubKey);
                KeyFactory kf = KeyFactory.getInstance("EC");
                PublicKey publicKey = kf.generatePublic(ks);

                // verification
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initVerify(publicKey);
                signature.update((mProductKey + mServerPublicKey).getBytes());

                return signature.verify(Base64.decode(mSignCode, Base64.DEFAULT));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }

            return false;
        }
    }
}
