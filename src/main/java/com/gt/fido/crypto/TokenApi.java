package com.gt.fido.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.gt.common.SdkLog;
import com.gt.rpclientsdk.RPCode;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The token: keys live in the Android keystore ("AndroidKeyStore") under their key tag as alias.
 * EC keys are P-256 and sign with SHA256withECDSA (DER signatures); public keys come out as X.509
 * SubjectPublicKeyInfo. AES keys encrypt with AES/GCM/NoPadding, the output being IV || ciphertext.
 * Simple objects are kept in the token's preference file, private ones encrypted with the device
 * key. Every call answers a TokenApiReturn: ck_rv 0, or one of RPCode's TOKEN_* codes.
 */
public class TokenApi {
	/**
	 * Keys are created and looked up only through this provider, by alias, so the key handles held
	 * here are keystore references.
	 */
	private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
	private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * do_AES_decrypt takes exactly this many leading bytes as the IV, so this must match the IV
	 * length do_AES_encrypt writes in front.
	 */
	private static final int GCM_IV_LENGTH = 12;
	private static final String PREF_SIMPLE_OBJECTS = "gt_token_objects";
	// prefixes of a stored simple object: private (encrypted with the device key) or public
	private static final String SO_PRIVATE = "P:";
	/**
	 * Both prefixes are two characters long, and getSimpleObjectValue strips SO_PUBLIC.length()
	 * from either kind, so they must keep the same length.
	 */
	private static final String SO_PUBLIC = "O:";

	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	private KeyStore mKeyStore;

	public TokenApi(Context context) {
		mContext = context;
	}

	/**
	 * Loads the keystore; on failure every later key call answers its TOKEN_* error.
	 */
	public TokenApi init() {
		try {
			mKeyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
			// If loading fails or init() is never called, mKeyStore stays null, and lookups and
			// deletes fail inside their try with their load or delete code.
			mKeyStore.load(null);
		} catch (Exception e) {
			SdkLog.t(TAG, e);
		}
		return this;
	}

