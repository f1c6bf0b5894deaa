package com.nordenia.leaplibrary.websocket.lfprotocol;

import org.fenvelin.api.Envelop;
import org.fenvelin.api.WebSocketPacket;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One packet of the live feed protocol: UTF-8 JSON, {"Type": "LFFResponse", "ContentType": ...,
 * "Content": ...} or {"Type": "LFError", "Message": ...}, unwrapped first when there is an
 * envelop.
 */
public class Message {

	private Envelop envelop;
	private WebSocketPacket packet;

	public Message(Envelop envelop, WebSocketPacket packet) {
		this.envelop = envelop;
		this.packet = packet;
	}

	/**
	 * @return the message the packet holds, or null for a type this client does not know
	 */
	public MessageClass getMessage() throws JSONException {
		byte[] data = packet.getByteArray();
		if (envelop != null) {
			data = envelop.unwrap(data);
		}
		JSONObject json;
		try {
			json = new JSONObject(new String(data, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		String type = json.getString("Type");
		if (type.equals("LFFResponse")) {
			return new LFFResponse(json.getString("ContentType"), json.getString("Content"));
		}
		if (type.equals("LFError")) {
			return new LFError(json.optString("Message"));
		}
		return null;
	}
}
