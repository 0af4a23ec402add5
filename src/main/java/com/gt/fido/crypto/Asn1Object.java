package com.gt.fido.crypto;

import com.gt.fido.uafv1.client.DEBUG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Utility class to work with ASN.1 DER format data
 * ASN.1 DER format:
 * 
 * <Identifier>  <length>  <value>
 * 
 * - <Identifier> is 1 byte long, in binary format
 * - <Length> is 1 to 5 bytes long, in binary format. Lengths up to 127 use 
 *   a single byte. If high bit is 1, then the remaining 7 bits indicate 
 *   how many subsequent bytes are used to define the length
 * - <value>, binary coded data, and with length defined above
 */
public class Asn1Object {

	/**
	 * Instance logger; parse() reports every rejected input here and returns null instead of
	 * throwing.
	 */
	private final Logger logger = Logger.getLogger(getClass().getName());
	
	public static final int TAG_CLASS_MASK_C0 = 0xC0;
	public static final int TAG_PRIM_MASK_20 = 0x20;
	public static final int TAG_NAME_MASK_1F = 0x1F;
	
	public static final int UNIVERSAL = 0x00;
	public static final int APPLICATION = 0x40;
	public static final int CONTEXT = 0x80;
	public static final int PRIVATE = 0xC0;
	
	public static final int CONSTRUCTED = 0x20;

	public static final int ANY = 0x00;
	public static final int BOOLEAN = 0x01;
	public static final int INTEGER = 0x02;
	public static final int BIT_STRING = 0x03;
	public static final int OCTET_STRING = 0x04;
	public static final int NULL = 0x05;
	public static final int OBJECT_IDENTIFIER = 0x06;
	public static final int REAL = 0x09;
	public static final int ENUMERATED = 0x0A;
	public static final int EMBEDDED_PDV = 0x0B;
	public static final int UTF8_STRING = 0x0C;
	public static final int RELATIVE_OID = 0x0D;
	public static final int SEQUENCE = 0x10;
	public static final int SET = 0x11;
	public static final int NUMERIC_STRING = 0x12;
	public static final int PRINTABLE_STRING = 0x13;
	public static final int T61_STRING = 0x14;
	public static final int VIDEOTEX_STRING = 0x15;
	public static final int IA5_STRING = 0x16;
	public static final int UTC_TIME = 0x17;
	public static final int GENERALIZED_TIME = 0x18;
	public static final int GRAPHIC_STRING = 0x19;
	public static final int ISO646_STRING = 0x1A;
	public static final int GENERAL_STRING = 0x1B;
	public static final int UNIVERSAL_STRING = 0x1C;
	public static final int BMP_STRING = 0x1E;
	

	/**
	 * Only single-byte identifiers are handled; a tag number of 31 or more is never read from a
	 * following byte.
	 */
	private int mTag;		// first two bits are Class Bits, 3rd bit is the Form bit
	private int mLen;
	/**
	 * Counts the leading length byte too: 1 for short form, otherwise 1 plus the number of length
	 * bytes that follow.
	 */
	private int mLenOfLen;	// byte length of field "len" itself
	private byte[] mRawValue;
	private ArrayList<Asn1Object> mSubObjs;	
	
	/**
	 * Empty, tag 0, zero length; addSubObject() turns this into a SEQUENCE container by setting
	 * the constructed bit and the SEQUENCE tag number.
	 */
	public Asn1Object() {
		mLen = 0;
		mLenOfLen = 1;	// at least 1 byte for len field
		mRawValue = new byte[0];
	}
	
	public Asn1Object(int tag, byte[] value) {
		mTag = tag;
		// Only the low five bits are compared, so a context or application tag with number 2 also
		// gets INTEGER sign handling.
		if ( (mTag & TAG_NAME_MASK_1F) == INTEGER ) {
			mRawValue = insertOrRemoveHeadingZero(value);
		}
		else {
			mRawValue = value;
		}
		mLen = mRawValue.length;
		mLenOfLen = calculateLenOfLen(mLen);
	}
	
	/** 
	 * ASN.1 INTEGER rules: 
	 * 1) Positive integer with MSBit 1 MUST have leading 0x00 byte
	 * 2) Negative integer can be assumed as having leading 0xFF
	 */
	private byte[] insertOrRemoveHeadingZero(byte[] bs) {
		// Number of leading bytes to strip.
		int count = 0;
		
		// Lead byte 0x01..0x7F is already a minimal positive encoding.
		if ( bs[0] > 0) {	// positive number, just return 
			return bs;
		}
		else if ( bs[0] == 0 ) {	// positive number with leading zeros
			// The last byte is never counted, so at least one byte always survives the stripping.
			for (int i=1; i<bs.length; i++) {
				// A positive byte after a zero shows the zero is redundant; counting it and
				// stopping strips exactly the zero run before it.
				if ( bs[i] > 0 ) {
					count++;
					break;
				}
				else if ( bs[i] == 0 ) {
					count++;
				}
				else {
					// MSBit set after the zero, keep the leading zero
					break;
				}
			}
			// Example: {00,00,12,34,56} gives count 2 and becomes {12,34,56}.
			if (count>0) bs = removeHeadingZero(bs, count);
		}
		else {
			// Lead byte has its high bit set, so it would read as negative; a 0x00 is prepended.
			bs = insertHeadingZero(bs);
		}
		return bs;
	}
	
