/*
 * libgtuafcrypto: the native part of com.gt.fido.crypto.UafCryptoJni.
 *
 * It keeps the UafCryptoJni instance for the calls back into Java, derives the device key from the
 * Android device ID, and holds the attestation key of AAID 0019#1005 (a P-256 leaf certificate,
 * its PKCS#8 private key and the CA certificate that signed it), which it hands to
 * UafCryptoJni.keyStoreImportECKeyPair.
 *
 * The key and certificates were made once with openssl:
 *   openssl ecparam -name prime256v1 -genkey -noout -out ca.key
 *   openssl req -x509 -new -key ca.key -sha256 -days 10950 -subj "/O=Lorvalia/CN=Lorvalia FIDO UAF Attestation Root" \
 *     -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" -out ca.pem
 *   openssl ecparam -name prime256v1 -genkey -noout -out leaf.key
 *   openssl req -new -key leaf.key -subj "/O=Lorvalia/OU=Authenticator Attestation/CN=FIDO UAF Authenticator 0019#1005" -out leaf.csr
 *   openssl x509 -req -in leaf.csr -CA ca.pem -CAkey ca.key -CAcreateserial -sha256 -days 10950 -extfile leaf.ext -out leaf.pem
 *     (leaf.ext: basicConstraints=critical,CA:FALSE and keyUsage=critical,digitalSignature)
 *   openssl pkcs8 -topk8 -nocrypt -in leaf.key -outform DER
 * The leaf certificate also ships as the asset 0019#1005.crt, the CA in 0019#1005.json.
 */
#include <jni.h>
#include <string.h>

#define JNI_SUCC 0
#define JNI_ERR_NO_CALLBACK 1
#define JNI_ERR_DEVICE_ID 2
#define JNI_ERR_HASH 3
#define PD_KEY_IMPORT_KEY_FAIL 20427

static const char *ATT_KEY_ALIAS_1005 = "ecdsa_pri.ATT_0019_1005";

/* Mixed into the device ID before hashing, so the device key differs from a bare hash of the ID. */
static const char DEVICE_KEY_SALT[] = "gtuafcrypto.device-key.v1";

/* PKCS#8 DER of the 0019#1005 attestation private key (P-256) */
static const unsigned char ATT_PRIKEY_1005[] = {
	0x30, 0x81, 0x87, 0x02, 0x01, 0x00, 0x30, 0x13, 0x06, 0x07, 0x2a, 0x86,
	0x48, 0xce, 0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, 0x86, 0x48, 0xce, 0x3d,
	0x03, 0x01, 0x07, 0x04, 0x6d, 0x30, 0x6b, 0x02, 0x01, 0x01, 0x04, 0x20,
	0x8f, 0x78, 0x7c, 0xf5, 0x68, 0x17, 0x2a, 0x40, 0xca, 0x7d, 0x37, 0x14,
	0x24, 0x20, 0x9b, 0x76, 0x03, 0xe4, 0xa7, 0x2c, 0x9a, 0x84, 0x71, 0xa5,
	0x7e, 0xab, 0xa9, 0xd9, 0x2a, 0x18, 0x03, 0x90, 0xa1, 0x44, 0x03, 0x42,
	0x00, 0x04, 0x1a, 0xd8, 0x6e, 0x28, 0xf5, 0x9e, 0x53, 0x86, 0xdc, 0x32,
	0x26, 0x84, 0x86, 0x0d, 0x1b, 0x11, 0xf2, 0x38, 0x97, 0xbe, 0x72, 0x88,
	0x74, 0xcd, 0xcf, 0x4c, 0xb7, 0xae, 0xbc, 0xe5, 0x6d, 0x61, 0xbd, 0x50,
	0x92, 0x1e, 0xb5, 0x40, 0xf8, 0x4e, 0xf5, 0xe1, 0x26, 0x04, 0xb7, 0x57,
	0x98, 0x94, 0xf2, 0xc3, 0x15, 0xb6, 0x66, 0x8f, 0xd0, 0x01, 0x95, 0x3d,
	0x1b, 0xe8, 0xe3, 0x57, 0xf9, 0x60,
};

