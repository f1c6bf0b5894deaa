package com.nordenia.leaplibrary.jsonrpc.api;

/**
 * The server could not be reached (or timed out, HTTP 408).
 */
public class NoConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoConnectionException(Exception cause) {
		super(cause);
	}

	public NoConnectionException(String message) {
		super(message);
	}
}
