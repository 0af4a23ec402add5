/*
 * Holds RSA key handles and the public modulus and exponent bytes, and derives two values from
 * them: a DER SEQUENCE of two INTEGERs and a base64url ID hashed from the modulus. After
 * setNotFound, both getters return null.
 */
package com.gt.fido.crypto;

import com.gt.common.Base64Util;

/**
 * RSA Key Pair Container
 */
public class RsaKeyPair {
    public Long privatekey_handle;
    public Long publickey_handle;
    public byte[] publickey_mod;
    public byte[] publickey_exp;

    public void setNotFound() {
        privatekey_handle = null;
        publickey_handle = null;
        publickey_mod = null;
        publickey_exp = null;
    }

    public byte[] getPubkeyDER() {
        if (publickey_mod == null || publickey_exp == null) {
            return null;
        }

        // The INTEGER constructor may strip leading zeros or prepend 0x00 (e.g. a modulus starting
        // 0xC3). When it does, it zeroes the array passed in, here publickey_mod itself.
        Asn1Object m = new Asn1Object(Asn1Object.INTEGER, publickey_mod);
        Asn1Object e = new Asn1Object(Asn1Object.INTEGER, publickey_exp);
        Asn1Object seq = new Asn1Object();
        // The children set the SEQUENCE bits, giving SEQUENCE { modulus, exponent }.
        seq.addSubObject(m).addSubObject(e);

        return seq.toDER();
    }

    public String getPubkeyID() {
        if (publickey_mod == null) {
            return null;
        }

        // Only the modulus is hashed, so the exponent has no effect on the ID.
        return Base64Util.urlEncode(TokenApi.getSHA256(publickey_mod));
    }

}