/* leaf certificate of 0019#1005, DER in Base64 */
static const char *ATT_CERT_1005 =
	"MIICBjCCAaygAwIBAgIUfr/ZtV+hzoPgLR0iTd2HlnX5axMwCgYIKoZIzj0EAwIwQDERMA8G"
	"A1UECgwITG9ydmFsaWExKzApBgNVBAMMIkxvcnZhbGlhIEZJRE8gVUFGIEF0dGVzdGF0aW9u"
	"IFJvb3QwIBcNMjYxMjEzMDQzMTAzWhgPMjA1NjEyMDUwNDMxMDNaMGIxETAPBgNVBAoMCExv"
	"cnZhbGlhMSIwIAYDVQQLDBlBdXRoZW50aWNhdG9yIEF0dGVzdGF0aW9uMSkwJwYDVQQDDCBG"
	"SURPIFVBRiBBdXRoZW50aWNhdG9yIDAwMTkjMTAwNTBZMBMGByqGSM49AgEGCCqGSM49AwEH"
	"A0IABBrYbij1nlOG3DImhIYNGxHyOJe+coh0zc9Mt6685W1hvVCSHrVA+E714SYEt1eYlPLD"
	"FbZmj9ABlT0b6ONX+WCjYDBeMAwGA1UdEwEB/wQCMAAwDgYDVR0PAQH/BAQDAgeAMB0GA1Ud"
	"DgQWBBS0VmaEHZrOfuIdw+ArdMcIQstCCzAfBgNVHSMEGDAWgBRBH88acJ2eLdYTxLPt7fXc"
	"nRyIqjAKBggqhkjOPQQDAgNIADBFAiAhIwRbgjsXgHWhy+uuk+5pCBL9iRy/UnmyDQ06ncIW"
	"IAIhAP8TZs/CGJhsw8EhIyCMNb6jeRgO3izcKNMLOGlaOHzb";

/* CA certificate that signed the leaf, DER in Base64 */
static const char *ATT_CACERT_1005 =
	"MIIB6DCCAY2gAwIBAgIUF12pr9YoMmInoHMG8XIuMeM2z7kwCgYIKoZIzj0EAwIwQDERMA8G"
	"A1UECgwITG9ydmFsaWExKzApBgNVBAMMIkxvcnZhbGlhIEZJRE8gVUFGIEF0dGVzdGF0aW9u"
	"IFJvb3QwIBcNMjYxMjEzMDQzMTAzWhgPMjA1NjEyMDUwNDMxMDNaMEAxETAPBgNVBAoMCExv"
	"cnZhbGlhMSswKQYDVQQDDCJMb3J2YWxpYSBGSURPIFVBRiBBdHRlc3RhdGlvbiBSb290MFkw"
	"EwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEPlwpqjzTs0DGbPvpTxLHAKck1GXflNvoVyPYrVl4"
	"P+Qt6q2DV2bG9tVIC5gedcinnci5kGXEef6HRmUhZxSN/KNjMGEwHQYDVR0OBBYEFEEfzxpw"
	"nZ4t1hPEs+3t9dydHIiqMB8GA1UdIwQYMBaAFEEfzxpwnZ4t1hPEs+3t9dydHIiqMA8GA1Ud"
	"EwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMAoGCCqGSM49BAMCA0kAMEYCIQDs+bo6v7YW"
	"rMkuiFwaACnkB8GAUW4nLohuwHYeXtUByAIhAKTiB8xobh0Y1Z1Hx1qeBj06Jz3KZJ3T0hcE"
	"DdKwuNTk";

/* the UafCryptoJni instance given by JniInitJavaCallback (a global reference) */
static jobject g_callback = NULL;

static int clear_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

JNIEXPORT jstring JNICALL
Java_com_gt_fido_crypto_UafCryptoJni_stringFromJNI(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, "Hello from libgtuafcrypto");
}

JNIEXPORT jint JNICALL
Java_com_gt_fido_crypto_UafCryptoJni_JniInitJavaCallback(JNIEnv *env, jclass clazz, jobject obj)
{
	if (obj == NULL)
		return JNI_ERR_NO_CALLBACK;
	if (g_callback != NULL)
		(*env)->DeleteGlobalRef(env, g_callback);
	g_callback = (*env)->NewGlobalRef(env, obj);
	return g_callback == NULL ? JNI_ERR_NO_CALLBACK : JNI_SUCC;
}

