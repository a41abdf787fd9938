/* Stand-in for the Sina Weibo Android SDK (not served by any registry): short_url/shorten. The
 * t.cn code is computed from the long URL. */
package com.weibo.sdk.android.api;

import java.io.IOException;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class ShortUrlAPI extends WeiboAPI {
	private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public ShortUrlAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** Answers {"urls":[{"url_short","url_long","result"}]}, one entry per URL, in order. */
	public void shorten(final String[] urls, RequestListener listener) {
		request(new Call() {
			public String run() throws IOException, JSONException {
				JSONArray entries = new JSONArray();
				for (String url : urls) {
					boolean valid = url != null
							&& (url.startsWith("http://") || url.startsWith("https://"));
					JSONObject entry = new JSONObject();
					entry.put("url_short", valid ? "http://t.cn/" + code(url) : "");
					entry.put("url_long", url);
					entry.put("result", String.valueOf(valid));
					entries.put(entry);
				}
				JSONObject result = new JSONObject();
				result.put("urls", entries);
				return result.toString();
			}
		}, listener);
	}

	/** Base-62 digits of the CRC32 of the URL. */
	private static String code(String url) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(url.getBytes("UTF-8"));
		long value = crc.getValue();
		StringBuilder code = new StringBuilder();
		do {
			code.append(DIGITS.charAt((int) (value % 62)));
			value /= 62;
		} while (value > 0);
		return code.toString();
	}
}
