package org.fenvelin.api;

/**
 * Encoding of payloads on the wire: wrap before sending, unwrap after receiving.
 */
public interface Envelop {

	byte[] wrap(byte[] data);

	byte[] unwrap(byte[] data);
}