	private byte[] insertHeadingZero(byte[] bs) {
		// Guard so a caller can never prepend to a value that is already non-negative.
		if ( (bs[0] & 0x80) == 0 ) {	// positive number, just return
			return bs;
		}

		// MSBit is 1, add heading zero
		byte[] newBs = new byte[bs.length+1];
		// Example: {80,01} becomes {00,80,01}.
		System.arraycopy(bs, 0, newBs, 1, bs.length);
		// clear orignial byte array
		for (int i=0; i<bs.length; i++) bs[i] = 0;
		
		return newBs;
	}

	private byte[] removeHeadingZero(byte[] bs, int count) {
		if (count == 0) return bs;
		
		// The caller's array is zeroed after copying, so it must not be reused once passed to the
		// INTEGER constructor.
		byte[] newBs = new byte[bs.length-count];
		System.arraycopy(bs, count, newBs, 0, newBs.length);
		
		// clear original byte array
		for (int i=0; i<bs.length; i++) bs[i] = 0;
		
		return newBs;
	}
	
	
	/**
	 * Add a sub ASN1Object
	 */
	public Asn1Object addSubObject(Asn1Object subObj) {
		if (mSubObjs == null) mSubObjs = new ArrayList<Asn1Object>();
		mSubObjs.add(subObj);
		// Every added child marks this object constructed, and its tag number becomes SEQUENCE.
		mTag |= CONSTRUCTED | SEQUENCE;
		
		// The child is encoded now; later changes to the child do not reach this object's bytes.
		byte[] appended = subObj.toDER();
		// Children are appended to the raw value, so the value is the concatenation of child
		// encodings in insertion order.
		mLen = mRawValue.length + appended.length;
		mLenOfLen = calculateLenOfLen(mLen);
		byte[] bs = new byte[mLen];
		System.arraycopy(mRawValue, 0, bs, 0, mRawValue.length);
		System.arraycopy(appended, 0, bs, mRawValue.length, appended.length);
		mRawValue = bs;
		
		return this;
	}
	
	public byte[] toDER() {
		byte[] result = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			bos.write(mTag);
			
			// Short form: one length byte, valid only while mLen stays below 128.
			if (mLenOfLen <=1) {
				bos.write(mLen);
			}
			else {
				// Long form takes the low mLenOfLen-1 bytes of the big-endian int. Example: mLen
				// 300 with mLenOfLen 3 writes 82 01 2C.
				byte[] lenbuf = ByteBuffer.allocate(4).putInt(mLen).array();
				byte[] data = new byte[mLenOfLen-1];
				System.arraycopy(lenbuf, 4-data.length, data, 0, data.length);
				bos.write((mLenOfLen-1) | 0x80);
				bos.write(data);
			}
			bos.write(mRawValue);
			
			result = bos.toByteArray();
		}
		catch (IOException ioe) 
		{
			// On failure null is returned, which callers must check.
			ioe.printStackTrace();
		}
		
