/*
 * Sends blocking HTTP requests through one Apache client with a 10 s connect timeout and a 15 s
 * read timeout. postRequest wraps a JSON object as a UTF-8 body and passes it to request, which
 * turns any failure into null.
 */
package com.welratro.client.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Blocking requests that give the response body, or null on any failure.
 */
public class HttpHandler {
	private DefaultHttpClient mClient;

	public HttpHandler() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		mClient = new DefaultHttpClient(params);
	}

	public String request(HttpUriRequest request) {
		try {
			HttpResponse response = mClient.execute(request);
			// BasicResponseHandler throws for a status of 300 or above, so those responses also
			// end as null, not as an error body.
			return new BasicResponseHandler().handleResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Posts the JSON object as the request body. */
	public String postRequest(String url, JSONObject json) {
		try {
			HttpPost post = new HttpPost(url);
			// A null json throws here and is caught, so it also gives null.
			StringEntity entity = new StringEntity(json.toString(), "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			post.setEntity(entity);
			return request(post);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
