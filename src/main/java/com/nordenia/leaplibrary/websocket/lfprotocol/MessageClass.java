package com.nordenia.leaplibrary.websocket.lfprotocol;

/**
 * A message of the live feed protocol, as Message reads it from a websocket packet.
 */
public class MessageClass {
}
