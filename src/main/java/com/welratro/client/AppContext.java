/*
 * Keeps the signed-in user and a few local settings in AppConfig under fixed keys, and wraps the
 * server login and logout calls of ApiClient. Logout removes every login key even when the server
 * call throws. An install id is generated once and reused by the logout and answer requests.
 */
package com.welratro.client;

import android.app.Application;
import android.os.Build;

import com.welratro.client.api.ApiClient;
import com.welratro.client.model.User;
import com.welratro.client.util.StringUtils;

import java.util.UUID;

/**
 * The application: the login kept in the app properties, the install's id and the settings.
 */
public class AppContext extends Application {
	public static final String PROP_UID = "user.uid";
	private static final String PROP_NAME = "user.name";
	private static final String PROP_AVATAR = "user.avatar";
	private static final String PROP_SINA_UID = "user.sina_uid";
	private static final String PROP_SINA_NAME = "user.sina_name";
	private static final String PROP_APP_ID = "app.unique_id";
	public static final String PROP_SEND_LOCATION = "perf.send_location";

	public static boolean isMethodsCompat(int versionCode) {
		return Build.VERSION.SDK_INT >= versionCode;
	}

	public boolean isLogin() {
		return getLoginUid() > 0;
	}

	public Integer getLoginUid() {
		// The stored uid text goes to toInt with 0 as the fallback value, and isLogin treats
		// anything not above 0 as logged out.
		return StringUtils.toInt(getProperty(PROP_UID), 0);
	}

	public User getLoginInfo() {
		User user = new User();
		user.setId(getLoginUid());
		user.setUsername(StringUtils.isEmpty(getProperty(PROP_NAME)) ? "" : getProperty(PROP_NAME));
		user.setAvatar(StringUtils.isEmpty(getProperty(PROP_AVATAR)) ? "" : getProperty(PROP_AVATAR));
		user.setSinaUid(StringUtils.isEmpty(getProperty(PROP_SINA_UID)) ? "" : getProperty(PROP_SINA_UID));
		user.setSinaName(StringUtils.isEmpty(getProperty(PROP_SINA_NAME)) ? "" : getProperty(PROP_SINA_NAME));
		return user;
	}

	public void saveLoginInfo(User user) {
		setProperty(PROP_UID, String.valueOf(user.getId()));
		setProperty(PROP_NAME, user.getUsername());
		setProperty(PROP_AVATAR, user.getAvatar());
		setProperty(PROP_SINA_UID, user.getSinaUid());
		setProperty(PROP_SINA_NAME, user.getSinaName());
	}

	/** Tells the server, then forgets the login whatever the server answered. */
	public void Logout() throws AppException {
		try {
			ApiClient.logout(this, getLoginUid());
		} finally {
			AppConfig.getAppConfig(this).remove(PROP_UID, PROP_NAME, PROP_AVATAR, PROP_SINA_UID, PROP_SINA_NAME);
		}
	}

	/** The server's answer to a name and password. */
	public String loginVerify(String username, String password) throws AppException {
		return ApiClient.login(this, username, password);
	}

	/** One id per install, made on first use and kept. */
	public String getAppId() {
		String id = getProperty(PROP_APP_ID);
		if (StringUtils.isEmpty(id)) {
			// The first call stores a random UUID string, and later calls return that same string.
			id = UUID.randomUUID().toString();
			setProperty(PROP_APP_ID, id);
		}
		return id;
	}

	public boolean isSendLocation() {
		// Only the exact text "true" counts as on, so a missing key reads as off.
		return "true".equals(getProperty(PROP_SEND_LOCATION));
	}

	public String getProperty(String key) {
		return AppConfig.getAppConfig(this).get(key);
	}

	public void setProperty(String key, String value) {
		// Null becomes "" because Properties, being a Hashtable, throws NullPointerException for
		// null values.
		AppConfig.getAppConfig(this).set(key, value == null ? "" : value);
	}
}
