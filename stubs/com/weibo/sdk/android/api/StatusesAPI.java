/* Stand-in for the Sina Weibo Android SDK (not served by any registry): statuses/update, upload
 * and destroy. Posted statuses are kept in memory; getStatuses lets tests read them. */
package com.weibo.sdk.android.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI extends WeiboAPI {
	private static final Map<Long, JSONObject> statuses = new LinkedHashMap<Long, JSONObject>();
	private static long lastId = 3600000000000000L;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** The statuses posted and not destroyed, by id, oldest first (a copy). */
	public static synchronized Map<Long, JSONObject> getStatuses() {
		return new LinkedHashMap<Long, JSONObject>(statuses);
	}

	/** Posts a text status; lat and lon may be null. Answers the new status. */
	public void update(final String content, final String lat, final String lon,
			RequestListener listener) {
		request(new Call() {
			public String run() throws IOException, WeiboException, JSONException {
				return post(content, null, lat, lon).toString();
			}
		}, listener);
	}

	/** Posts a status with the picture at path file. Answers the new status. */
	public void upload(final String content, final String file, final String lat,
			final String lon, RequestListener listener) {
		request(new Call() {
			public String run() throws IOException, WeiboException, JSONException {
				if (file == null || !new File(file).isFile())
					throw new FileNotFoundException(file);
				return post(content, file, lat, lon).toString();
			}
		}, listener);
	}

	/** Deletes one of the posted statuses. Answers the deleted status. */
	public void destroy(final long id, RequestListener listener) {
		request(new Call() {
			public String run() throws WeiboException {
				synchronized (StatusesAPI.class) {
					JSONObject status = statuses.remove(id);
					if (status == null)
						throw new WeiboException("Weibo does not exist!");
					return status.toString();
				}
			}
		}, listener);
	}

	private static JSONObject post(String content, String file, String lat, String lon)
			throws IOException, WeiboException, JSONException {
		if (content == null || content.trim().length() == 0)
			throw new WeiboException("content is null!");
		JSONObject user = new JSONObject();
		user.put("id", String.valueOf(account().getLong("uid")));
		synchronized (StatusesAPI.class) {
			long id = ++lastId;
			String pic = Long.toString(id, 36) + ".jpg";
			JSONObject status = new JSONObject();
			status.put("id", id);
			status.put("text", content);
			status.put("user", user);
			// The picture is never read or sent, unlike the Weibo API, which uploads it; these
			// URLs follow from the id alone.
			status.put("original_pic", file == null ? "" : "http://ww1.sinaimg.cn/large/" + pic);
			status.put("bmiddle_pic", file == null ? "" : "http://ww1.sinaimg.cn/bmiddle/" + pic);
			status.put("thumbnail_pic", file == null ? "" : "http://ww1.sinaimg.cn/thumbnail/" + pic);
			if (lat != null && lon != null) {
				JSONObject geo = new JSONObject();
				geo.put("type", "Point");
				try {
					geo.put("coordinates", new JSONArray().put(Double.parseDouble(lat))
							.put(Double.parseDouble(lon)));
				} catch (NumberFormatException e) {
					throw new WeiboException("invalid geo: " + lat + "," + lon);
				}
				status.put("geo", geo);
			}
			statuses.put(id, status);
			return status;
		}
	}
}
