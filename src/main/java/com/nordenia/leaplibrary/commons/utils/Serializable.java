package com.nordenia.leaplibrary.commons.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A value that writes itself to a stream and reads itself back in the same order.
 */
public interface Serializable {

	public void readObject(DataInputStream in) throws IOException;

	public void writeObject(DataOutputStream out) throws IOException;
}
