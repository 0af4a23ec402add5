/*
 * Holds a token type and a string value, read from a JSON object with the keys "type" and "value".
 */
package com.gt.fido.uafv1.core;

import org.json.JSONObject;

public class Token {
	private TokenType type;
	private final String JK_type = "type";
	private String value;
	private final String JK_value = "value";

	public Token(TokenType type, String value) {
		this.type = type;
		this.value = value;
	}
	public Token() {
	}
	public TokenType getType() {
		return type;
	}
	public String getValue() {
		return value;
	}
	public Token parse(JSONObject jobj) {
		try {
			// A type string that names no TokenType constant makes valueOf throw, which returns
			// null, as a missing key also does.
			type = TokenType.valueOf(jobj.getString(JK_type));
			value = jobj.getString(JK_value);
			return this;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
