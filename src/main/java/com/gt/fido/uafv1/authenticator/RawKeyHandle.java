package com.gt.fido.uafv1.authenticator;

import android.content.Context;

import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.crypto.UafCryptoJni;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The raw key handle of one registration:
 * KHAccessToken (32 bytes) | UAuth.priv, the key tag (ECKeyPair.getKeyTagLength() bytes) |
 * size of username (1 byte) | username.
 * It is wrapped with the device key (UafCryptoJni.getDeviceKey and aes_encrypt), and the wrapped
 * bytes are the key handle that the ASM stores; their SHA-256 is the keyID.
 */
public class RawKeyHandle {
    /**
     * unwrap compares exactly this many leading bytes with the caller's token.
     */
    private static final int KH_ACCESS_TOKEN_LENGTH = 32;

    private byte[] khAccessToken;
    private byte[] uauth_priv;
    private byte[] username;
    private byte[] keyHandle;

    public RawKeyHandle() {
    }

    public RawKeyHandle(byte[] khAccessToken, byte[] uauthPriv, byte[] username) {
        this.khAccessToken = khAccessToken;
        this.uauth_priv = uauthPriv;
        this.username = username;
    }

    /**
     * Returns the wrapped key handle, or null when the device key can't be had.
     */
    public byte[] wrap(Context context) {
        // The username length goes in a single byte, so the username must be at most 255 bytes to
        // be read back correctly.
        ByteBuffer raw = ByteBuffer.allocate(khAccessToken.length + uauth_priv.length + 1 + username.length);
        raw.put(khAccessToken).put(uauth_priv).put((byte) username.length).put(username);

        UafCryptoJni jni = UafCryptoJni.getInstance();
        keyHandle = jni.aes_encrypt(jni.getDeviceKey(context), raw.array());
        return keyHandle;
    }

    /**
     * Fills this from a wrapped key handle; returns null when it does not unwrap with this
     * device's key or was not made for khAccessToken.
     */
    public RawKeyHandle unwrap(Context context, byte[] keyHandle, byte[] khAccessToken) {
        UafCryptoJni jni = UafCryptoJni.getInstance();
        byte[] raw = jni.aes_decrypt(jni.getDeviceKey(context), keyHandle);
        int tagLength = ECKeyPair.getKeyTagLength();
        // The minimum is token, key tag and length byte; anything shorter is rejected before
        // slicing.
        if (raw == null || raw.length < KH_ACCESS_TOKEN_LENGTH + tagLength + 1)
            return null;

        byte[] token = Arrays.copyOfRange(raw, 0, KH_ACCESS_TOKEN_LENGTH);
        // A handle made for another token answers null, and nothing of this object is changed.
        if (!Arrays.equals(token, khAccessToken))
            return null;

        this.khAccessToken = token;
        // Only the token and key tag are read back; the username part is left in the raw bytes.
        this.uauth_priv = Arrays.copyOfRange(raw, KH_ACCESS_TOKEN_LENGTH, KH_ACCESS_TOKEN_LENGTH + tagLength);
        this.keyHandle = keyHandle;
        return this;
    }

    public byte[] getKhAccessToken() {
        return khAccessToken;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public byte[] getUauth_priv() {
        return uauth_priv;
    }
}
