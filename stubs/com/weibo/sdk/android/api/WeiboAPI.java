/* Stand-in for the Sina Weibo Android SDK (not served by any registry): base of the API classes.
 * It also plays the Weibo server: the issued tokens live here and the account is read from
 * stubs/data/weibo.json (system property weibo.data). Each request runs on its own thread and
 * calls its listener there. */
package com.weibo.sdk.android.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public abstract class WeiboAPI {
	/** issued token -> absolute expiry in ms */
	private static final Map<String, Long> tokens = new HashMap<String, Long>();
	private static final SecureRandom random = new SecureRandom();

	protected final Oauth2AccessToken mAccessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/** Issues a new token for the account, valid for expiresIn seconds. */
	public static synchronized String issueToken(long expiresIn) {
		String token = "2.00" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		tokens.put(token, System.currentTimeMillis() + expiresIn * 1000);
		return token;
	}

	private static synchronized boolean isIssued(String token) {
		Long expires = tokens.get(token);
		return expires != null && System.currentTimeMillis() < expires;
	}

	/** The work of one request; answers the response text. */
	protected interface Call {
		String run() throws IOException, WeiboException, JSONException;
	}

	protected void request(final Call call, final RequestListener listener) {
		new Thread("weibo-request") {
			@Override
			public void run() {
				String response;
				try {
					if (mAccessToken == null || !mAccessToken.isSessionValid()
							|| !isIssued(mAccessToken.getToken()))
						throw new WeiboException("invalid_access_token");
					response = call.run();
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				} catch (WeiboException e) {
					listener.onError(e);
					return;
				} catch (JSONException e) {
					listener.onError(new WeiboException(e.getMessage()));
					return;
				}
				listener.onComplete(response);
			}
		}.start();
	}

	/** The signed-in account: uid, screen_name, profile_image_url and friends. */
	protected static JSONObject account() throws IOException {
		File file = new File(System.getProperty("weibo.data", "stubs/data/weibo.json"));
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IOException(file + ": " + e.getMessage());
		}
	}

	/** The public profile of a user entry (the account or a friend). */
	protected static JSONObject profile(String id, JSONObject user) throws JSONException {
		JSONObject profile = new JSONObject();
		profile.put("id", id);
		profile.put("screen_name", user.getString("screen_name"));
		profile.put("profile_image_url", user.getString("profile_image_url"));
		return profile;
	}
}
