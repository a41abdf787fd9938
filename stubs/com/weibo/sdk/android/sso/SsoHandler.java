/* Stand-in for the Sina Weibo Android SDK (not served by any registry): single sign-on through the
 * Weibo client, here the same instant sign-in as Weibo.authorize. */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
	private final Activity mActivity;
	private final Weibo mWeibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		mActivity = activity;
		mWeibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		mWeibo.authorize(mActivity, listener);
	}

	/** authorize has already completed, so the activity result carries nothing more. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
