/*
 * Sends HTTP or HTTPS GET and POST requests through HttpURLConnection, returning the status code
 * and appending the response body line by line to a caller-supplied StringBuilder. Both request
 * methods pick the connection type from the URL scheme, and the open* helpers apply the instance's
 * content type and timeout, so setters must run before a request to affect it. Optional Basic
 * authentication comes from a "user:password" string. For HTTPS, a static flag installs a hostname
 * verifier that first asks the platform default and then accepts a leaf certificate whose subject
 * CN equals the host and whose O equals a fixed issuer name.
 */
package com.gt.common;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

public class MyHttpClient {

	public static final int HTTP_OK = 200;

    public static final String FIDO_CONTENT_TYPE = "application/fido+uaf";

	/**
	 * Returned when the request fails before a status is read, for example a bad URL or a connect
	 * timeout.
	 */
	public static final int APIERR_UNKNOWN = 900;

	/**
	 * Returned at once, with no connection made, when resBuilder is null.
	 */
	public static final int APIERR_PARAM = 901;

    public static boolean SELF_SIGNED_HTTPS = false;
    /**
     * Static, so it applies to every instance and is read each time an HTTPS connection is opened.
     */
    public static boolean TRUST_ANY_HOSTNAME = true;

    private String mContentType = FIDO_CONTENT_TYPE;
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private int mHttpTimeout = 30000;  // in milli-second
    /**
     * Text of the most recent exception; it is overwritten by each later failure and never
     * cleared.
     */
    private String mError;

    private Context mContext;

    private final String TAG = this.getClass().getSimpleName();

    private static final String SELF_SIGN_CERTIFICATE_ISSUER = "Go-Trust";

    public MyHttpClient(Context context) {
    	mContext = context;
    }

    public MyHttpClient setContentType(String contentType) {
        mContentType = contentType;
        return this;
    }

    public MyHttpClient setTimeoutMillis(int millis) {
        mHttpTimeout = millis;
        return this;
    }

