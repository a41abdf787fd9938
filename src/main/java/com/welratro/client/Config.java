package com.welratro.client;

/**
 * Where the app finds its server and push server, and the image sizes it asks for. The addresses
 * are settings (system properties) that point at this machine unless set otherwise.
 */
public class Config {
	/** Target edge in pixels when decoding images; SIZE_ORIGIN keeps the original size. */
	public static final int SIZE_THUMB = 64;
	public static final int SIZE_MIDDLE = 160;
	public static final int SIZE_LARGE = 320;
	public static final int SIZE_ORIGIN = 0;

	/** Base of every endpoint, ending with "/". */
	public static String getHost() {
		// The fallback ends with "/", so paths can be appended to it directly.
		return System.getProperty("welratro.host", "http://127.0.0.1:8000/");
	}

	/** Base of the web pages the app links to, ending with "/". */
	public static String getDomain() {
		// Falls back to the host, so setting the host alone moves both.
		return System.getProperty("welratro.domain", getHost());
	}

	public static String getPushServerIP() {
		return System.getProperty("welratro.push.ip", "127.0.0.1");
	}

	public static int getPushServerPort() {
		// Throws NumberFormatException when the property is not a number.
		return Integer.parseInt(System.getProperty("welratro.push.port", "8001"));
	}
}