		return result;
	}
	

	/**
	 * Parse DER format data into ASN1Object hierarchy
	 */
	public Asn1Object parse(byte[] der) 
	{
		
		if (der == null || der.length < 2) {
			logger.severe( "invalid DER format: data too short" );
			return null;
		}
		
		// Tag is taken as one byte; the length byte is always der[1].
		mTag = der[0] & 0xFF;
		
		int offset = 2;
		
		if ( (der[1] & 0x80) == 0) {
			mLenOfLen = 1;
			// Short form; high bit is clear, so the value is 0..127.
			mLen = der[1];
			// Trailing bytes after the value are allowed; only too little data is rejected.
			if (mLen > der.length - offset) {
				logger.severe( "invalid DER format: data length does not match" );
				return null;
			}
		}
		else {
			if (der[1] == (byte)0x80) {
				logger.severe("X.690 indefinite form is not implemented!");
				return null;
			}
			
			// high byte is 1, with the remaining 127 (i.e., lower 7 bits) 
			// representing the number of bytes used to define the length.
			// if the number of bytes used is not greater than 4, then we can treat 
			// this as an int, otherwise ERROR out
			
			int byteOfLen = der[1] & 0x7F;

			// At most four length bytes so the length fits in an int.
			if (byteOfLen > 4) {
				logger.severe("Data length too long!");
				return null;
			}
			if (byteOfLen > der.length - 2) {
				logger.severe( "invalid DER format: data length does not match" );
				return null;
			}
			byte[] temp = new byte[4];
			// Length bytes are right-aligned into a 4-byte big-endian buffer. Example: 82 01 00
			// gives mLen 256 and offset 4.
			System.arraycopy(der, 2, temp, 4-byteOfLen, byteOfLen);
			mLen = ByteBuffer.wrap(temp).getInt();
			
			offset += byteOfLen;
			// A four-byte length with the top bit set decodes as negative and is rejected here.
			if (mLen < 0 || mLen > der.length - offset) {
				logger.severe( "invalid DER format: data length does not match" );
				return null;
			}
				
			mLenOfLen = byteOfLen+1;
		}
		
		mRawValue = new byte[mLen];
		System.arraycopy(der, offset, mRawValue, 0, mLen);
		
		// if isConstructed(), then will have sub objects.
		if (isConstructed()) {
			mSubObjs = new ArrayList<Asn1Object>();
			int pos = 0;
			// Children are parsed back to back; each consumes size() bytes of the raw value.
			while (pos < mLen) {
				byte[] subDer = new byte[mLen-pos];
				System.arraycopy(mRawValue, pos, subDer, 0, subDer.length);
				Asn1Object subObj = new Asn1Object().parse(subDer);
				if (subObj == null) {
					logger.severe( "DER parse error of constructed subObject!" );
					// A bad child rejects the whole object, as any other malformed input does.
					return null;
				}
				else {
					mSubObjs.add(subObj);
					pos += subObj.size();
				}
			}
		}

		return this;
	}
	
	
	// ==================================================================
	// Utility Functions
	// ==================================================================
	
	/**
	 * check if this is a 'Constructed (1)' Form
	 */
	public boolean isConstructed() {
		// Tests the form bit only; class and tag number are ignored.
		return ((mTag & TAG_PRIM_MASK_20) > 0);
	}
	
	/**
	 * Check if this is a SEQUENCE (Constructed)
	 */
	public boolean isSEQUENCE() {
		return ( ((mTag & TAG_PRIM_MASK_20) > 0) && ((mTag & TAG_NAME_MASK_1F) == SEQUENCE) );
	}

	public int getTag() {
		return mTag;
	}
	
	/**
	 * The size of whole object, i.e., size(tag) + size(len) + size(val)
	 */
	public int size() {
		// Total encoded length, as used by parse() to step over a child.
		return (1+mLenOfLen+mLen);
	}
	
	public byte[] getRawValue() {
		return mRawValue;
	}
	
	public Asn1Object getSubObject(int idx) {
		if (mSubObjs == null)
			return null;
		else if (idx >= mSubObjs.size())
			return null;
		else {
			return mSubObjs.get(idx);
		}
	}
	
	public BigInteger asBigInteger() {
		// Always read as unsigned, so a leading 0x00 has no effect and a negative INTEGER becomes
		// a large positive value.
		return new BigInteger(1, mRawValue);
	}
	

	// -------------------------------------------------------------------------- //
	// Extra for debug
	// -------------------------------------------------------------------------- //
	
	public String toHumanString() {
		StringBuilder sb = new StringBuilder();
		sb.append(tagToString());
		sb.append(":");
		sb.append(mLen);
		sb.append("\n");
		
		if (mSubObjs == null) {
			sb.append(DEBUG.showBytes(mRawValue));
		}
		else {
			for(Asn1Object sub : mSubObjs) {
				sb.append(sub.toHumanString());
			}
		}

		// Children are appended recursively without indentation.
		return DEBUG.removeExtraNewLine(sb.toString());
	}	
	
	// Each object has a tag containing the following three blocks
	// |-----------------|-----------------|-----------------|
	//       2 Bits               1 Bit               5 Bits
	// 
	// The first block identifies
	//   Class  
	// 		0b00 = Universal (0)
	// 			Universal class types are the built-in types which are included 
	// 			in the standard.
	// 			The tag number is fixed for universal class types (as they are 
	// 			defined in the ASN.1 specification itself); 
	// 			Universal class type tags can be used to determine exactly 
	//          what kind of data is contained in the data field.
	// 		0b01 = Application (1)
	// 			Application class types are only relevant for a certain 
	// 			application.
	// 		0b10 = Context (2)
	// 			A class type defined for the purpose of use only within 
	// 			specific structures or types. 
	// 			The tag's meaning is an effect of the context in which it is used.
	// 		0b11 = Private (3)
	// 			A class reserved for individual use by the user. 
	// 			It is never part of a standard, so this class is used 
	// 			to handle specific cases.
	// 
	// The second block (1bit) identifies
	//   Form
	//      0 = Primitive(0)
	//      1 = Constructed(1)
	//
	// The third block (5bits) identifies the tag number
	// |between 0 and 30 - Each number is a fixed data type
	// |such as Integer, Boolean, ObjectIdentifier (OID), etc.
	// |
	// | 1  = Boolean
	// | 2  = Integer
	// | 3  = Bit string
	// | 4  = Octet string
	// | 5  = Null
	// | 6  = Object identifier
	// | 10 = Enumerated
	// | 12 = UTF8 string
	// | 16 = Sequence
	// | 17 = Set
	// | 18 = Numeric string
	// | 19 = Printable str.
	// | 20 = T61 string
	// | 22 = IA5 string
	// | 23 = UTC time
	// | 24 = Generalized time
	// | 25 = Graphic string
	// | 26 = ISO646 string
	// | 27 = General string
	// | 28 = Universal string
	// | 30 = BMP string
	// |
	// |31 (0b11111) is a special value 
	// |to allow tag sections to be defined to exceed 31.
	// |It indicates that the tag actually continues to the next byte.
	public String tagToString() {
		String cls = "";
		String frm = "";
		String tag = "";
		int clsBits = 0;

		//-- CLASS
		clsBits = (mTag & TAG_CLASS_MASK_C0);
		// Two masked bits give exactly four cases, so cls is always set.
		switch(clsBits) {
		case UNIVERSAL:		cls = "UNIVERSAL"; break;
		case APPLICATION:	cls = "APPLICATION"; break;
		case CONTEXT:		cls = "CONTEXT"; break;
		case PRIVATE:		cls = "PRIVATE"; break;
		}

		//-- FORM
		frm = ( (mTag & TAG_PRIM_MASK_20) != 0 ) ? "CONSTRUCTED" : "PRIMITIVE";

		//-- TAG
		switch(mTag & TAG_NAME_MASK_1F) {
		// Tag numbers without a case leave the name empty.
		case ANY:		 		tag = "ANY"; break;
		case BOOLEAN:		 	tag = "BOOLEAN"; break;
		case INTEGER:		 	tag = "INTEGER"; break;
		case BIT_STRING:		tag = "BIT_STRING"; break;
		case OCTET_STRING:		tag = "OCTET_STRING"; break;
		case NULL:		 		tag = "NULL"; break;
		case OBJECT_IDENTIFIER:	tag = "OBJECT_IDENTIFIER"; break;
		case REAL:		 		tag = "REAL"; break;
		case ENUMERATED:	 	tag = "ENUMERATED"; break;
		case EMBEDDED_PDV:		tag = "EMBEDDED_PDV"; break;
		case UTF8_STRING:		tag = "UTF8_STRING"; break;
		case RELATIVE_OID:		tag = "RELATIVE_OID"; break;
		case SEQUENCE:		 	tag = "SEQUENCE"; break;
		case SET:		 		tag = "SET"; break;
		case NUMERIC_STRING:	tag = "NUMERIC_STRING"; break;
		case PRINTABLE_STRING:	tag = "PRINTABLE_STRING"; break;
		case T61_STRING:		tag = "T61_STRING"; break;
		case VIDEOTEX_STRING:	tag = "VIDEOTEX_STRING"; break;
		case IA5_STRING:	 	tag = "IA5_STRING"; break;
		case UTC_TIME:			tag = "UTC_TIME"; break;
		case GENERALIZED_TIME:	tag = "GENERALIZED_TIME"; break;
		case GRAPHIC_STRING:	tag = "GRAPHIC_STRING"; break;
		case ISO646_STRING:		tag = "ISO646_STRING"; break;
		case GENERAL_STRING:	tag = "GENERAL_STRING"; break;
		case UNIVERSAL_STRING:	tag = "UNIVERSAL_STRING"; break;
		case BMP_STRING:		tag = "BMP_STRING"; break;
		}
		return cls+","+frm+","+tag;
	}

	// -------------------------------------------------------------------------- //
	// PRIVATE
	// -------------------------------------------------------------------------- //
	private int calculateLenOfLen(int len) {
		int result = 0;
		
		// Boundaries give 1 for 0..127, 2 up to 0xFF, 3 up to 0xFFFF, 4 up to 0xFFFFFF, 5 beyond;
		// toDER() writes mLenOfLen-1 length bytes.
		if (len < 0x80) result = 1;
		else if (len < 0x100 ) result = 2;
		else if (len < 0x10000 ) result = 3;
		else if (len < 0x1000000 ) result = 4;
		else result = 5;
		
		return result;
	}
	
}
