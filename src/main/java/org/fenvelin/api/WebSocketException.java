/*
 * Checked error carrying only a message, thrown by websocket client and handshake calls.
 */
package org.fenvelin.api;

public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
