/*
 * Thin wrappers over Android's Base64: the url* methods use the URL-safe alphabet with no line
 * breaks and no trailing '=' padding, while the rootCert* pair uses the standard alphabet with
 * padding, also without line breaks.
 */
package com.gt.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Util {

    /*** WebSafe Base64 encode */
    public static String urlEncode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String urlEncodeFromString(String str) {
        String base64 = null;
        try {
            // Java requires every platform to support UTF-8, so the null return through the catch
            // is not reached in practice.
            base64 = Base64.encodeToString(str.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base64;
    }

    /*** WebSafe Base64 decode from String */
    public static byte[] urlDecode(String str) {
        // Malformed input makes Base64.decode throw IllegalArgumentException; neither this method
        // nor urlDecodeToString catches it, so callers must.
        return Base64.decode(str, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /*** WebSafe Base64 decode to String */
    public static String urlDecodeToString(String str) {
        String ret = null;
        try {
            byte[] b = Base64.decode(str, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            ret = new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*** Standard Base64 encode */
    public static String rootCertEncode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /*** Standard Base64 decode */
    public static byte[] rootCertDecode(String str) {
        return Base64.decode(str, Base64.NO_WRAP);
    }

}