/* device key = SHA-256(getAndroidDeviceId() || DEVICE_KEY_SALT), hashed by UafCryptoJni.getSHA256 */
JNIEXPORT jint JNICALL
Java_com_gt_fido_crypto_UafCryptoJni_JniGetDeviceKey(JNIEnv *env, jclass clazz, jbyteArray inOut_DeviceKey)
{
	if (g_callback == NULL)
		return JNI_ERR_NO_CALLBACK;
	if (inOut_DeviceKey == NULL || (*env)->GetArrayLength(env, inOut_DeviceKey) < 32)
		return JNI_ERR_HASH;

	jclass cls = (*env)->GetObjectClass(env, g_callback);
	jmethodID getId = (*env)->GetMethodID(env, cls, "getAndroidDeviceId", "()[B");
	jmethodID sha256 = (*env)->GetMethodID(env, cls, "getSHA256", "([B)[B");
	if (clear_exception(env) || getId == NULL || sha256 == NULL)
		return JNI_ERR_NO_CALLBACK;

	jbyteArray id = (jbyteArray) (*env)->CallObjectMethod(env, g_callback, getId);
	if (clear_exception(env) || id == NULL || (*env)->GetArrayLength(env, id) == 0)
		return JNI_ERR_DEVICE_ID;

	jsize idLen = (*env)->GetArrayLength(env, id);
	jsize saltLen = (jsize) (sizeof(DEVICE_KEY_SALT) - 1);
	jbyteArray data = (*env)->NewByteArray(env, idLen + saltLen);
	if (data == NULL) {
		clear_exception(env);
		return JNI_ERR_HASH;
	}
	jbyte *idBytes = (*env)->GetByteArrayElements(env, id, NULL);
	(*env)->SetByteArrayRegion(env, data, 0, idLen, idBytes);
	(*env)->ReleaseByteArrayElements(env, id, idBytes, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, data, idLen, saltLen, (const jbyte *) DEVICE_KEY_SALT);

	jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, g_callback, sha256, data);
	if (clear_exception(env) || hash == NULL || (*env)->GetArrayLength(env, hash) != 32)
		return JNI_ERR_HASH;

	jbyte key[32];
	(*env)->GetByteArrayRegion(env, hash, 0, 32, key);
	(*env)->SetByteArrayRegion(env, inOut_DeviceKey, 0, 32, key);
	memset(key, 0, sizeof(key));
	return JNI_SUCC;
}

JNIEXPORT jint JNICALL
Java_com_gt_fido_crypto_UafCryptoJni_JniImportAttestationKey_11005(JNIEnv *env, jclass clazz)
{
	if (g_callback == NULL)
		return PD_KEY_IMPORT_KEY_FAIL;

	jclass cls = (*env)->GetObjectClass(env, g_callback);
	jmethodID import = (*env)->GetMethodID(env, cls, "keyStoreImportECKeyPair",
			"(Ljava/lang/String;[BLjava/lang/String;Ljava/lang/String;)I");
	if (clear_exception(env) || import == NULL)
		return PD_KEY_IMPORT_KEY_FAIL;

	jbyteArray sk = (*env)->NewByteArray(env, (jsize) sizeof(ATT_PRIKEY_1005));
	if (sk == NULL) {
		clear_exception(env);
		return PD_KEY_IMPORT_KEY_FAIL;
	}
	(*env)->SetByteArrayRegion(env, sk, 0, (jsize) sizeof(ATT_PRIKEY_1005), (const jbyte *) ATT_PRIKEY_1005);
	jstring alias = (*env)->NewStringUTF(env, ATT_KEY_ALIAS_1005);
	jstring leaf = (*env)->NewStringUTF(env, ATT_CERT_1005);
	jstring ca = (*env)->NewStringUTF(env, ATT_CACERT_1005);

	jint rv = (*env)->CallIntMethod(env, g_callback, import, alias, sk, leaf, ca);
	if (clear_exception(env))
		return PD_KEY_IMPORT_KEY_FAIL;
	return rv;
}
