/*
 * Runs whole UAF client operations through UAFClient.processRequest, using request intents built
 * here: registration, authentication with and without a transaction, deregistration, discovery and
 * policy checks. It then decodes the response message and verifies the TLV assertion with standard
 * Java crypto. process starts each request on a worker thread. While the worker is blocked,
 * process plays the user by confirming any transaction screen and passing each new biometric
 * prompt, and it idles the main looper between checks. The request builders share header, which
 * carries the facet ID as appID, and one test swaps header out to send requests with no appID.
 */
package com.gt.fido.uafv1.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.widget.TextView;

import com.gt.common.Base64Util;
import com.gt.fido.crypto.TokenApi;
import com.gt.fido.uafv1.authenticator.TCDisplayActivity;
import com.gt.fido.uafv1.core.AuthenticatorInfo;
import com.gt.fido.uafv1.core.ChannelBinding;
import com.gt.fido.uafv1.core.Policy;
import com.gt.fido.uafv1.core.TLVStructure;
import com.gt.fido.uafv1.core.UAFMessage;
import com.gt.fido.uafv1.core.metadata.MetadataStatement;
import com.lorvalia.host.Host;
import com.lorvalia.uafv1.client.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

/**
 * The UAF client's jobs through UAFClient.processRequest, with request messages made here as a UAF
 * server makes them; the user answers the transaction display and BiometricPrompt.
 */
