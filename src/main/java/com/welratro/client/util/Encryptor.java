package com.welratro.client.util;

import java.security.MessageDigest;

/**
 * The digest sent beside a query so the server can check it: the lowercase hex MD5 of the text.
 */
public class Encryptor {
	public static String getDigest(String text) {
		try {
			// The UTF-8 bytes are hashed, so non-ASCII text digests the same on both sides. The 16
			// MD5 bytes become 32 hex characters.
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Masking keeps a negative byte from printing as a long sign-extended value. Each
				// byte gives exactly two digits, e.g. 10 gives "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
