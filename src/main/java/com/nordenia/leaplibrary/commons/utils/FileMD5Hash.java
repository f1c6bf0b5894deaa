/*
 * Streams a file through MD5 in 8 KB reads and returns the digest as 32 hex characters.
 */
package com.nordenia.leaplibrary.commons.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public class FileMD5Hash {

	/**
	 * @return the MD5 of the file's bytes in lower-case hex (as md5sum prints it)
	 */
	public static String getMD5Checksum(String path) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				md5.update(buffer, 0, read);
			}
		} finally {
			// Runs even when a read fails, so the file is closed before the exception leaves.
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			// Masking turns a signed byte into 0 to 255, e.g. -1 into 255, which prints as "ff";
			// Locale.US keeps the digits ASCII.
			hex.append(String.format(Locale.US, "%02x", b & 0xFF));
		}
		return hex.toString();
	}
}
