/*
 * Builds random strings from 62 letters and digits, refilling one buffer on each call.
 */
package com.welratro.client.util;

import java.util.Random;

/**
 * Random strings of letters and digits of a fixed length.
 */
public class RandomString {
	private static final char[] SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final Random random = new Random();
	private final char[] buf;

	public RandomString(int length) {
		buf = new char[length];
	}

	public String nextString() {
		for (int i = 0; i < buf.length; i++) {
			buf[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
		}
		// new String copies the buffer, so later calls leave strings already returned unchanged.
		return new String(buf);
	}
}
