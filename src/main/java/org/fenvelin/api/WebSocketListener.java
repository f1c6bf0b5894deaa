package org.fenvelin.api;

/**
 * Told when a websocket connection opens, receives a packet and closes.
 */
public interface WebSocketListener {

	void processOpened(WebSocketEvent aEvent);

	void processMessage(WebSocketEvent aEvent, WebSocketPacket aPacket);

	void processClosed(WebSocketEvent aEvent);
}
