package com.nordenia.leaplibrary.websocket.lfprotocol;

import org.fenvelin.api.Envelop;
import org.fenvelin.api.WebSocketClient;
import org.fenvelin.api.WebSocketEvent;
import org.fenvelin.api.WebSocketException;
import org.fenvelin.api.WebSocketListener;
import org.fenvelin.impl.WebSocketClientImpl;
import org.fenvelin.impl.WebSocketPacketImpl;
import org.json.JSONObject;

import java.util.Vector;

/**
 * The live feed connection: a websocket to the server on which the device first logs in (a
 * "Login" packet with its credentials), then receives pushed feed entries until it disconnects.
 * A reader thread hands each packet to the listeners; when the connection drops they are told
 * it closed.
 */
public class Protocol {

	private Vector<WebSocketListener> listeners = new Vector<WebSocketListener>();
	private WebSocketClient client;
	private Envelop envelop;

	public void addListener(WebSocketListener listener) {
		listeners.add(listener);
	}

	/**
	 * Packets travel without an envelop.
	 */
	public Envelop getEnvelop() {
		return envelop;
	}

	public synchronized void connect(String host, int port, String deviceId, String devicePassword,
			String subscriberCode, String applicationCode, String accountCode) throws Exception {
		final WebSocketClient socket = new WebSocketClientImpl(envelop);
		for (int i = 0; i < listeners.size(); i++) {
			socket.addListener(listeners.get(i));
		}
		socket.open(host, port);
		try {
			JSONObject login = new JSONObject();
			login.put("Type", "Login");
			login.put("DeviceId", deviceId);
			login.put("DevicePassword", devicePassword);
			login.put("SubscriberCode", subscriberCode);
			login.put("ApplicationCode", applicationCode);
			login.put("AccountCode", accountCode);
			socket.send(new WebSocketPacketImpl(login.toString().getBytes("UTF-8")));
		} catch (Exception e) {
			try {
				socket.getListeners().clear();
				socket.close();
			} catch (WebSocketException closeFailure) {
				// the login failure is the one reported
			}
			throw e;
		}
		client = socket;
		Thread reader = new Thread("LFProtocolReader") {
			public void run() {
				WebSocketEvent event = new WebSocketEvent("Message");
				try {
					while (true) {
						socket.notifyMessage(event, socket.receive());
					}
				} catch (Exception e) {
					// A connection closed by disconnect has told its listeners already.
					synchronized (Protocol.this) {
						if (client != socket) {
							return;
						}
						client = null;
					}
					try {
						socket.close(new WebSocketEvent("Disconnected: " + e.getMessage()));
					} catch (WebSocketException closeFailure) {
						// close tells the listeners even when it fails
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Closes the connection, if there is one.
	 */
	public synchronized void disconnect() throws WebSocketException {
		WebSocketClient socket = client;
		client = null;
		if (socket != null) {
			socket.close();
		}
	}
}
