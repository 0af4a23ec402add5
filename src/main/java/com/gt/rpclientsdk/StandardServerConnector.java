/*
 * Talks to a FIDO UAF server by HTTP POST for registration, authentication and deregistration,
 * posting each body to the base URL plus a command path. Request bodies come from a GetUAFRequest;
 * response bodies come from the caller's SendUAFResponse. Each call stores its body in mSentData,
 * passes outMsg to MyHttpClient.doPost and returns doPost's result. Any exception, including an
 * unset URL, gives UNEXPECT_ERROR instead. Once setServerResponse has stored a server reply,
 * getServerResponseField reads the user name, aaid or keyID from its first extra-info entry.
 */
package com.gt.rpclientsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.gt.common.MyHttpClient;
import com.gt.fido.uafv1.core.FidoException;
import com.gt.fido.uafv1.core.GetUAFRequest;
import com.gt.fido.uafv1.core.Operation;
import com.gt.fido.uafv1.core.SendUAFResponse;
import com.gt.fido.uafv1.core.ServerResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

// Adapt to Standard FIDO Server (support multi-facets / transaction / ..)

public class StandardServerConnector extends UAFServerConnector
{
            // UAF Protocol Command
    private final String CMD_REG_REQUEST        = "/Get";
    /**
     * The three request steps share the /Get path and differ only by the Operation in the posted
     * body; only the two response steps have their own paths.
     */
    private final String CMD_REG_RESPONSE       = "/Send/Reg";
    private final String CMD_AUTH_REQEUST       = "/Get";
    private final String CMD_AUTH_RESPONSE      = "/Send/Auth";
    private final String CMD_DEREGISTER         = "/Get";

    private final String UTF_8                  = "UTF-8";
    private final String JK_GTExtra             = "gt_extra";

    /**
     * Always true, so regresp and authresp always attach gt_extra to the response context.
     */
    private final boolean EXTRA_DEV_INFO = true;

    private Context mContext;
    private ServerResponse mServerResponse;

    public StandardServerConnector(Context context)
    {
        this.mContext = context;
        // mServerUrl is still null for a new instance, so the URL is read from
        // RPClientUtil.getUAFServerURL; a later setServerUrl call replaces it.
        if (mServerUrl == null)
            mServerUrl = RPClientUtil.getUAFServerURL(context);
    }

