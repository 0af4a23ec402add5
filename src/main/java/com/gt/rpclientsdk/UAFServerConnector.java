/*
 * Abstract base for the HTTP connectors. It holds the server base URL and the last body sent. It
 * declares the five UAF exchanges, which return an int code and fill outMsg, plus a pair of
 * methods that store a server reply and read fields from it.
 */
package com.gt.rpclientsdk;

import com.gt.fido.uafv1.core.SendUAFResponse;
import com.gt.fido.uafv1.core.ServerResponse;

public abstract class UAFServerConnector
{
    /**
     * Returned by StandardServerConnector when a call throws before or during the post; it differs
     * from RPCode.SUCC, which is zero.
     */
    protected final int UNEXPECT_ERROR = -1;
    protected String mServerUrl;
    protected String mSentData = "";

    public static final String JK_userName = "userName";
    public static final String JK_transaction = "transaction";
    public static final String JK_aaid = "aaid";
    public static final String JK_keyID = "keyID";

    /**
     * Returns this so the URL can be set in a chain, e.g. new
     * StandardServerConnector(ctx).setServerUrl(url).
     */
    public UAFServerConnector setServerUrl(String url)
    {
        this.mServerUrl = url;
        return this;
    }

    public String getServerUrl()
    {
        return mServerUrl;
    }

    public String getSentData() { return mSentData; }

    public abstract int regreq(String userName, StringBuilder outMsg);

    public abstract int regresp(SendUAFResponse sendUafResp, StringBuilder outMsg);

    public abstract int authreq(String userName, String transaction, StringBuilder outMsg);

    public abstract int authresp(SendUAFResponse sendUafResp, StringBuilder outMsg);

    public abstract int dereg(String userName, String aaid, String keyID, StringBuilder outMsg);

    public abstract void setServerResponse(ServerResponse serverResp);

    public abstract String getServerResponseField(String field);
}
