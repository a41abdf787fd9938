package com.welratro.client.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;

/**
 * One shared asynchronous client for the list pages. loopj 1.4.4 holds a response handler only
 * weakly while its answer waits for the UI thread, so a garbage collection in between would drop
 * the answer: each request's handler is kept here until the request has finished.
 */
public class WelratroAsyncHttpClient {
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static Set<AsyncHttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	public static void get(String url, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		AsyncHttpResponseHandler kept = new AsyncHttpResponseHandler() {
			public void onStart() {
				responseHandler.onStart();
			}

			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				responseHandler.onSuccess(statusCode, headers, body);
			}

			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				responseHandler.onFailure(statusCode, headers, body, error);
			}

			public void onFinish() {
				pending.remove(this);
				responseHandler.onFinish();
			}
		};
		pending.add(kept);
		client.get(url, params, kept);
	}
}
