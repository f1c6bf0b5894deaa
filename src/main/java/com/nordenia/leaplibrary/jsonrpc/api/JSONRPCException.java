package com.nordenia.leaplibrary.jsonrpc.api;

/**
 * An error the server answered, with its code (0 when the reply itself was not valid).
 */
public class JSONRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public JSONRPCException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public JSONRPCException(String message) {
		this(0, message);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
