package com.welratro.client.util;

/**
 * File name helpers.
 */
public class FileUtils {

	/** The extension without the dot, in lower case; "" when there is none. */
	public static String getFileFormat(String fileName) {
		if (fileName == null) {
			return "";
		}
		int slash = fileName.lastIndexOf('/');
		int dot = fileName.lastIndexOf('.');
		// A dot before the last slash belongs to a directory, and a trailing dot has nothing after
		// it. "a.b/c" and "c." both give "".
		if (dot <= slash || dot == fileName.length() - 1) {
			return "";
		}
		return fileName.substring(dot + 1).toLowerCase();
	}

	/** The text after the last '/'. */
	public static String getFileName(String filePath) {
		if (filePath == null) {
			return "";
		}
		// With no slash, lastIndexOf is -1, so the whole string is returned.
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}
}
