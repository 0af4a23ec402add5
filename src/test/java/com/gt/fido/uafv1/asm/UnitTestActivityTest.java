/*
 * Drives UnitTestActivity by clicking the buttons in its action container, then reads its status
 * text and its log lines, and cross-checks the results directly against TokenApi. Each test calls
 * Host.setUp and starts a new activity. Within a test the order of clicks matters: an earlier
 * click creates the key, object or registration that a later one finds. The log helper filters
 * Robolectric's captured log by the activity's tag, and some tests parse values out of those
 * messages.
 */
package com.gt.fido.uafv1.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gt.blecard.sdk.Util;
import com.gt.fido.crypto.ECKeyPair;
import com.gt.fido.crypto.TokenApi;
import com.gt.rpclientsdk.RPCode;
import com.lorvalia.host.Host;
import com.lorvalia.uafv1.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The key-test screen's buttons, pressed as a tester does. */
@RunWith(RobolectricTestRunner.class)
public class UnitTestActivityTest {
    private Application app;
    private UnitTestActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        activity = Robolectric.setupActivity(UnitTestActivity.class);
    }

    /**
     * Clicks every button whose text equals title, or none if nothing matches, and then reads the
     * status text. The status is read right after the click, so the tests rely on the handler
     * writing it before it returns. Every child of the container is cast to Button.
     */
    private String click(String title) {
        LinearLayout container = activity.findViewById(R.id.action_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            Button button = (Button) container.getChildAt(i);
            if (button.getText().toString().equals(title)) button.performClick();
        }
        return ((TextView) activity.findViewById(R.id.txt_status)).getText().toString();
    }

    /**
     * Collects the messages logged in this test under the tag UnitTestActivity that begin with
     * prefix, in the order they were logged.
     */
    private List<String> logs(String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitTestActivity"))
            if (item.msg.startsWith(prefix)) out.add(item.msg);
        return out;
    }

    @Test
    public void ecKeyGenerateFindSignVerify() {
        // the screen's preset tag names no key yet
        assertTrue(click("find_ECKeyPair").startsWith("[find_ECKeyPair] FAILED: (" + RPCode.TOKEN_EC_KeyNotFound + ")"));
        assertEquals("[gen_ECKeyPair] PASS\n", click("gen_ECKeyPair"));
        assertEquals("[find_ECKeyPair] PASS\n", click("find_ECKeyPair"));
        assertEquals("[Test_ECDSA] PASS\n", click("Test_ECDSA"));

        // a signature does not verify other data
        String tag = logs("Generate: PrikeyTag = ").get(0).split(" ")[3].replace(",", "");
        TokenApi token = new TokenApi(app).init();
        // On success extra holds the signature bytes. A ck_rv of 0 means the verify call
        // succeeded.
        byte[] signature = (byte[]) token.doSign_ECDSA(new ECKeyPair(tag), "data".getBytes()).extra;
        assertEquals(0, token.doVerify_ECDSA(new ECKeyPair(tag), "data".getBytes(), signature).ck_rv);
        assertEquals(RPCode.TOKEN_EC_VerifySignatureFailed,
                token.doVerify_ECDSA(new ECKeyPair(tag), "date".getBytes(), signature).ck_rv);
    }

    @Test
    public void aesRoundTrip() {
        click("test AES Encrypt");
        // the key is deleted only after encrypt and decrypt both passed
        assertEquals(1, logs("delete key: Test_AES_Key: 0").size());
        // The activity's plaintext is the 113 bytes 0, 1, ..., 112. The first Decrypted log line
        // must equal Util.showBytes of exactly those bytes, which shows the round trip restored
        // them.
        byte[] plain = new byte[113];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) i;
        assertEquals(Util.showBytes("Decrypted", 1, plain), logs("Decrypted").get(0));

        // a changed byte or another key does not decrypt
        TokenApi token = new TokenApi(app).init();
        token.generate_AESKey("k1");
        token.generate_AESKey("k2");
        byte[] encrypted = (byte[]) token.do_AES_encrypt("k1", "secret".getBytes()).extra;
        assertEquals("secret", new String((byte[]) token.do_AES_decrypt("k1", encrypted).extra));
        assertEquals(RPCode.TOKEN_AES_DEC_BadPaddingException, token.do_AES_decrypt("k2", encrypted).ck_rv);
        // Flipping the low bit of byte 20 alters the ciphertext. Decryption must then fail with
        // the same code as decrypting with the wrong key.
        encrypted[20] ^= 1;
        assertEquals(RPCode.TOKEN_AES_DEC_BadPaddingException, token.do_AES_decrypt("k1", encrypted).ck_rv);
        // The activity deleted Test_AES_Key after its run, so a new TokenApi no longer finds that
        // key.
        assertEquals(RPCode.TOKEN_AES_KeyNotFound, token.do_AES_encrypt("Test_AES_Key", encrypted).ck_rv);
    }

    @Test
    public void simpleObjectCreateAndRead() {
        // A get before the create logs nothing that starts with "object found". After the create,
        // the first such message names the label and value.
        click("vSE get object");
        assertEquals(0, logs("object found").size());
        assertEquals("[vSE create object] PASS\n", click("vSE create object"));
        click("vSE get object");
        assertEquals("object found: TEST_LABEL.1234", logs("object found").get(0));

        // a private object is kept encrypted with the device key
        TokenApi token = new TokenApi(app).init();
        assertEquals(0, token.createSimpleObject("pin", "1234".getBytes(), true).ck_rv);
        assertEquals("1234", new String((byte[]) token.getSimpleObjectValue("pin").extra));
        // The token's preferences file gt_token_objects is read directly, bypassing TokenApi, to
        // see the private object as it is stored. The stored text must carry the P: prefix and
        // must not contain the checked fragment.
        String stored = app.getSharedPreferences("gt_token_objects", 0).getString("pin", "");
        assertTrue(stored.startsWith("P:") && !stored.contains("MTIzNA"));
    }

    @Test
    public void saveAndLoadRegistrations() {
        // an empty table loads no registration
        click("Load AppReg");
        assertEquals(0, logs("appReg = ").size());

        click("Save AppReg");
        click("Load AppReg");
        // Save AppReg writes two registrations. Each appReg log line is checked for its own
        // strings, and the line itself is used as the failure message.
        List<String> regs = logs("appReg = ");
        assertEquals(2, regs.size());
        assertTrue(regs.get(0), regs.get(0).contains("\"111\"") && regs.get(0).contains("ddd"));
        assertTrue(regs.get(1), regs.get(1).contains("\"222\"") && regs.get(1).contains("fff"));
    }

    @Test
    public void confirmDeviceCredentialWithoutSecureLockScreen() {
        // setUp makes no keyguard secure here, so the activity reports that the credential was not
        // confirmed.
        assertEquals("Device credential confirmed: false", click("Confirm Device Credential"));
    }
}
