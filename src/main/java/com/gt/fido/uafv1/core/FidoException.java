package com.gt.fido.uafv1.core;

/**
 * A FIDO failure, with the error code that the layers above report (an RPCode, an authenticator
 * status code or an ASM status code), or 0 when only a message is given.
 */
public class FidoException extends Exception {
	private final int errorCode;

	public FidoException(String message) {
		// Code 0 marks a failure with only a message.
		this(0, message);
	}

	public FidoException(int code, String message) {
		super(message);
		errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
