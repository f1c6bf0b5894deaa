package com.nordenia.leaplibrary.jsonrpc.api;

/**
 * The server no longer knows the session (HTTP 500); the caller logs the device in again.
 */
public class SessionException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionException(String message) {
		super(message);
	}
}
