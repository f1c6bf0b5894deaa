package com.nordenia.leaplibrary.websocket.lfprotocol;

/**
 * An error the server reports on the live feed connection.
 */
public class LFError extends MessageClass {

	private String message;

	public LFError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
