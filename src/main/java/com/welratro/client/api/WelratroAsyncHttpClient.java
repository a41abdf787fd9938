/*
 * Sends the list pages' GET requests through one static AsyncHttpClient shared by all callers, and
 * passes each response to the caller's handler.
 */
package com.welratro.client.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One shared asynchronous client for the list pages.
 */
public class WelratroAsyncHttpClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(url, params, responseHandler);
	}
}
