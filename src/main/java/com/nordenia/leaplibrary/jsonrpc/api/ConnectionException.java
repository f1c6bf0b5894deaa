package com.nordenia.leaplibrary.jsonrpc.api;

/**
 * The request or its reply failed on the way.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(Exception cause) {
		super(cause);
	}

	public ConnectionException(String message) {
		super(message);
	}
}