    /**
     * Pairs are form-encoded and joined with "&", so ("a","x y") and ("b","1") give the body
     * "a=x+y&b=1", which the byte[] overload then sends.
     */
    public int doPost(String postUrl, ArrayList<MyNameValuePair> nameValuePairs, String userPwd, StringBuilder resBuilder) {
        StringBuilder nvpBuilder = new StringBuilder();
        if(nameValuePairs != null) {
            boolean first = true;
            for(MyNameValuePair pair: nameValuePairs) {
                if(first) {
                    first = false;
                } else {
                    nvpBuilder.append("&");
                }
                nvpBuilder.append(pair.toUrlEncodeString());
            }
        }
        // Falls back to an empty body if UTF-8 encoding fails.
        byte[] body = new byte[]{};
        try {
            body = nvpBuilder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return doPost(postUrl, body, userPwd, resBuilder);
    }

    public int doPost(String postUrl, byte[] body, String userPwd, StringBuilder resBuilder) {
        if(resBuilder == null) {
        	return APIERR_PARAM;
        }
        
        // Stays 900 unless getResponseCode succeeds.
        int code = APIERR_UNKNOWN;
        HttpURLConnection urlConn = null;
        try {
            // The scheme test ignores case; any other URL goes through the plain HTTP path. If an
            // open* helper returns null, the next call throws and the catch below returns 900.
            if (postUrl.toLowerCase(Locale.US).startsWith("https://")) {
                urlConn = openHttpsConnection(postUrl);
            } else {
                urlConn = openHttpConnection(postUrl);
            }
            urlConn.setRequestMethod("POST");
            urlConn.setDoOutput(true);
            if(userPwd != null) {
                // userPwd is encoded with the platform default charset and sent as Base64 without
                // line breaks.
                urlConn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userPwd.getBytes(), Base64.NO_WRAP));
            }
            if(body == null) {
                body = new byte[]{};
            }
            // Writing and closing the stream sends the request body; a null body is sent as zero
            // bytes.
            OutputStream os = new BufferedOutputStream(urlConn.getOutputStream());
            os.write(body);
            os.close();

            // For 4xx and 5xx statuses getInputStream throws, so code keeps the real status while
            // resBuilder gets the exception text instead of the server's body.
            code = urlConn.getResponseCode();
            BufferedReader bufrdr = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String line;
            while ((line = bufrdr.readLine()) != null) {
                // readLine drops each original line ending, and a "\n" is added back after every
                // line, including the last.
                resBuilder.append(line).append("\n");
            }
            bufrdr.close();
            urlConn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            mError = e.toString();
        	// Failure text goes into the caller's buffer after any body lines already read.
        	resBuilder.append(mError);
            if (urlConn != null) urlConn.disconnect();
        }
        return code;
    }

    /**
     * Returns the status code, 900 on failure or 901 when resBuilder is null; unlike doPost,
     * failure text stays only in mError and is not appended to resBuilder.
     */
    public int doGet(String getUrl, ArrayList<MyNameValuePair> nameValuePairs, String userPwd, StringBuilder resBuilder) {
        if(resBuilder == null) {
        	return APIERR_PARAM;
        }

        int code = APIERR_UNKNOWN;
        HttpURLConnection urlConn = null;
        try {
            StringBuilder nvpBuilder = new StringBuilder();
            if(nameValuePairs != null) {
                boolean first = true;
                for(MyNameValuePair pair: nameValuePairs) {
                    if(first) {
                        first = false;
                    } else {
                        nvpBuilder.append("&");
                    }
                    nvpBuilder.append(pair.toUrlEncodeString());
                }
                // A non-null but empty list still adds a bare "?" to the URL.
                getUrl = getUrl + "?" + nvpBuilder.toString();
            }

            if (getUrl.toLowerCase(Locale.US).startsWith("https://")) {
                urlConn = openHttpsConnection(getUrl);
            } else {
                urlConn = openHttpConnection(getUrl);
            }
            urlConn.setRequestMethod("GET");
            urlConn.setDoOutput(false);
            if(userPwd != null) {
                urlConn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userPwd.getBytes(), Base64.NO_WRAP));
            }

            code = urlConn.getResponseCode();
            BufferedReader bufrdr = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String line;
            while ((line = bufrdr.readLine()) != null) {
                resBuilder.append(line).append("\n");
            }
            bufrdr.close();
            urlConn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            mError = e.toString();
            if (urlConn != null) urlConn.disconnect();
        }
        return code;
    }

    /**
     * Returns null if the URL is malformed or opening fails, with the reason left in mError.
     */
    public HttpURLConnection openHttpConnection(String postUrl) {
        HttpURLConnection urlConn = null;
        try {
            urlConn = (HttpURLConnection) new URL(postUrl).openConnection();
            // Redirects are not followed, so a 3xx status reaches the caller as the result code.
            urlConn.setInstanceFollowRedirects(false);
            // The Content-Type header is set on every connection, GET included.
            urlConn.setRequestProperty("Content-Type", mContentType);
            urlConn.setRequestProperty("charset", "utf-8");
            urlConn.setConnectTimeout(mHttpTimeout);
            urlConn.setReadTimeout(mHttpTimeout);
        }  catch (Exception e) {
            e.printStackTrace();
            mError = e.toString();
        }
        return urlConn;
    }

    public HttpsURLConnection openHttpsConnection(String postUrl) {
        HttpsURLConnection urlConn = null;
        try {
            urlConn = (HttpsURLConnection) new URL(postUrl).openConnection();
            urlConn.setInstanceFollowRedirects(false);
            urlConn.setRequestProperty("Content-Type", mContentType);
            urlConn.setRequestProperty("charset", "utf-8");
            urlConn.setConnectTimeout(mHttpTimeout);
            urlConn.setReadTimeout(mHttpTimeout);
            // With the flag off, the platform's default hostname verifier stays in place.
            if (TRUST_ANY_HOSTNAME) {
                urlConn.setHostnameVerifier(new AllAcceptHostNameVerifier());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mError = e.toString();
        }
        return urlConn;
    }

	/***
	 * Host name verifier that accepts hosts passing the platform's default check
	 * or presenting a certificate from the self-signed issuer
	 */
	public class AllAcceptHostNameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Wraps the platform default verifier in a new MyHostNameVerifier on every check.
			return new MyHostNameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).verify(hostname, session);
		}
	}

	/***
	 * Public class for self-signed host
	 */
	public class MyHostNameVerifier implements HostnameVerifier {
	    HostnameVerifier _defaultVerifier;

	    public MyHostNameVerifier(HostnameVerifier defaultVerifier) {
	        _defaultVerifier = defaultVerifier;
	    }

	    @Override
	    public boolean verify(String hostname, SSLSession session) {
	        boolean res = false;
	        try {
	            res = _defaultVerifier.verify(hostname, session);
	            if (res) {
	                return true;
	            }

	            // Check the server's own certificate, the first of the chain: the others are its issuers
	            X509Certificate[] serverCerts = { session.getPeerCertificateChain()[0] };
	            for (X509Certificate cert : serverCerts) {
	                // The subject name is split on "," and then "=", and only exact keys "CN" and
	                // "O" are kept; if either appears more than once, the last one wins.
	                String[] rdns = cert.getSubjectDN().getName().split(",");
	                String common_name = "";
	                String organization = "";
	                for (String s : rdns) {
	                    String[] kv = s.split("=");
	                    if (kv.length > 1) {
	                        if (kv[0].equals("CN")) {
	                            common_name = kv[1];
	                        }
	                        if (kv[0].equals("O")) {
	                            organization = kv[1];
	                        }
	                    }
	                }

	                // Both comparisons are exact and case-sensitive, so the CN must equal the
	                // requested hostname as given.
	                if (common_name.equals(hostname) && organization.equals(SELF_SIGN_CERTIFICATE_ISSUER)) {
	                    res = true;
	                    Log.i(TAG, "HostName verified: " + cert.getSubjectDN().toString());
	                    break;
	                }
	            }
	        } catch (SSLPeerUnverifiedException e) {
	            e.printStackTrace();
	        }
	        return res;
	    }
	}

}
