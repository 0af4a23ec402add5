/*
 * Encodes and decodes tag-length-value records: a 16-bit little-endian tag, a 16-bit little-endian
 * length, then the value bytes. A tag with the recursive flag holds a value that is itself a run
 * of child records. parse splits that value into subTags, and addSubTag appends to it, so value
 * stays equal to the joined encodings of the children. findTag and findMultipleTag search this
 * tree depth-first, and getRawData writes the 4-byte header plus the value back out.
 */
package com.gt.fido.uafv1.core;

import com.gt.fido.uafv1.client.DEBUG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TLVStructure {

	protected short tag;

	protected short len;

	protected byte[] value;

	// sub tlv only in case of composite tag
	protected ArrayList<TLVStructure> subTags;

	public TLVStructure() {
		tag = 0;
		len = 0;
		value = null;
		subTags = null;
	}

	public TLVStructure(short _tag, byte[] _value) {
		tag = _tag;
		len = (short) _value.length;
		value = _value;
		subTags = null;
	}

	/**
	 * Starts an empty composite record. value stays null until addSubTag runs, so getRawData must
	 * not be called before then.
	 */
	public TLVStructure(short _tag) throws FidoException {
		// 0x1000 is the recursive (composite) bit of a tag
		if ((_tag & Registry.TAG_FLAG_RECURSIVE) == 0)
			throw new FidoException("Construct wrapper tag without recursive bit in tag!");

		tag = _tag;
		len = 0;
		value = null;
		subTags = new ArrayList<TLVStructure>();
	}

	public TLVStructure(short _tag, TLVStructure subTag) throws FidoException {
		if ((_tag & Registry.TAG_FLAG_RECURSIVE) == 0)
			throw new FidoException("Construct wrapper tag without recursive bit in tag!");

		tag = _tag;
		// value holds the child's full encoding, header included, so len counts the child's 4
		// header bytes plus the child's value.
		value = subTag.getRawData();
		len = (short) value.length;
		subTags = new ArrayList<TLVStructure>();
		subTags.add(subTag);
	}

	/**
	 * Appends the child's header and value to the existing bytes. For example, a 6-byte value plus
	 * a child with a 2-byte value gives a new len of 6 + 4 + 2 = 12.
	 */
	public TLVStructure addSubTag(TLVStructure subTag) throws FidoException, IOException {
		if ((tag & Registry.TAG_FLAG_RECURSIVE) == 0)
			throw new FidoException("Append sub tag without recursive bit in tag!");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (value != null && value.length > 0)
			baos.write(value);
		baos.write(subTag.getRawData());

		value = baos.toByteArray();
		len = (short) value.length;

		if (subTags == null)
			subTags = new ArrayList<TLVStructure>();
		subTags.add(subTag);

		return this;
	}
	
	public TLVStructure parse(byte rawData[], int param_offset) {
		if (param_offset < 0)
			return null;

		// minimum len is 4
		if (param_offset + 4 > rawData.length)
			return null;

		// Little-endian: the bytes 0x02 0x00 0x05 0x00 give tag 2 and len 5, and the value starts
		// at offset + 4.
		tag = (short) ((rawData[param_offset+1] << 8) | (rawData[param_offset] & 0xff));
		len = (short) ((rawData[param_offset+3] << 8) | (rawData[param_offset+2] & 0xff));

		// A length with its top bit set reads as a negative short and, like zero, leaves value
		// null. A declared length that runs past the buffer also leaves value null, yet the record
		// is still returned.
		if (len <= 0)
			value = null;
		else {
			int tagDataOffset = param_offset+4;
			if (tagDataOffset + len > rawData.length)
				value = null;
			else {
				value = new byte[len];
				System.arraycopy(rawData, tagDataOffset, value, 0, len);
			}
		}

		// A composite tag with no usable value ends up with null subTags.
		if ((tag & Registry.TAG_FLAG_RECURSIVE) != 0) {
			subTags = parseSubTags(value);
		}

		return this;
	}

	private ArrayList<TLVStructure> parseSubTags(byte[] rawData) {
		if (rawData == null) return null;

		ArrayList<TLVStructure> subTags = new ArrayList<TLVStructure>();
		// Each step skips a 4-byte header plus the child's len, read as the unsigned 16-bit value it
		// is; parsing stops at the first header that does not fit.
		for (int offset = 0; offset < rawData.length;) {
			TLVStructure subTag = new TLVStructure().parse(rawData, offset);
			if (subTag == null)
				break;

			subTags.add(subTag);
			offset += 4;
			offset += subTag.getLen() & 0xFFFF;
		}
		return ((subTags.size() > 0)? subTags : null);
	}

	/**
	 * Pre-order depth-first search that returns the first match, this record included, or null
	 * when nothing matches.
	 */
	public TLVStructure findTag(short _tag) {

		if (this.tag == _tag) return this; // found!

		if (subTags != null) {
			for (TLVStructure subTag : subTags) {
				TLVStructure res = subTag.findTag(_tag);
				if (res != null)
					return res;
			}
			return null;
		}
		
		return null;
	}

	/**
	 * Collects matches in encoding order but does not look inside a record that itself matches.
	 * Never returns null; no match gives an empty list.
	 */
	public ArrayList<TLVStructure> findMultipleTag(short _tag) {

		ArrayList<TLVStructure> out = new ArrayList<TLVStructure>();

		if (this.tag == _tag) {
			out.add(this); // found!
		}
		else
		{
			if (subTags != null) {
				for (TLVStructure subTag : subTags) {
					ArrayList<TLVStructure> res = subTag.findMultipleTag(_tag);
					out.addAll(res);
				}
			}
		}
		return out;
	}

	public String toHumanString() {
		StringBuilder sbh = new StringBuilder();
		sbh.append(Registry.tagToString(tag));
		sbh.append(":");
		sbh.append(len);
		sbh.append("\n");
		if (subTags == null)
		{
			sbh.append(DEBUG.showBytes(value));
		}
		else {
			for (TLVStructure subTag : subTags) {
				sbh.append(subTag.toHumanString());
			}
		}

		return DEBUG.removeExtraNewLine(sbh.toString());
	}


	public short getTag() {
		return tag;
	}

	public short getLen() {
		return len;
	}

	public byte[] getValue() {
		return value;
	}

	public ArrayList<TLVStructure> getSubTags() {
		return subTags;
	}

	/**
	 * Writes the header fields low byte first, mirroring parse. value must not be null here.
	 */
	public byte[] getRawData() {
		byte[] data = new byte[value.length + 4];
		data[0] = (byte) tag;
		data[1] = (byte) (tag >> 8);
		data[2] = (byte) len;
		data[3] = (byte) (len >> 8);
		System.arraycopy(value, 0, data, 4, value.length);

		return data;
	}

}