	/*
	 * calculate sha256, return 32 bytes
	 */
	public static byte[] getSHA256(byte[] dataToHash) {
		try {
			// Every Java platform must offer SHA-256, so the null return below is not expected in
			// practice.
			return MessageDigest.getInstance("SHA-256").digest(dataToHash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	// SHA-256 of the string's UTF-8 bytes
	public static byte[] getSHA256(String dataToHash) {
		// A null string throws here; it is not turned into a null hash.
		return getSHA256(dataToHash.getBytes(Charset.forName("UTF-8")));
	}

	public static byte[] genRandomBytes(int length) {
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

	/**
	 * Logs the failure and answers a fresh return with ck_rv and err_desc set and extra left null.
	 */
	private TokenApiReturn error(int ck_rv, String err_desc, Throwable e) {
		SdkLog.w(TAG, ck_rv + ": " + err_desc);
		if (e != null) SdkLog.t(TAG, e);
		TokenApiReturn ret = new TokenApiReturn();
		ret.ck_rv = ck_rv;
		ret.err_desc = err_desc;
		return ret;
	}

	/**
	 * Fills the pair's private and public key from the keystore entry named by its key tag.
	 */
	public TokenApiReturn findECKeyPair_usingKeyTag(ECKeyPair keyPair) {
		TokenApiReturn ret = new TokenApiReturn();
		try {
			KeyStore.Entry entry = mKeyStore.getEntry(keyPair.getPriKeyTag(), null);
			// A missing alias gives a null entry, so it answers KeyNotFound, the same as an alias
			// that holds an AES key.
			if (!(entry instanceof KeyStore.PrivateKeyEntry))
				return error(RPCode.TOKEN_EC_KeyNotFound, "EC key not found: " + keyPair.getPriKeyTag(), null);
			KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
			keyPair.setPrivateKey(keyEntry.getPrivateKey());
			// The keystore keeps the public key only inside the entry's certificate.
			keyPair.setPublicKey(keyEntry.getCertificate().getPublicKey());
		} catch (Exception e) {
			return error(RPCode.TOKEN_EC_LoadKeyException, "EC key load failed", e);
		}
		return ret;
	}

	/**
	 * Generates a P-256 key pair in the keystore under the pair's key tag and fills the pair.
	 */
	public TokenApiReturn generate_KeyPair_EC(ECKeyPair keyPair) {
		TokenApiReturn ret = new TokenApiReturn();
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
			// Only SHA-256 is authorized for this key, so signing with any other digest than
			// SHA256withECDSA fails at init.
			kpg.initialize(new KeyGenParameterSpec.Builder(keyPair.getPriKeyTag(),
					KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
					.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
					.setDigests(KeyProperties.DIGEST_SHA256)
					.build());
			KeyPair kp = kpg.generateKeyPair();
			keyPair.setPrivateKey(kp.getPrivate());
			keyPair.setPublicKey(kp.getPublic());
		} catch (Exception e) {
			return error(RPCode.TOKEN_EC_GenKeyException, "EC key generation failed", e);
		}
		return ret;
	}

	/**
	 * Signs with the private key found by the pair's key tag; extra is the DER signature.
	 */
	public TokenApiReturn doSign_ECDSA(ECKeyPair keyPair, byte[] data) {
		// The lookup runs on every call, so the keys already in the pair are replaced by the
		// keystore's.
		TokenApiReturn ret = findECKeyPair_usingKeyTag(keyPair);
		if (ret.ck_rv != 0)
			return ret;
		try {
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initSign(keyPair.getPrivateKey());
			signature.update(data);
			// A DER P-256 signature has a variable length of at most 72 bytes.
			ret.extra = signature.sign();
		} catch (Exception e) {
			return error(RPCode.TOKEN_EC_GenSignatureException, "ECDSA signing failed", e);
		}
		return ret;
	}

	/**
	 * Verifies a DER signature with the public key found by the pair's key tag.
	 */
	public TokenApiReturn doVerify_ECDSA(ECKeyPair keyPair, byte[] data, byte[] signature) {
		TokenApiReturn ret = findECKeyPair_usingKeyTag(keyPair);
		if (ret.ck_rv != 0)
			return ret;
		try {
			Signature verifier = Signature.getInstance("SHA256withECDSA");
			verifier.initVerify(keyPair.getPublicKey());
			verifier.update(data);
			// A signature that does not match answers VerifySignatureFailed; a malformed DER
			// signature can instead throw and answer VerifySignatureException.
			if (!verifier.verify(signature))
				return error(RPCode.TOKEN_EC_VerifySignatureFailed, "ECDSA signature does not verify", null);
		} catch (Exception e) {
			return error(RPCode.TOKEN_EC_VerifySignatureException, "ECDSA verification failed", e);
		}
		return ret;
	}

	/**
	 * Puts the attestation key of AAID 0019#1005 into the keystore through the native library.
	 */
	public TokenApiReturn importAttestationKey_0019_1005() {
		TokenApiReturn ret = new TokenApiReturn();
		try {
			// A non-zero native code is passed on unchanged as ck_rv.
			int rv = UafCryptoJni.getInstance().importAttestationKey_1005();
			if (rv != 0)
				return error(rv, "attestation key import failed", null);
		} catch (Exception | LinkageError e) {
			return error(RPCode.TOKEN_ATT_ImportKeyException, "attestation key import failed", e);
		}
		return ret;
	}

	/**
	 * Generates a 256-bit AES key in the keystore; extra is the SecretKey.
	 */
	public TokenApiReturn generate_AESKey(String keyAlias) {
		TokenApiReturn ret = new TokenApiReturn();
		try {
			KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
			// The key is authorized only for GCM without padding, matching AES_TRANSFORMATION;
			// other modes fail at cipher init.
			kg.init(new KeyGenParameterSpec.Builder(keyAlias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.setKeySize(256)
					.build());
			ret.extra = kg.generateKey();
		} catch (Exception e) {
			return error(RPCode.TOKEN_AES_GenKeyException, "AES key generation failed", e);
		}
		return ret;
	}

	/**
	 * Finds an AES key in the keystore; extra is the SecretKey.
	 */
	public TokenApiReturn find_AESKey(String keyAlias) {
		TokenApiReturn ret = new TokenApiReturn();
		try {
			KeyStore.Entry entry = mKeyStore.getEntry(keyAlias, null);
			if (!(entry instanceof KeyStore.SecretKeyEntry))
				return error(RPCode.TOKEN_AES_KeyNotFound, "AES key not found: " + keyAlias, null);
			ret.extra = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
		} catch (Exception e) {
			return error(RPCode.TOKEN_AES_LoadKeyException, "AES key load failed", e);
		}
		return ret;
	}

	/**
	 * Encrypts with the named AES key; extra is IV (12 bytes) || ciphertext with its GCM tag.
	 */
	public TokenApiReturn do_AES_encrypt(String keyAlias, byte[] data) {
		TokenApiReturn ret = find_AESKey(keyAlias);
		if (ret.ck_rv != 0)
			return ret;
		try {
			Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
			// The keystore makes the IV itself; it is read back after init.
			cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) ret.extra);
			// The keystore refuses a caller-chosen IV for this key, so the generated one must be
			// read back and stored with the data.
			byte[] iv = cipher.getIV();
			byte[] encrypted = cipher.doFinal(data);
			// For example, 20 plain bytes give 12 IV bytes plus 20 cipher bytes plus a 16-byte
			// tag, 48 bytes in all.
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			ret.extra = out;
		} catch (KeyPermanentlyInvalidatedException e) {
			return error(RPCode.TOKEN_AES_ENC_KeyInvalidatedException, "AES key invalidated", e);
		} catch (Exception e) {
			return error(RPCode.TOKEN_AES_ENC_GeneralException, "AES encryption failed", e);
		}
		return ret;
	}

	/**
	 * Decrypts the output of do_AES_encrypt with the named AES key; extra is the plain bytes.
	 */
	public TokenApiReturn do_AES_decrypt(String keyAlias, byte[] data) {
		TokenApiReturn ret = find_AESKey(keyAlias);
		if (ret.ck_rv != 0)
			return ret;
		try {
			Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
			// The 128-bit tag length must match the tag encrypt produced. Input shorter than 12
			// bytes fails here and answers GeneralException.
			cipher.init(Cipher.DECRYPT_MODE, (SecretKey) ret.extra, new GCMParameterSpec(128, data, 0, GCM_IV_LENGTH));
			ret.extra = cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
		} catch (KeyPermanentlyInvalidatedException e) {
			return error(RPCode.TOKEN_AES_DEC_KeyInvalidatedException, "AES key invalidated", e);
		} catch (BadPaddingException e) {
			// also a GCM tag that does not match (AEADBadTagException)
			return error(RPCode.TOKEN_AES_DEC_BadPaddingException, "AES data or key does not match", e);
		} catch (Exception e) {
			return error(RPCode.TOKEN_AES_DEC_GeneralException, "AES decryption failed", e);
		}
		return ret;
	}

	public TokenApiReturn delete_key(String keyAlias) {
		TokenApiReturn ret = new TokenApiReturn();
		try {
			// Any alias, EC or AES, is deleted through here; a failure answers the AES code either
			// way.
			mKeyStore.deleteEntry(keyAlias);
		} catch (Exception e) {
			return error(RPCode.TOKEN_AES_DelKeyException, "key deletion failed", e);
		}
		return ret;
	}

	private SharedPreferences getObjectStore() {
		return mContext.getSharedPreferences(PREF_SIMPLE_OBJECTS, Context.MODE_PRIVATE);
	}

	/**
	 * Stores value under label, replacing an earlier object; a private one is kept encrypted with
	 * the device key.
	 */
	public TokenApiReturn createSimpleObject(String label, byte[] value, boolean isPrivate) {
		TokenApiReturn ret = new TokenApiReturn();
		if (label == null || label.isEmpty() || value == null)
			return error(RPCode.TOKEN_SB_InvalidParam, "label and value are needed", null);
		try {
			byte[] stored = value;
			if (isPrivate) {
				UafCryptoJni jni = UafCryptoJni.getInstance();
				// A null from the native encryption is made an exception, so it answers
				// SaveException rather than storing nothing.
				stored = jni.aes_encrypt(jni.getDeviceKey(mContext), value);
				if (stored == null)
					throw new GeneralSecurityException("device key encryption failed");
			}
			// For example, the public value {1, 2, 3} is stored as "O:AQID".
			String str = (isPrivate ? SO_PRIVATE : SO_PUBLIC) + Base64.encodeToString(stored, Base64.NO_WRAP);
			// apply() writes to disk in the background, so success is answered before the write
			// lands.
			getObjectStore().edit().putString(label, str).apply();
		} catch (Exception | LinkageError e) {
			return error(RPCode.TOKEN_SB_SaveException, "object not saved: " + label, e);
		}
		return ret;
	}

	/**
	 * Reads the value stored under label; extra is the value's bytes.
	 */
	public TokenApiReturn getSimpleObjectValue(String label) {
		TokenApiReturn ret = new TokenApiReturn();
		try {
			String str = getObjectStore().getString(label, null);
			if (str == null)
				return error(RPCode.TOKEN_SB_ObjectNotFound, "object not found: " + label, null);
			// The prefix is stripped before it is checked, which relies on both prefixes having
			// the same length.
			byte[] value = Base64.decode(str.substring(SO_PUBLIC.length()), Base64.NO_WRAP);
			// A string with neither prefix is decoded and answered as a public value.
			if (str.startsWith(SO_PRIVATE)) {
				UafCryptoJni jni = UafCryptoJni.getInstance();
				value = jni.aes_decrypt(jni.getDeviceKey(mContext), value);
				if (value == null)
					throw new GeneralSecurityException("device key decryption failed");
			}
			ret.extra = value;
		} catch (Exception | LinkageError e) {
			return error(RPCode.TOKEN_SB_ReadException, "object not read: " + label, e);
		}
		return ret;
	}
}
