/* Stand-in for the Sina Weibo Android SDK (not served by any registry): an error answered by the
 * Weibo API. */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
