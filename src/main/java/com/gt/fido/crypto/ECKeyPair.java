/*
 * Holds an EC public and private key alongside a string tag for the private key, filled in through
 * setters after construction. The no-argument constructor builds the tag from PRIKEY_TAG_PREFIX
 * plus the current millisecond count.
 */
package com.gt.fido.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * ECC/ECDSA Key Pair Container
 */

public class ECKeyPair {

	public static final String PRIKEY_TAG_PREFIX = "ecdsa_pri.";
	public static final String PUBKEY_TAG_PREFIX = "ecdsa_pub.";

	private String priKeyTag;
	private PublicKey publicKey;
	private PrivateKey privateKey;

	public ECKeyPair() {
		super();
		// Two pairs created within the same millisecond get identical tags.
		priKeyTag = PRIKEY_TAG_PREFIX + System.currentTimeMillis();
	}

	public ECKeyPair(String priKeyTag) {
		super();
		this.priKeyTag = priKeyTag;
	}

	public String getPriKeyTag() {
		return priKeyTag;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}


	/**
	 * Returns null until setPublicKey has been called.
	 */
	public byte[] getPubkey_DER() {
		return publicKey == null ? null : publicKey.getEncoded();
	}

	/**
	 * Builds a throwaway pair because the tag length varies with the digit count of the time: the
	 * 10-byte prefix plus those digits.
	 */
	public static int getKeyTagLength() {
		return (new ECKeyPair()).getPriKeyTag().getBytes().length;
	}

	public byte[] getPubkey_RAW() {
        return null;
    }	
}
