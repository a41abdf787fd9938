/* Stand-in for the Sina Weibo Android SDK (not served by any registry): users/show. */
package com.weibo.sdk.android.api;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI extends WeiboAPI {
	public UsersAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** Answers {"id","screen_name","profile_image_url"} of the account or one of its friends. */
	public void show(final long uid, RequestListener listener) {
		request(new Call() {
			public String run() throws IOException, WeiboException, JSONException {
				String id = String.valueOf(uid);
				JSONObject account = account();
				if (account.getLong("uid") == uid)
					return profile(id, account).toString();
				JSONArray friends = account.getJSONArray("friends");
				for (int i = 0; i < friends.length(); i++) {
					JSONObject friend = friends.getJSONObject(i);
					if (id.equals(friend.getString("id")))
						return profile(id, friend).toString();
				}
				// Unlike Weibo, only the account and its friends can be shown.
				throw new WeiboException("User does not exists!");
			}
		}, listener);
	}
}
