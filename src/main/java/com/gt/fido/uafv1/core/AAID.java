/*
 * Holds an authenticator identifier as one string and, when the string splits on '#', its two
 * halves. Equality and hashing use only the whole string, so an instance built from "A#B" equals
 * one built from ("A", "B").
 */
package com.gt.fido.uafv1.core;

public class AAID {
	private String aaid, vcode, mcode;
	
	public AAID(String aaid) {
		this.aaid = aaid;
		try {
			// For "ABCD#0001" the split gives vcode "ABCD" and mcode "0001". A string without '#'
			// sets vcode, then throws on tokens[1], which leaves mcode null. A null string leaves
			// both halves null.
			String[] tokens = aaid.split("#");
			this.vcode = tokens[0];
			this.mcode = tokens[1];
		} catch (Exception e) {
			// malformed AAID: vcode/mcode stay unset
		}
		
	}
	
	public AAID(String vcode, String mcode) {
		this.aaid = vcode + "#" + mcode;
		
		this.vcode = vcode;
		this.mcode = mcode;
	}
	
	@Override
	public String toString() {
		return aaid;
	}
	
	public boolean equals(AAID aaid) {
		if (this.aaid == null)
			return false;
		
		return this.aaid.equals(aaid.toString());
	}
	
	public boolean equals(String aaid) {
		if (this.aaid == null)
			return false;
		
		return this.aaid.equals(aaid);
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof AAID && equals((AAID) o));
	}

	@Override
	public int hashCode() {
		return (aaid == null) ? 0 : aaid.hashCode();
	}

	public String getVcode() {
		return vcode;
	}
	
	public String getMcode() {
		return mcode;
	}
}
