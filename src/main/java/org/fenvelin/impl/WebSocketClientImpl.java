/*
 * Implements a socket-level WebSocket client using 0x00/0xff framing: each message is the bytes
 * between a 0x00 start byte and a 0xff end byte. open connects, sends a handshake and reads the
 * reply, then stores the streams that send, receive and both close methods use, so those calls
 * must follow a successful open. An optional Envelop wraps outgoing payloads and unwraps incoming
 * ones. Registered listeners are told of open and close; receive returns packets to its caller
 * without notifying them.
 */
package org.fenvelin.impl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import org.fenvelin.api.Envelop;
import org.fenvelin.api.WebSocketClient;
import org.fenvelin.api.WebSocketEvent;
import org.fenvelin.api.WebSocketException;
import org.fenvelin.api.WebSocketListener;
import org.fenvelin.api.WebSocketPacket;

public class WebSocketClientImpl implements WebSocketClient
{
	private InputStream is;
	private OutputStream os;
	private Socket socket;
	/**
	 * Caps the buffered payload before unwrapping: a payload of exactly 16384 bytes is accepted,
	 * but the next nonzero byte throws.
	 */
	public static final int MAX_FRAME_SIZE = 16384;

	private String url;
	private Vector<WebSocketListener> mListeners = new Vector<WebSocketListener>();
	/**
	 * Set true only once the handshake reply has been read, and set false by both close methods,
	 * even when closing throws.
	 */
	private boolean connected = false;
	/**
	 * May be null, in which case payloads are sent and returned unchanged.
	 */
	private Envelop envelop;

	/**
	 * Create a new WebSocketClientImpl with an envelop
	 * @param envelop envelop to use for encoding/decoding messages
	 */
	public WebSocketClientImpl(Envelop envelop){
		this.envelop = envelop;
	}

	@Override
	public void setEnvelop(Envelop envelop){
		this.envelop = envelop;
	}

	@Override
	public void open( String url, int port ) throws WebSocketException{
		// Held in a local so the catch can close the socket if any later step fails.
		Socket lSocket = null;
		try {
			lSocket = new Socket(url, port);
			socket = lSocket;
			is = socket.getInputStream();
			os = socket.getOutputStream();

			// The handshake's host and path are fixed and do not depend on the url and port
			// arguments.
			byte[] lReq = WebSocketHandshake.generateC2SRequest( "localhost:8989", "/" );

			os.write( lReq );
			os.flush();


			WebSocketHandshake.readS2CResponse( is );
			connected = true;

		} catch (Exception exeption) {
			if ( lSocket != null ) {
				try {
					lSocket.close();
				} catch (Exception ignored) {
				}
			}
			// Each failure becomes a WebSocketException carrying the original class name and
			// message; listeners get no event in this case.
			throw new WebSocketException( exeption.getClass().getName() + " when opening WebSocket connection: " + exeption.getMessage() );
		}

		// Listeners hear of the open only after the whole try block has succeeded.
		WebSocketEvent event = new WebSocketEvent("Connected to " + url);
		this.notifyOpened(event);
	}

	@Override
	public void send(WebSocketPacket aPacket) throws WebSocketException {
		try {
			byte[] myPacket = aPacket.getByteArray();

			// Wrapping happens before framing, so the 0x00 and 0xff markers enclose the wrapped
			// bytes.
			if ( envelop!=null ) {
				myPacket = envelop.wrap(myPacket);
			}

			os.write( 0x00 );
			os.write(myPacket);
			os.write( 0xff );
			os.flush();

		} catch (Exception exeption) {
			throw new WebSocketException( exeption.getClass().getName() + " when sending via WebSocket connection: " + exeption.getMessage() );
		}
	}

	@Override
	public void close(WebSocketEvent event) throws WebSocketException {
		try {
			os.close();
			is.close();
			this.socket.close();

		} catch (Exception ex) {
			throw new WebSocketException( ex.getClass().getName() + " when closing WebSocket connection: " + ex.getMessage() );

		} finally {
			// Runs even when closing throws, so listeners still get the closed event before the
			// exception propagates.
			connected = false;
			this.notifyClosed(event);
		}
	}


	@Override
	public void close() throws WebSocketException {
		try {
			os.close();
			is.close();
			this.socket.close();

		} catch (Exception ex) {
			throw new WebSocketException( ex.getClass().getName() + " when closing WebSocket connection: " + ex.getMessage() );

		} finally {
			connected = false;
			WebSocketEvent event = new WebSocketEvent("Disconected from " + url);
			this.notifyClosed(event);
		}
	}


	/**
	 * Despues de mandar el request, se debe llamar a este metodo para recibir el paquete
	 * CAUTION: This method locks thread until it receives a packet
	 * @return received packet
	 * @throws Exception 
	 */
	@Override
	public WebSocketPacket receive() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] data;
		// Blocks until the first byte arrives; any value but 0x00, including -1 at end of stream,
		// is rejected.
		int aByte = is.read();

		if( aByte != 0x00 ) {
			throw new WebSocketException( "Se esperaba el byte 0x00" );
		}

		// Reads up to the 0xff end byte; -1 means the stream ended partway through a frame.
		while ( (aByte = is.read()) != 0xff ) {				
			if( aByte < 0 ) {
				throw new WebSocketException( "Se cerro la conexion del socket" );

			} else if( aByte > 0x00 ) {			
				// Checked before each write, so an oversized frame fails as soon as the limit is
				// passed.
				if( baos.size() >= MAX_FRAME_SIZE ) {
					throw new WebSocketException( "El paquete excede el tamano maximo de " + MAX_FRAME_SIZE + " bytes" );
				}
				baos.write( aByte );
			}
		}

		if ( envelop!=null ) {
			data = envelop.unwrap(baos.toByteArray());

		} else {
			data = baos.toByteArray();
		}

		return new WebSocketPacketImpl( data );
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	@Override
	public void addListener(WebSocketListener aListener) {
		this.mListeners.addElement(aListener);
	}

	@Override
	public void removeListener(WebSocketListener aListener) {
		this.mListeners.removeElement(aListener);
	}

	@Override
	public Vector<WebSocketListener> getListeners() {
		// Returns the live list, not a copy, so changes by callers affect who is notified.
		return this.mListeners;
	}

	@Override
	public void notifyOpened(WebSocketEvent aEvent) {
		WebSocketListener lListener;
		// Listeners are called in the order they were added, on the caller's thread; an exception
		// from one listener stops the rest from being called.
		Enumeration<WebSocketListener> lIterator= this.getListeners().elements();

		while( lIterator.hasMoreElements() ) {
			lListener=  ( (WebSocketListener)lIterator.nextElement() );
			lListener.processOpened(aEvent);
		}
	}

	@Override
	public void notifyMessage(WebSocketEvent aEvent, WebSocketPacket aPacket) {
		WebSocketListener lListener;
		Enumeration<WebSocketListener> lIterator= this.getListeners().elements();

		while( lIterator.hasMoreElements() ) {
			lListener=  ( (WebSocketListener)lIterator.nextElement() );
			lListener.processMessage(aEvent, aPacket);
		}
	}

	@Override
	public void notifyClosed(WebSocketEvent aEvent) {
		WebSocketListener lListener;
		Enumeration<WebSocketListener> lIterator= this.getListeners().elements();

		while( lIterator.hasMoreElements() ) {
			lListener=  ( (WebSocketListener)lIterator.nextElement() );
			lListener.processClosed(aEvent);
		}
	}
}
