package com.gt.fido.crypto;

/**
 * Result of a TokenApi call: ck_rv is 0 on success, else one of RPCode's TOKEN_* codes with
 * err_desc saying why; extra carries the call's output (a signature, a SecretKey, the output
 * bytes, an object's value), or null.
 */
public class TokenApiReturn {
	/**
	 * Starts as success; only error() sets a non-zero code.
	 */
	public int ck_rv = 0;
	public String err_desc = "";
	public Object extra = null;
}
