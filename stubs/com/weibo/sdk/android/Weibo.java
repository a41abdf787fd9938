/* Stand-in for the Sina Weibo Android SDK (not served by any registry): signs in the one
 * account of stubs/data/weibo.json without any web page. */
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;

import com.weibo.sdk.android.api.WeiboAPI;

public class Weibo {
	/** Lifetime of an issued token, in seconds. */
	private static final long EXPIRES_IN = 86400;

	private static Weibo instance;

	private Weibo() {
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null)
			instance = new Weibo();
		return instance;
	}

	/**
	 * The user is taken as having accepted: the listener completes at once, on the calling
	 * thread, with a freshly issued token.
	 */
	public void authorize(Context context, WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", WeiboAPI.issueToken(EXPIRES_IN));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		listener.onComplete(values);
	}
}
