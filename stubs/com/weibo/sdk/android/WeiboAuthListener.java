/* Stand-in for the Sina Weibo Android SDK (not served by any registry): authorization result. */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	/** values holds "access_token" and "expires_in" (seconds). */
	public void onComplete(Bundle values);

	public void onError(WeiboDialogError e);

	public void onCancel();

	public void onWeiboException(WeiboException e);
}
