package com.gt.fido.uafv1.core;

import android.util.Base64;

public class FidoUtil {

    /**
     * Replaces every escaped slash "\/" in a JSON string with "/".
     */
    public static String removeUrlBackslash(String str){
        // Looping repeats the replacement until no "\/" remains.
        while(str.contains("\\/")){
            str = str.replace("\\/", "/");
        }

        return str;
    }

    /**
     * Encodes the rootCert extracted from
     * X509Certificate.getEncoded() using the standard Base64 string encoding.
     */
    public static String base64encode_rootCert(byte[] rootCert){
        // Flag 0 is default Base64 with padding and line wrapping.
        return Base64.encodeToString(rootCert, Base64.DEFAULT);
    }

    /**
     * Decodes a rootCert encoded with the standard Base64 string encoding.
     */
    public static byte[] base64decode_rootCert(String rootCert){
        return Base64.decode(rootCert, Base64.DEFAULT);
    }

    /**
     * base64-url encoding (flags 11: URL-safe, no wrap, no padding)
     */
    public static String base64encode_url(byte[] data){
        // The same flags must be used on both sides, or the decoded bytes will not match.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * base64-url decoding (flags 11: URL-safe, no wrap, no padding)
     */
    public static byte[] base64decode_url(String base64){
        return Base64.decode(base64, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
