package com.welratro.client.util;

import android.content.Context;

import java.io.File;

/**
 * Files for downloaded images, kept in the app's cache directory under "images" and named by
 * the hash of their URL.
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		// This sits under getCacheDir, so the system may delete these files when storage runs low.
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/** The cache file for a URL; it exists only once the image has been downloaded. */
	public File getFile(String url) {
		// The name is the decimal String.hashCode and may be negative. The same URL always maps to
		// the same file.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
