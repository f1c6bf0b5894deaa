package com.nordenia.leaplibrary.commons.utils;

/**
 * Byte helpers for the encrypted JSON-RPC envelope.
 */
public class ArrayUtil {

	/**
	 * Pads with zero bytes up to the next multiple of 16 (an exact multiple is returned as is).
	 */
	public static byte[] toBlock16b(byte[] data) {
		int size = ((data.length + 15) / 16) * 16;
		byte[] block = new byte[size];
		System.arraycopy(data, 0, block, 0, data.length);
		return block;
	}

	/**
	 * 4 bytes; bigEndian false puts the lowest byte first.
	 */
	public static byte[] intToByteArray(int value, boolean bigEndian) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			byte b = (byte) (value >>> (8 * i));
			bytes[bigEndian ? 3 - i : i] = b;
		}
		return bytes;
	}

	/**
	 * Reads the first 4 bytes, in the order intToByteArray writes them.
	 */
	public static int byteArrayToInt(byte[] bytes, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int b = bytes[bigEndian ? 3 - i : i] & 0xFF;
			value |= b << (8 * i);
		}
		return value;
	}
}