@RunWith(RobolectricTestRunner.class)
public class UAFClientTest {
    /**
     * Two-byte TLV tags looked up in the assertions: key registration data, signed data,
     * signature, key ID, public key and transaction content hash.
     */
    private static final short TAG_UAFV1_KRD = 0x3E03, TAG_UAFV1_SIGNED_DATA = 0x3E04, TAG_SIGNATURE = 0x2E06,
            TAG_KEYID = 0x2E09, TAG_PUB_KEY = 0x2E0C, TAG_TRANSACTION_CONTENT_HASH = 0x2E10;
    /**
     * Accepts only the authenticator with aaid 0019#1005, which the discovery test shows to be the
     * one available.
     */
    private static final String OUR_POLICY = "{\"accepted\":[[{\"aaid\":[\"0019#1005\"]}]]}";
    private Application app;
    /**
     * The upv, appID and serverData members of the operation header, which regRequest and
     * authRequest splice into each message.
     */
    private String header;
    /**
     * The text last shown on the transaction screen, set by process when it confirms that screen.
     */
    private String shownTransaction;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        AppContext.setContext(app);
        // The facet ID computed for the app's own package becomes the appID of every request.
        String facetID = UAFClient.getFacetIDAndroid(app, app.getPackageName());
        header = "\"upv\":{\"major\":1,\"minor\":0},\"appID\":\"" + facetID + "\",\"serverData\":\"sd1\"";
    }

    /** Hands the request to UAFClient as RPClient does, on a worker thread, and acts as the user. */
    private Intent process(String type, String uafProtocolMessage, String... additionalData) throws Exception {
        // The UAFIntentType extra selects the operation, such as UAF_OPERATION, CHECK_POLICY or
        // DISCOVER.
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_client+json");
        intent.putExtra("UAFIntentType", type);
        // The message extra wraps the protocol message in a UAFMessage, with the first
        // additionalData value, if there is one, as its additional data. DISCOVER passes a null
        // message, so it sends no message extra.
        if (uafProtocolMessage != null) intent.putExtra("message", new UAFMessage(uafProtocolMessage,
                additionalData.length > 0 ? additionalData[0] : null).toString());
        // Channel bindings are sent with all four values null.
        intent.putExtra("channelBindings", new ChannelBinding(null, null, null, null).toString());
        Thread worker = new Thread(() -> new UAFClient().processRequest(intent));
        worker.start();
        // A prompt that is already current before the request starts counts as answered, so it is
        // not answered a second time.
        BiometricPrompt answered = ShadowBiometricPrompt.getCurrentPrompt();
        while (worker.isAlive()) {
            // The worker counts as waiting for the user only while it is in a timed wait. At that
            // point any started activity is treated as the transaction screen and confirmed, and a
            // prompt not seen before is passed once.
            if (worker.getState() == Thread.State.TIMED_WAITING) {
                Intent started = shadowOf(app).getNextStartedActivity();
                if (started != null) {
                    TCDisplayActivity tc = Robolectric.buildActivity(TCDisplayActivity.class, started).setup().get();
                    shownTransaction = ((TextView) tc.findViewById(R.id.tc_text)).getText().toString();
                    tc.findViewById(R.id.btn_tc_confirm).performClick();
                }
                BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
                if (prompt != null && prompt != answered) {
                    answered = prompt;
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                }
            }
            // Each round idles the main looper so that UI work posted by the worker runs, then
            // waits up to 10 ms for the worker to end.
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        // The returned intent is the same object that processRequest was given, and the tests read
        // the response extras from it.
        return intent;
    }

    /**
     * Parses the message extra as a UAFMessage and returns the first object of its protocol
     * message array.
     */
    private static JSONObject response(Intent intent) throws Exception {
        String message = new UAFMessage().parse(intent.getStringExtra("message")).getUafProtocolMessage();
        return new JSONArray(message).getJSONObject(0);
    }

    /**
     * Takes the first assertion, decodes it from URL-safe Base64 and parses it as TLV starting at
     * offset 0.
     */
    private static TLVStructure assertion(JSONObject response) throws Exception {
        String assertion = response.getJSONArray("assertions").getJSONObject(0).getString("assertion");
        return new TLVStructure().parse(Base64Util.urlDecode(assertion), 0);
    }

    /**
     * Checks the signature value stored under TAG_SIGNATURE against the raw data of signedData,
     * using SHA256withECDSA and the given key.
     */
    private static boolean verifies(PublicKey key, TLVStructure signedData, TLVStructure assertion) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signedData.getRawData());
        return verifier.verify(assertion.findTag(TAG_SIGNATURE).getValue());
    }

    /**
     * The challenge is URL-safe Base64 text and the username is fixed to alice. The policy JSON is
     * inserted as is, without quotes.
     */
    private String regRequest(String policy) {
        return "[{\"header\":{" + header + ",\"op\":\"Reg\"},\"challenge\":\"cmVnLWNoYWxsZW5nZQ\","
                + "\"username\":\"alice\",\"policy\":" + policy + "}]";
    }

    /**
     * A null transaction leaves the transaction member out. Otherwise one text/plain entry carries
     * the text, encoded in URL-safe Base64. The policy is always OUR_POLICY.
     */
    private String authRequest(String transaction) {
        return "[{\"header\":{" + header + ",\"op\":\"Auth\"},\"challenge\":\"YXV0aC1jaGFsbGVuZ2U\","
                + (transaction == null ? "" : "\"transaction\":[{\"contentType\":\"text/plain\",\"content\":\""
                + Base64Util.urlEncodeFromString(transaction) + "\"}],") + "\"policy\":" + OUR_POLICY + "}]";
    }

    /** Registers and returns the key registration data. */
    private TLVStructure register() throws Exception {
        Intent intent = process("UAF_OPERATION", regRequest(OUR_POLICY));
        // errorCode defaults to -1, so a missing extra fails this check instead of passing as 0.
        assertEquals(0, intent.getIntExtra("errorCode", -1));
        return assertion(response(intent)).findTag(TAG_UAFV1_KRD);
    }

    @Test
    public void registrationIsAttestedWithTheAuthenticatorsCertificate() throws Exception {
        Intent intent = process("UAF_OPERATION", regRequest(OUR_POLICY));
        assertEquals(0, intent.getIntExtra("errorCode", -1));
        TLVStructure assertion = assertion(response(intent));

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The attestation certificate is read from the app's assets under the aaid's name, and its
        // key must verify the signature over the KRD.
        X509Certificate attestationCert = (X509Certificate) cf.generateCertificate(app.getAssets().open("0019#1005.crt"));
        assertTrue(verifies(attestationCert.getPublicKey(), assertion.findTag(TAG_UAFV1_KRD), assertion));
        // the certificate chains to the root that the metadata statement names
        String json = new Scanner(app.getAssets().open("0019#1005.json")).useDelimiter("\\A").next();
        String root = new MetadataStatement().parse(json).getAttestationRootCertificates()[0];
        // verify throws if the root did not sign the certificate, which fails the test.
        attestationCert.verify(cf.generateCertificate(new ByteArrayInputStream(Base64Util.rootCertDecode(root))).getPublicKey());
    }

    @Test
    public void authenticationWithTransactionIsSignedByTheRegisteredKey() throws Exception {
        TLVStructure krd = register();
        // The KRD's public key bytes are X.509 encoded, and they are turned into an EC key to
        // check the authentication signature.
        PublicKey userKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(krd.findTag(TAG_PUB_KEY).getValue()));

        Intent intent = process("UAF_OPERATION", authRequest("Pay 100 to 0123-456"));
        assertEquals(0, intent.getIntExtra("errorCode", -1));
        // The transaction text decoded from the request must be exactly what the screen showed.
        assertEquals("Pay 100 to 0123-456", shownTransaction);
        TLVStructure assertion = assertion(response(intent));
        TLVStructure signedData = assertion.findTag(TAG_UAFV1_SIGNED_DATA);
        assertTrue(verifies(userKey, signedData, assertion));
        // The signed data must name the same key ID as the registration and carry the SHA-256 of
        // the transaction text.
        assertArrayEquals(krd.findTag(TAG_KEYID).getValue(), signedData.findTag(TAG_KEYID).getValue());
        assertArrayEquals(TokenApi.getSHA256("Pay 100 to 0123-456"), signedData.findTag(TAG_TRANSACTION_CONTENT_HASH).getValue());
    }

    @Test
    public void deregistrationRemovesTheRegistration() throws Exception {
        String keyID = Base64Util.urlEncode(register().findTag(TAG_KEYID).getValue());
        // With the registration in place, a policy check for authentication returns 0.
        assertEquals(0, process("CHECK_POLICY", authRequest(null)).getIntExtra("errorCode", -1));

        String dereg = "[{\"header\":{" + header + ",\"op\":\"Dereg\"},"
                + "\"authenticators\":[{\"aaid\":\"0019#1005\",\"keyID\":\"" + keyID + "\"}]}]";
        assertEquals(0, process("UAF_OPERATION", dereg).getIntExtra("errorCode", -1));
        // nothing registered: no authenticator meets the policy
        assertEquals(20613, process("CHECK_POLICY", authRequest(null)).getIntExtra("errorCode", -1));
    }

    @Test
    public void discoverAndCheckPolicy() throws Exception {
        Intent intent = process("DISCOVER", null);
        assertEquals(0, intent.getIntExtra("errorCode", -1));
        JSONObject authenticator = new JSONObject(intent.getStringExtra("discoveryData"))
                .getJSONArray("availableAuthenticators").getJSONObject(0);
        // Discovery lists the authenticator with its aaid, its first attestation type and the
        // content type its transaction screen shows.
        assertEquals("0019#1005", authenticator.getString("aaid"));
        assertEquals(15879, authenticator.getJSONArray("attestationTypes").getInt(0));
        assertEquals("text/plain", authenticator.getString("tcDisplayContentType"));

        assertEquals(0, process("CHECK_POLICY", regRequest(OUR_POLICY)).getIntExtra("errorCode", -1));
        String otherPolicy = "{\"accepted\":[[{\"aaid\":[\"FFFF#0001\"]}]]}";
        // A policy that names only another aaid matches nothing.
        assertEquals(20613, process("CHECK_POLICY", regRequest(otherPolicy)).getIntExtra("errorCode", -1));
    }

    @Test
    public void authenticationWithTheRegisteredInfoOfTheRegistration() throws Exception {
        Intent reg = process("UAF_OPERATION", regRequest(OUR_POLICY));
        // The additional data of the registration response is sent back under RegisteredInfo as
        // the additional data of the authentication request.
        String registeredInfo = new UAFMessage().parse(reg.getStringExtra("message")).getAdditionalData();
        Intent intent = process("UAF_OPERATION", authRequest(null), "{\"RegisteredInfo\":" + registeredInfo + "}");
        assertEquals(0, intent.getIntExtra("errorCode", -1));
    }

    @Test
    public void deregistrationWithoutAppIDRemovesTheKeysOfTheFacetID() throws Exception {
        String withAppID = header;
        // With appID left out of the header, both the registration and the deregistration run
        // under the facet ID. The original header is restored before the final check.
        header = "\"upv\":{\"major\":1,\"minor\":0},\"serverData\":\"sd1\"";
        String keyID = Base64Util.urlEncode(register().findTag(TAG_KEYID).getValue());
        String dereg = "[{\"header\":{" + header + ",\"op\":\"Dereg\"},"
                + "\"authenticators\":[{\"aaid\":\"0019#1005\",\"keyID\":\"" + keyID + "\"}]}]";
        assertEquals(0, process("UAF_OPERATION", dereg).getIntExtra("errorCode", -1));
        header = withAppID;
        // A check sent with the facet ID as appID must then find no registered authenticator.
        assertEquals(20613, process("CHECK_POLICY", authRequest(null)).getIntExtra("errorCode", -1));
    }

    @Test
    public void authenticationPolicyRequiresTheAuthenticatorsProperties() throws Exception {
        register();
        // This policy names user verification, algorithm and assertion-scheme values instead of an
        // aaid. The registered authenticator does not match those values, so authentication must
        // fail with its own error code.
        String otherVerification = "{\"accepted\":[[{\"userVerification\":512,"
                + "\"authenticationAlgorithms\":[2],\"assertionSchemes\":[\"UAFV1TLV\"]}]]}";
        Intent intent = process("UAF_OPERATION", authRequest(null).replace(OUR_POLICY, otherVerification));
        assertEquals(20205, intent.getIntExtra("errorCode", -1));
    }

    @Test
    public void oneAuthenticatorFillsOneSlotOfAnAcceptedSet() {
        DiscoveredInfo ours = new DiscoveredInfo(), other = new DiscoveredInfo();
        ours.authnr = new AuthenticatorInfo().parse("{\"aaid\":\"0019#1005\"}");
        other.authnr = new AuthenticatorInfo().parse("{\"aaid\":\"FFFF#0001\"}");
        Policy twoOfOurs = new Policy().parse("{\"accepted\":[[{\"aaid\":[\"0019#1005\"]},{\"aaid\":[\"0019#1005\"]}]]}");
        // The accepted set asks for two authenticators with the same aaid, but only one such
        // authenticator is present. One authenticator cannot fill both slots, so checkPolicy
        // returns null.
        assertNull(new PolicyChecker().checkPolicy(twoOfOurs, new ArrayList<>(Arrays.asList(ours, other))));
    }
}
