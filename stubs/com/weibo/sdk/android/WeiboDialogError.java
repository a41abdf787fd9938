/* Stand-in for the Sina Weibo Android SDK (not served by any registry): authorization page error. */
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
