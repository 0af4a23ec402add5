/*
 * Wraps the native library gtuafcrypto and adds Java crypto helpers for the FIDO UAF code.
 * getInstance builds the single instance and hands it to native code through JniInitJavaCallback,
 * so native code can call back into its public methods. getDeviceKey fetches a 32-byte key from
 * native code and records the application context, which getAndroidDeviceId needs, so getDeviceKey
 * must run first. aes_encrypt and aes_decrypt share one byte layout, the IV followed by the
 * ciphertext. keyStoreImportECKeyPair turns a PKCS#8 EC key and two Base64 certificates into an
 * AndroidKeyStore entry.
 */
package com.gt.fido.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import com.gt.common.SdkLog;
import com.gt.rpclientsdk.RPCode;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a singleton JNI Interface
 * 
 * The underlying jni lib is: libgtuafcrypto.so
 * 
 */
public class UafCryptoJni {
	static {
		// Runs once, when the class is first initialized; if the library cannot be loaded, an
		// UnsatisfiedLinkError is thrown and no method of this class can be used.
		System.loadLibrary("gtuafcrypto");
	}

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Native calls report success as 0, so JNI_SUCC is compared against their return values and is
	 * also the success code of keyStoreImportECKeyPair.
	 */
	private static final int JNI_SUCC = 0;
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static UafCryptoJni mInstance = null;
	private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
	/**
	 * Assigned only in getDeviceKey, as the application context rather than the caller's context;
	 * until then it is null.
	 */
	private Context mContext;

	public native static String stringFromJNI();

	// return != 0 : has error
	private static native int JniGetDeviceKey(byte[] inOut_DeviceKey);

	// return != 0 : has error
	private static native int JniInitJavaCallback(UafCryptoJni obj);

	// return != 0 : has error
	private static native int JniImportAttestationKey_1005();

	private UafCryptoJni() {
	}

	public static UafCryptoJni getInstance() {
		if (mInstance == null) {
			mInstance = new UafCryptoJni();
			// Runs only when the instance is first created, so native code is registered with
			// exactly this object; the native return code is not checked.
			JniInitJavaCallback(mInstance);
		}
		return mInstance;
	}

	/*
	 * a test function that will be called by native code
	 */
	public void test1(int a) {
		SdkLog.d(TAG, "test1() = " + a);
	}

	// get android device ID as UTF-8 bytes
	public byte[] getAndroidDeviceId() {
		// mContext must already be set by getDeviceKey, otherwise getContentResolver is called on
		// null and throws NullPointerException.
		String android_id = Settings.Secure.getString(
				mContext.getContentResolver(), 
				Settings.Secure.ANDROID_ID);
		
		return android_id.getBytes(Charset.forName("UTF-8"));
	}
	
	/**
	 * fetch the 32-byte device key from native code, return null on error
	 */
	public byte[] getDeviceKey(Context context) {
		byte[] ret = null;
		// Stores the context here so that a later getAndroidDeviceId call, from Java or from
		// native code through the registered instance, can reach Settings.
		mContext = context.getApplicationContext();
		// Native code fills this fixed 32-byte buffer in place; it is returned only when the
		// native call reports 0, otherwise the method returns null.
		byte[] b = new byte[32];
		int rv = JniGetDeviceKey(b);
		if (rv == JNI_SUCC) {
			ret = b;
		}
		return ret;
	}
	
