/*
 * Checks the DER bytes that Asn1Object produces: the length octets chosen for a given content
 * size, and that a container built with no tag and holding one child is written as a SEQUENCE and
 * parses back with that tag.
 */
package com.gt.fido.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** DER encoding of Asn1Object. */
public class Asn1ObjectTest {

    /**
     * Keeps the first n bytes of an encoding, which are its tag and length octets.
     */
    private static byte[] header(byte[] der, int n) {
        return Arrays.copyOf(der, n);
    }

    @Test
    public void lengthsUpTo255UseTheMinimalForm() {
        // A length of 127 fits in one byte. A length of 200 needs 0x81 and then one length byte,
        // 0xC8. A length of 300 needs 0x82 and then two bytes, 0x01 0x2C.
        assertArrayEquals(new byte[]{0x04, 0x7F}, header(new Asn1Object(Asn1Object.OCTET_STRING, new byte[127]).toDER(), 2));
        assertArrayEquals(new byte[]{0x04, (byte) 0x81, (byte) 0xC8},
                header(new Asn1Object(Asn1Object.OCTET_STRING, new byte[200]).toDER(), 3));
        assertArrayEquals(new byte[]{0x04, (byte) 0x82, 0x01, 0x2C},
                header(new Asn1Object(Asn1Object.OCTET_STRING, new byte[300]).toDER(), 4));
    }

    @Test
    public void aContainerWithOneChildIsASequence() {
        byte[] der = new Asn1Object().addSubObject(new Asn1Object(Asn1Object.INTEGER, new byte[]{5})).toDER();
        assertArrayEquals(new byte[]{0x30, 0x03, 0x02, 0x01, 0x05}, der);
        assertEquals(0x30, new Asn1Object().parse(der).getTag());
    }
}
