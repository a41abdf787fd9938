/* Stand-in for the Sina Weibo Android SDK (not served by any registry): friendships/friends of
 * the signed-in account. */
package com.weibo.sdk.android.api;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class FriendshipsAPI extends WeiboAPI {
	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * Answers {"users":[{"id","screen_name","profile_image_url"}], "next_cursor",
	 * "previous_cursor", "total_number"}: at most count friends from position cursor on;
	 * next_cursor is 0 on the last page. Statuses are never included, so trimStatus changes
	 * nothing.
	 */
	public void friends(final long uid, final int count, final int cursor, boolean trimStatus,
			RequestListener listener) {
		request(new Call() {
			public String run() throws IOException, WeiboException, JSONException {
				JSONObject account = account();
				if (account.getLong("uid") != uid)
					throw new WeiboException("User does not exists!");
				JSONArray friends = account.getJSONArray("friends");
				int total = friends.length();
				int from = Math.max(cursor, 0);
				int to = Math.min(total, from + (count > 0 ? count : 50));
				JSONArray users = new JSONArray();
				for (int i = from; i < to; i++) {
					JSONObject friend = friends.getJSONObject(i);
					users.put(profile(friend.getString("id"), friend));
				}
				JSONObject result = new JSONObject();
				result.put("users", users);
				result.put("next_cursor", to < total ? to : 0);
				result.put("previous_cursor", from);
				result.put("total_number", total);
				return result.toString();
			}
		}, listener);
	}
}
