/*
 * Decodes fields of a TLV assertion. Each getter finds the TAG_ASSERTION_INFO or TAG_COUNTERS
 * child with findTag and reads a little-endian integer at a fixed byte offset in its value. Every
 * getter catches its own failures, prints the stack trace and returns a default: 0 for the
 * assertion-info fields and -1 for the counters. A caller therefore cannot tell a missing tag from
 * a stored 0 in the info fields.
 */
package com.gt.fido.uafv1.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AssertionStructure {
	
	
	public static short getAuthenticatorVersion(TLVStructure tlvStructure) {
		short authenticatorVersion = 0;
		
		try {
			// TAG_ASSERTION_INFO
			TLVStructure tlvAssertionInfo = tlvStructure.findTag(Registry.TAG_ASSERTION_INFO);
			if (tlvAssertionInfo == null)
				throw new FidoException("TAG_ASSERTION_INFO not found!");
			
			byte[] value = tlvAssertionInfo.getValue();
			// Bytes 0 and 1 hold the version, low byte first. {0x34, 0x12} gives 0x1234. The 0xff
			// mask keeps a high-bit low byte from sign-extending over the high byte.
			authenticatorVersion = (short)((value[1] << 8) | (value[0] & 0xff));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return authenticatorVersion;
	}

	public static byte getAuthenticationMode(TLVStructure tlvStructure) {
		byte authenticationMode = 0;

		try {
			// TAG_ASSERTION_INFO
			TLVStructure tlvAssertionInfo = tlvStructure.findTag(Registry.TAG_ASSERTION_INFO);
			if (tlvAssertionInfo == null)
				throw new FidoException("TAG_ASSERTION_INFO not found!");
			
			byte[] value = tlvAssertionInfo.getValue();
			// Byte 2 is returned raw. A value shorter than 3 bytes throws, and the catch returns
			// 0.
			authenticationMode = value[2];
		} catch (Exception e) {
			e.printStackTrace();
		}

		return authenticationMode;
	}
	
	public static short getSignatureAlg(TLVStructure tlvStructure) {
		short signatureAlg = 0;
		
		try {
			// TAG_ASSERTION_INFO
			TLVStructure tlvAssertionInfo = tlvStructure.findTag(Registry.TAG_ASSERTION_INFO);
			if (tlvAssertionInfo == null)
				throw new FidoException("TAG_ASSERTION_INFO not found!");
			
			byte[] value = tlvAssertionInfo.getValue();
			// Bytes 3 and 4, low byte first. For example, 0x01 then 0x00 gives 1.
			signatureAlg = (short)((value[4] << 8) | (value[3] & 0xff));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return signatureAlg;
	}

	public static short getPubkeyAlg(TLVStructure tlvStructure) {
		short pubkeyAlg = 0;
		
		try {
			TLVStructure tlvAssertionInfo;
			// TAG_UAFV1_AUTH_ASSERTION carries no PublicKeyAlgAndEncoding
			if (tlvStructure.getTag() == Registry.TAG_UAFV1_AUTH_ASSERTION) {
				throw new FidoException("field not defined: [PublicKeyAlgAndEncoding]");
			} else {
				// TAG_ASSERTION_INFO
				tlvAssertionInfo = tlvStructure.findTag(Registry.TAG_ASSERTION_INFO);
				if (tlvAssertionInfo == null)
					throw new FidoException("TAG_ASSERTION_INFO not found!");
				
				// The algorithm sits at offsets 5 and 6, so fewer than 7 bytes is refused, and the
				// getter returns 0.
				if (tlvAssertionInfo.getLen() < 7)
					throw new FidoException("field missing: [PublicKeyAlgAndEncoding]");
			}
			
			byte[] value = tlvAssertionInfo.getValue();
			pubkeyAlg = (short)((value[6] << 8) | (value[5] & 0xff));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return pubkeyAlg;
	}
	
	public static int getSignCounter(TLVStructure tlvStructure) {
		int counter = -1;
		
		try {
			// TAG_COUNTERS
			TLVStructure tlvCounters = tlvStructure.findTag(Registry.TAG_COUNTERS);
			if (tlvCounters == null)
				throw new FidoException("TAG_COUNTERS not found!");
			
			// ByteBuffer.wrap with offset 0 and getInt reads bytes 0 to 3 little-endian. Bytes 05
			// 00 00 00 give 5.
			counter = ByteBuffer.wrap(tlvCounters.getValue(), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return counter;
	}

	public static int getRegCounter(TLVStructure tlvStructure) {
		int counter = -1;
		
		try {
			// TAG_COUNTERS
			TLVStructure tlvCounters = tlvStructure.findTag(Registry.TAG_COUNTERS);
			if (tlvCounters == null)
				throw new FidoException("TAG_COUNTERS not found!");
			
			// Wrapping at offset 4 sets the position to 4, so getInt reads bytes 4 to 7. Bytes 02
			// 00 00 00 give 2. A value shorter than 8 bytes throws, and the getter returns -1.
			counter = ByteBuffer.wrap(tlvCounters.getValue(), 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return counter;
	}
	
}