    @Override
    public int regreq(String userName, StringBuilder outMsg)
    {
        // get server challenge
        int respCode = UNEXPECT_ERROR;
        try
        {
            // The throw is caught below, so a missing or empty URL returns -1 without any network
            // call.
            if (mServerUrl == null || mServerUrl.isEmpty())
                throw new FidoException("Server URL not set!");

            JSONObject jsonAdditionalParams = new JSONObject();
            jsonAdditionalParams.put(JK_userName, userName);
            GetUAFRequest getUafReq = new GetUAFRequest(Operation.Reg, jsonAdditionalParams);
            final String strUrl = mServerUrl + CMD_REG_REQUEST;
            // Stored before the post, so getSentData shows this body even when the post fails. An
            // exception before this line leaves the previous body in place.
            mSentData = getUafReq.toString();
            byte[] postBytes = mSentData.getBytes(UTF_8);
            MyHttpClient httpClient = new MyHttpClient(mContext);
            respCode = httpClient.doPost(strUrl, postBytes, null, outMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respCode;
    }

    @Override
    public int regresp(SendUAFResponse sendUafResp, StringBuilder outMsg)
    {
        int respCode = UNEXPECT_ERROR;
        try
        {
            if (mServerUrl == null || mServerUrl.isEmpty())
                throw new FidoException("Server URL not set!");

            if (EXTRA_DEV_INFO)
            {
                try
                {
                    // Changes the caller's SendUAFResponse by merging gt_extra into its existing
                    // context or into a new one. A failure here is only logged, and the response
                    // is still sent without gt_extra.
                    JSONObject extras = sendUafResp.getContext();
                    if (extras == null)
                        extras = new JSONObject();
                    extras.put(JK_GTExtra, getDeviceInfo());
                    sendUafResp.setContext(extras);
                } catch (Exception je)
                {
                    je.printStackTrace();
                }
            }
            final String strUrl = mServerUrl + CMD_REG_RESPONSE;
            mSentData = sendUafResp.toString();
            byte[] postBytes = mSentData.getBytes(UTF_8);
            MyHttpClient httpClient = new MyHttpClient(mContext);
            respCode = httpClient.doPost(strUrl, postBytes, null, outMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respCode;
    }

    @Override
    public int authreq(String userName, String transaction, StringBuilder outMsg)
    {
        int respCode = UNEXPECT_ERROR;
        try
        {
            if (mServerUrl == null || mServerUrl.isEmpty())
                throw new FidoException("Server URL not set!");

            JSONObject jsonAdditionalParams = new JSONObject();

            // Three cases: a transaction needs a user name and sends both; a user name alone is
            // sent by itself; with neither, the request carries null additional params.
            if (transaction != null)
            {
                // UserName is necessary for transaction
                if (userName == null)
                    throw new FidoException("User name could not be null for transaction");

                jsonAdditionalParams.put(JK_userName, userName);
                jsonAdditionalParams.put(JK_transaction, transaction);
            }
            else if (userName != null)
            {
                jsonAdditionalParams.put(JK_userName, userName);
            }
            else
            {
                jsonAdditionalParams = null;
            }
            GetUAFRequest getUafReq = new GetUAFRequest(Operation.Auth, jsonAdditionalParams);

            final String strUrl = mServerUrl + CMD_AUTH_REQEUST;
            mSentData = getUafReq.toString();
            byte[] postBytes = mSentData.getBytes(UTF_8);
            MyHttpClient httpClient = new MyHttpClient(mContext);
            respCode = httpClient.doPost(strUrl, postBytes,null, outMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respCode;
    }

    @Override
    public int authresp(SendUAFResponse sendUafResp, StringBuilder outMsg)
    {
        int respCode = UNEXPECT_ERROR;
        try
        {
            if (mServerUrl == null || mServerUrl.isEmpty())
                throw new FidoException("Server URL not set!");
            if (EXTRA_DEV_INFO)
            {
                try
                {
                    JSONObject extras = sendUafResp.getContext();
                    if (extras == null)
                        extras = new JSONObject();
                    extras.put(JK_GTExtra, getDeviceInfo());
                    sendUafResp.setContext(extras);
                } catch (Exception je)
                {
                    je.printStackTrace();
                }
            }
            final String strUrl = mServerUrl + CMD_AUTH_RESPONSE;
            mSentData = sendUafResp.toString();
            byte[] postBytes = mSentData.getBytes(UTF_8);
            MyHttpClient httpClient = new MyHttpClient(mContext);
            respCode = httpClient.doPost(strUrl, postBytes, null, outMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respCode;
    }

    @Override
    public int dereg(String userName, String aaid, String keyID, StringBuilder outMsg)
    {
        int respCode = UNEXPECT_ERROR;
        try
        {
            if (mServerUrl == null || mServerUrl.isEmpty())
                throw new FidoException("Server URL not set!");

            // This overload rejects a null user name and adds device info; aaid and keyID are not
            // sent.
            if (userName == null)
                throw new FidoException("userName could not be null for deregistration");

            // Unlike the two-argument overload, this body also carries gt_extra device info next
            // to the user name.
            JSONObject jsonAdditionalParams = new JSONObject();
            jsonAdditionalParams.put(JK_userName, userName);
            jsonAdditionalParams.put(JK_GTExtra, getDeviceInfo());
            GetUAFRequest getUafReq = new GetUAFRequest(Operation.Dereg, jsonAdditionalParams);
            final String strUrl = mServerUrl + CMD_DEREGISTER;
            mSentData = getUafReq.toString();
            byte[] postBytes = mSentData.getBytes(UTF_8);
            MyHttpClient httpClient = new MyHttpClient(mContext);
            respCode = httpClient.doPost(strUrl, postBytes,null, outMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respCode;
    }

    // Helper methods
    public int dereg(String userName, StringBuilder outMsg)
    {
        int respCode = UNEXPECT_ERROR;
        try
        {
            if (mServerUrl == null || mServerUrl.isEmpty())
                throw new FidoException("Server URL not set!");

            // There is no null check here, and org.json's put with a null value removes the key,
            // so a null user name sends empty additional params.
            JSONObject jsonAdditionalParams = new JSONObject();
            jsonAdditionalParams.put(JK_userName, userName);
            GetUAFRequest getUafReq = new GetUAFRequest(Operation.Dereg, jsonAdditionalParams);
            final String strUrl = mServerUrl + CMD_DEREGISTER;
            mSentData = getUafReq.toString();
            byte[] postBytes = mSentData.getBytes(UTF_8);
            MyHttpClient httpClient = new MyHttpClient(mContext);
            respCode = httpClient.doPost(strUrl,  postBytes,null, outMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respCode;
    }

    @Override
    public void setServerResponse(ServerResponse serverResp)
    {
        mServerResponse = serverResp;
    }

    @Override
    public String getServerResponseField(String field)
    {
        // setServerResponse must have been called first with a response whose extra info has at
        // least one entry, or this throws. Only the first entry is read, and an unknown field
        // gives null.
        if (JK_userName.equals(field))
            return mServerResponse.getExtraInfo()[0].userName;
        if (JK_aaid.equals(field))
            return mServerResponse.getExtraInfo()[0].aaid;
        if (JK_keyID.equals(field))
            return mServerResponse.getExtraInfo()[0].keyID;

        return null;
    }

    public JSONObject getDeviceInfo()
    {
        JSONObject extras = new JSONObject();
        try {
            String deviceId = getDeviceId();
            // Joins manufacturer and model with an underscore; for example, ABC and Z1 give
            // ABC_Z1.
            String deviceModel = Build.MANUFACTURER +"_"+ Build.MODEL;
            String packageName = mContext.getPackageName();
            // A JSONException stops filling, and the object is returned with the keys already put.
            extras.put("device_id", deviceId);
            extras.put("device_model", deviceModel);
            extras.put("device_appid", packageName);
            extras.put("apk_signing_key", getSigningKeyHash(packageName));
        } catch (JSONException je)
        {

        }
        return extras;
    }

    public String getDeviceId()
    {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getSigningKeyHash(String packageName)
    {
        try {
            final PackageManager pm = mContext.getPackageManager();
            // The package examined is mContext.getPackageName(), which is also the name
            // getDeviceInfo passes as packageName.
            String appname = mContext.getPackageName();

            Signature[] sigs = pm.getPackageInfo(appname,
                    PackageManager.GET_SIGNATURES).signatures;
            // Only the first signer is hashed, so an app with several signers is identified by
            // that one alone.
            Signature sig = sigs[0];//only 1st signature
            byte[] certBytes = sig.toByteArray();
            InputStream is = new ByteArrayInputStream(certBytes);
            X509Certificate x509Cert = (X509Certificate)
                    CertificateFactory.getInstance("X509").generateCertificate(is);
            // Encoded bytes of the signing certificate
            byte[] certEncoded = x509Cert.getEncoded();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] hash = md.digest(certEncoded); // SHA-1 hash of the signing certificate
            // SHA-1 gives 20 bytes, which Base64 without padding or line breaks writes as 27
            // characters.
            return  Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch ( Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing signature or a certificate parse error, gives the
            // literal text (null) instead of a hash.
            return "(null)";
        }
    }
}