	/*
	 * calculate sha256, return 32 bytes
	 */
    public byte[] getSHA256(byte[] dataToHash){
    	byte[] result = null;
    	try {
			// Any exception is printed and the method returns null instead of a 32-byte digest.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			result = md.digest(dataToHash);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return result;
    }
    
	/*
	 * return null if error, else return encrypted data, later used with aes_decrypt()
	 */
	public byte[] aes_encrypt(byte[] deviceKey, byte[] dataToEncrypt) {
		byte[] ret = null;
		try {
			// Only 32-byte keys are accepted, so the cipher is always AES-256; a wrong length or
			// empty data returns null without touching the cipher.
			if (deviceKey == null || deviceKey.length != 32)
				return ret;
			if (dataToEncrypt == null || dataToEncrypt.length == 0)
				return ret;

			SecretKeySpec skey = new SecretKeySpec(deviceKey, 0, deviceKey.length, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			// No IV is passed, so the provider generates a random one, and encrypting the same
			// data twice gives different output.
			cipher.init(Cipher.ENCRYPT_MODE, skey);
			byte[] encryptedData = cipher.doFinal(dataToEncrypt);
			byte[] iv = cipher.getIV();

			// store iv in byte array
			ret = new byte[iv.length + encryptedData.length];
			System.arraycopy(iv, 0, ret, 0, iv.length);
			// Example: 20 bytes of data are padded to 32 bytes of ciphertext, so the result is 16
			// IV bytes plus 32, or 48 bytes.
			System.arraycopy(encryptedData, 0, ret, iv.length, encryptedData.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * decrypt data encrypted by aes_encrypt()
	 */
	public byte[] aes_decrypt(byte[] deviceKey, byte[] dataToDecrypt) {
		byte[] ret = null;
		if (deviceKey == null || deviceKey.length != 32)
			return ret;
		// Input must hold the 16-byte IV plus at least one byte of ciphertext; with 48 bytes, the
		// first 16 become the IV and the other 32 are decrypted.
		if (dataToDecrypt == null || dataToDecrypt.length <= 16)
			return ret;

		try {
			SecretKeySpec skey = new SecretKeySpec(deviceKey, 0, deviceKey.length, "AES");
			byte[] iv = new byte[16];
			byte[] encryptedData = new byte[dataToDecrypt.length - 16];
			// read iv from byte array
			System.arraycopy(dataToDecrypt, 0, iv, 0, iv.length);
			System.arraycopy(dataToDecrypt, iv.length, encryptedData, 0, encryptedData.length);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			IvParameterSpec ivParams = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, skey, ivParams);
			// A padding failure, for example from a wrong key or altered bytes, throws here and
			// the method returns null.
			ret = cipher.doFinal(encryptedData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	// return != 0 : has error
	public int importAttestationKey_1005() {
		return JniImportAttestationKey_1005();
	}

	/**
	 * import an EC private key with its certificate chain into the Android keystore
	 */
	@TargetApi(23)
	public int keyStoreImportECKeyPair(String attestationKeyAlias, byte[] skbytes, String leafCertInBase64,
			String cacertInBase64) {
		// Every exception in the import maps to this single code, so a caller cannot tell which
		// step failed.
		int PD_KEY_IMPORT_KEY_FAIL = RPCode.TOKEN_ATT_ImportKeyExceptionJni;
		try {
			// private key
			PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(skbytes);
			KeyFactory fty = KeyFactory.getInstance("EC");
			// skbytes must be a PKCS#8-encoded EC private key; any other encoding makes
			// generatePrivate throw.
			PrivateKey privateKey = fty.generatePrivate(ks);

			// public key, imported by cert chain
			X509Certificate[] chain = getAttestationCertChain(leafCertInBase64, cacertInBase64);

			// The stored key may only sign and verify, with SHA-256 as its only allowed digest.
			KeyProtection kp = new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
					.setDigests(KeyProperties.DIGEST_SHA256).build();
			KeyStore.PrivateKeyEntry keyEntry = new KeyStore.PrivateKeyEntry(privateKey, chain);

			// import to keystore
			KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
			// A KeyStore must be loaded before use; for AndroidKeyStore, null is passed because it
			// takes no stream or password.
			keyStore.load(null);
			// An existing entry under the same alias is replaced.
			keyStore.setEntry(attestationKeyAlias, keyEntry, kp);

			SdkLog.d(TAG, "imported keypair: " + attestationKeyAlias);

			X509Certificate cert_first = chain[0];
			PublicKey publicKey = cert_first.getPublicKey();
		} catch (Exception e) {
			e.printStackTrace();
			return PD_KEY_IMPORT_KEY_FAIL;
		}
		return JNI_SUCC;
	}

	/*
	 * convert from base64 string to certificates
	 */
	public X509Certificate[] getAttestationCertChain(String certLeafInBase64, String certCAInBase64) {
		X509Certificate[] ret = null;
		try {
			// cert 1
			byte[] certle = Base64.decode(certLeafInBase64, Base64.DEFAULT);
			ByteArrayInputStream ba_crt1 = new ByteArrayInputStream(certle);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate crt1 = (X509Certificate) cf.generateCertificate(ba_crt1);
			// cert 2
			byte[] certcabytes = Base64.decode(certCAInBase64, Base64.DEFAULT);
			ByteArrayInputStream ba_crt2 = new ByteArrayInputStream(certcabytes);
			X509Certificate crt2 = (X509Certificate) cf.generateCertificate(ba_crt2);

			// The leaf certificate comes first, then the CA certificate, and the chain built for
			// keystore import relies on this order.
			ret = new X509Certificate[] { crt1, crt2 };
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

}
