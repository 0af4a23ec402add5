/*
 * Checks how the core UAF message classes parse JSON and TLV input and write it back. The cases
 * are AAID equality across its two constructors, writing messages that lack optional members,
 * rejecting a whole message over one bad entry, ending a TLV parse on a negative child length, and
 * reading a metadata number.
 */
package com.gt.fido.uafv1.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gt.fido.uafv1.core.metadata.CodeAccuracyDescriptor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The UAF protocol messages of the core package, parsed and written as the client and ASM do. */
@RunWith(RobolectricTestRunner.class)
public class CoreMessagesTest {

    @Test
    public void equalAaidsAreEqualInCollections() {
        // The two-argument constructor must build an AAID equal to the '#'-joined string, which
        // lets a lookup by either form match.
        assertEquals(new AAID("0019#1005"), new AAID("0019#1005"));
        assertTrue(Collections.singleton(new AAID("0019#1005")).contains(new AAID("0019", "1005")));
    }

    @Test
    public void messagesWithoutOptionalPartsAreWritten() {
        String aaid = "\"aaid\":\"0019#1005\"", versions = "\"asmVersions\":[{\"major\":1,\"minor\":0}]",
                types = "\"attestationTypes\":[15879]";
        // Each of the three inputs leaves out one of aaid, asmVersions and attestationTypes, and
        // toString must still produce output.
        assertNotNull(new AuthenticatorInfo().parse("{" + aaid + "," + types + "}").toString());
        assertNotNull(new AuthenticatorInfo().parse("{" + versions + "," + types + "}").toString());
        assertNotNull(new AuthenticatorInfo().parse("{" + aaid + "," + versions + "}").toString());

        GetInfoOut info = new GetInfoOut();
        assertEquals("{\"Authenticators\":[]}", info.parse("{\"Authenticators\":[]}").toString());
        // One GetInfoOut is reused here: after a one-entry parse, parsing an empty list must
        // replace the earlier entries rather than add to them, so the count drops to 0.
        info.parse("{\"Authenticators\":[{" + aaid + "}]}");
        assertEquals(0, info.parse("{\"Authenticators\":[]}").getAuthenticators().length);
    }

    @Test
    public void aBadEntryFailsTheWholeMessage() throws Exception {
        // Each input is well formed except for one entry that is empty or null, and parse must
        // return null rather than a partial message.
        assertNull(new RegistrationResponse().parse("{\"header\":{},\"fcParams\":\"fc\",\"assertions\":[{}]}"));
        assertNull(new AuthenticationResponse().parse("{\"header\":{},\"fcParams\":\"fc\",\"assertions\":[{}]}"));
        assertNull(new MatchCriteria().parse(new JSONObject(
                "{\"userVerification\":null,\"authenticationAlgorithms\":[2],\"assertionSchemes\":[\"UAFV1TLV\"]}")));
        assertNull(new Policy().parse("{\"accepted\":[[{\"aaid\":[\"0019#1005\"]}]],\"disallowed\":[{}]}"));
    }

    @Test
    public void aChildLengthWithTheHighBitSetEndsTheParse() throws Exception {
        // composite 0x3E01 holding one child header 0x2E09 whose length 0xFFFC reads as -4
        byte[] raw = {0x01, 0x3E, 0x04, 0x00, 0x09, 0x2E, (byte) 0xFC, (byte) 0xFF};
        // The daemon thread with a 10-second join means that a parse which never returns fails the
        // test on isAlive instead of hanging it, and the thread does not keep the JVM running.
        Thread parser = new Thread(() -> new TLVStructure().parse(raw, 0));
        parser.setDaemon(true);
        parser.start();
        parser.join(10000);
        assertFalse(parser.isAlive());
    }

    @Test
    public void codeAccuracyDescriptorReadsMinLength() {
        CodeAccuracyDescriptor cad = new CodeAccuracyDescriptor().parse("{\"base\":10,\"minLength\":4}");
        assertEquals(4, (short) cad.getMinLength());
    }
}
