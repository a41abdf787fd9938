package com.welratro.client.util;

/**
 * Classifies files by extension.
 */
public class MediaUtils {

	/** "photo" for picture extensions (jpg, jpeg, png, gif, bmp), else "". */
	public static String getContentType(String ext) {
		if (ext == null) {
			return "";
		}
		// Case does not matter, so "JPG" counts. The argument is the bare extension without its
		// dot, as getFileFormat returns it.
		String e = ext.toLowerCase();
		if (e.equals("jpg") || e.equals("jpeg") || e.equals("png") || e.equals("gif") || e.equals("bmp")) {
			return "photo";
		}
		return "";
	}
}
