package org.fenvelin.api;

/**
 * The payload of one websocket frame.
 */
public interface WebSocketPacket {

	byte[] getByteArray();
}
