package com.nordenia.leaplibrary.commons.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * 128-bit identifier printed as 8-4-4-4-12 upper-case hex digits. The first digit is always a
 * letter (A-F), so the text, with '-' turned into '_', can name an SQL table.
 */
public class GUID {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] bytes;

	/**
	 * A new identifier: the seed's low 32 bits, then 96 random bits.
	 */
	public GUID(long seed) {
		bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) (seed >>> (24 - 8 * i));
		}
	}

	private GUID(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * The same text always gives the same identifier: the MD5 of its UTF-8 bytes.
	 */
	public static String string2GUID(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return new GUID(md5.digest(text.getBytes("UTF-8"))).toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(36);
		for (int i = 0; i < 16; i++) {
			if (i == 4 || i == 6 || i == 8 || i == 10) {
				text.append('-');
			}
			int value = bytes[i] & 0xFF;
			if (i == 0 && (value >> 4) < 10) {
				value = ((10 + (value >> 4) % 6) << 4) | (value & 0x0F);
			}
			text.append(String.format(Locale.US, "%02X", value));
		}
		return text.toString();
	}
}
