/*
 * Wraps a raw key handle for an access token, a private key tag and a username, then checks that
 * unwrap returns the same tag and handle only for the same token and the same device key. Changing
 * the ANDROID_ID setting makes unwrap return null, and clearing it leaves UafCryptoJni with no
 * device key, so the device key follows ANDROID_ID.
 */
package com.gt.fido.uafv1.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.crypto.UafCryptoJni;
import com.lorvalia.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A key handle opens only with its app's access token, on the device that made it. */
@RunWith(RobolectricTestRunner.class)
public class RawKeyHandleTest {
    @Test
    public void unwrapsOnlyForItsTokenOnItsDevice() {
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        // The access token is the SHA-256 of an app ID. A token made from any other app ID must
        // make unwrap return null.
        byte[] token = TokenApi.getSHA256("appID");
        byte[] tag = new ECKeyPair().getPriKeyTag().getBytes();
        byte[] keyHandle = new RawKeyHandle(token, tag, "alice".getBytes()).wrap(app);

        RawKeyHandle raw = new RawKeyHandle().unwrap(app, keyHandle, token);
        assertArrayEquals(tag, raw.getUauth_priv());
        assertArrayEquals(keyHandle, raw.getKeyHandle());
        assertNull(new RawKeyHandle().unwrap(app, keyHandle, TokenApi.getSHA256("otherAppID")));

        // another ANDROID_ID gives another device key; no ANDROID_ID, no device key
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertNull(new RawKeyHandle().unwrap(app, keyHandle, token));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertNull(UafCryptoJni.getInstance().getDeviceKey(app));
    }
}
