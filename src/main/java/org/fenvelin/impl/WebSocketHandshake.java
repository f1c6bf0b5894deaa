package org.fenvelin.impl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.fenvelin.api.WebSocketException;

/**
 * The opening handshake of the 0x00/0xff framed websocket: an HTTP upgrade request, answered by
 * "101" and headers up to an empty line.
 */
public class WebSocketHandshake {

	public static byte[] generateC2SRequest(String host, String path) throws Exception {
		String request = "GET " + path + " HTTP/1.1\r\n"
				+ "Upgrade: WebSocket\r\n"
				+ "Connection: Upgrade\r\n"
				+ "Host: " + host + "\r\n"
				+ "Origin: http://" + host + "\r\n"
				+ "\r\n";
		return request.getBytes("US-ASCII");
	}

	/**
	 * Reads the server's answer up to the empty line that ends it.
	 *
	 * @throws WebSocketException when the stream ends first or the server does not switch
	 *         protocols
	 */
	public static void readS2CResponse(InputStream is) throws Exception {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		int matched = 0;
		byte[] end = { '\r', '\n', '\r', '\n' };
		while (matched < end.length) {
			int b = is.read();
			if (b < 0) {
				throw new WebSocketException("Connection closed during the handshake");
			}
			response.write(b);
			matched = b == end[matched] ? matched + 1 : (b == '\r' ? 1 : 0);
		}
		String status = response.toString("US-ASCII");
		status = status.substring(0, status.indexOf("\r\n"));
		if (!status.contains(" 101")) {
			throw new WebSocketException("Handshake refused: " + status);
		}
	}
}
