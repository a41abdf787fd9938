/*
 * Stores key/value settings as a java.util.Properties file named "config" inside a private app
 * directory that is also named "config". Each get, set or remove reloads the whole file, and set
 * and remove then rewrite it in full, so the file is the only state and no values are cached. One
 * shared instance is handed out, and each lookup points it at the caller's application context.
 */
package com.welratro.client;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * App properties kept in a file in the app's private storage.
 */
public class AppConfig {
	private static final String APP_CONFIG = "config";
	private static AppConfig appConfig;
	private Context mContext;

	public static synchronized AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
		}
		// Storing the application context rather than the caller's context means the shared
		// instance keeps no reference to an activity.
		appConfig.mContext = context.getApplicationContext();
		return appConfig;
	}

	public String get(String key) {
		return read().getProperty(key);
	}

	public void set(String key, String value) {
		Properties props = read();
		props.setProperty(key, value);
		write(props);
	}

	public void remove(String... keys) {
		Properties props = read();
		for (String key : keys) {
			props.remove(key);
		}
		write(props);
	}

	private File file() {
		// getDir creates the private directory if it does not exist yet, so only the file itself
		// can be missing.
		return new File(mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE), APP_CONFIG);
	}

	private synchronized Properties read() {
		Properties props = new Properties();
		File file = file();
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				props.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		}
		// A missing or unreadable file yields an empty set, so get returns null for every key.
		return props;
	}

	private synchronized void write(Properties props) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file());
			props.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
