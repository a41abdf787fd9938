/* Stand-in for the Sina Weibo Android SDK (not served by any registry): account/get_uid. */
package com.weibo.sdk.android.api;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class AccountAPI extends WeiboAPI {
	public AccountAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** Answers {"uid": N}. */
	public void getUid(RequestListener listener) {
		request(new Call() {
			public String run() throws IOException, JSONException {
				JSONObject result = new JSONObject();
				result.put("uid", account().getLong("uid"));
				return result.toString();
			}
		}, listener);
	}
}
