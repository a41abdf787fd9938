/* Stand-in for the Sina Weibo Android SDK (not served by any registry): result of an API request,
 * called on the request's background thread. */
package com.weibo.sdk.android.net;

import java.io.IOException;

import com.weibo.sdk.android.WeiboException;

public interface RequestListener {
	public void onComplete(String response);

	public void onIOException(IOException e);

	public void onError(WeiboException e);
}
