/*
 * Holds one payload and hands back that same array from getByteArray, not a copy.
 */
package org.fenvelin.impl;

import org.fenvelin.api.WebSocketPacket;

public class WebSocketPacketImpl implements WebSocketPacket {

	private byte[] data;

	public WebSocketPacketImpl(byte[] data) {
		this.data = data;
	}

	@Override
	public byte[] getByteArray() {
		return data;
	}
}
