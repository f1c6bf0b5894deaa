package org.fenvelin.api;

/**
 * Something that happened to a websocket connection, described in words.
 */
public class WebSocketEvent {

	private String description;

	public WebSocketEvent(String description) {
		this.description = description;
	}
}
