/*
 * Holds one name/value pair, which MyHttpClient turns into query strings and form bodies.
 */
package com.gt.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MyNameValuePair {

    private String mName;
    private String mValue;

    public MyNameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        // Gives the raw, unescaped "name=value" form, or null when either part is null.
        if (mName != null && mValue != null) {
            return mName + "=" + mValue;
        } else {
            return null;
        }
    }

    public String toUrlEncodeString() {
        if (mName != null && mValue != null) {
            try {
                // Both parts are form-encoded as UTF-8, so ("a b","x&y") gives "a+b=x%26y"; null
                // in either part gives null.
                return URLEncoder.encode(mName, "UTF-8") + "=" + URLEncoder.encode(mValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
