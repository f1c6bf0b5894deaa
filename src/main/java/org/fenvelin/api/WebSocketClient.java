package org.fenvelin.api;

import java.util.Vector;

/**
 * A websocket connection to a server: open it, send and receive packets, close it; listeners hear
 * of each step.
 */
public interface WebSocketClient {

	void setEnvelop(Envelop envelop);

	void open(String url, int port) throws WebSocketException;

	void send(WebSocketPacket aPacket) throws WebSocketException;

	void close(WebSocketEvent event) throws WebSocketException;

	void close() throws WebSocketException;

	/**
	 * Blocks until a packet arrives.
	 */
	WebSocketPacket receive() throws Exception;

	boolean isConnected();

	void addListener(WebSocketListener aListener);

	void removeListener(WebSocketListener aListener);

	Vector<WebSocketListener> getListeners();

	void notifyOpened(WebSocketEvent aEvent);

	void notifyMessage(WebSocketEvent aEvent, WebSocketPacket aPacket);

	void notifyClosed(WebSocketEvent aEvent);
}
