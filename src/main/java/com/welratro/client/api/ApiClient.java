/*
 * Sends blocking HTTP requests to the app's server with Apache HttpClient and returns each
 * response body as a UTF-8 string for the caller to parse. The public methods only build a
 * parameter map and pick a URL, then go through _post or http_get, and both of these end in
 * execute. Any failure reaches the caller as an AppException. fetchFriends works differently: it
 * uses the Weibo SDK and delivers its result through callbacks instead of a return value.
 */
package com.welratro.client.api;

import com.welratro.client.AppContext;
import com.welratro.client.AppException;
import com.welratro.client.controller.UserController;
import com.welratro.client.model.URLs;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking calls to the app's server; each gives the response body or throws AppException.
 */
public class ApiClient {
	/**
	 * Charset for the multipart text parts; the form-encoded path names its encoding as a string
	 * instead.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static String login(AppContext appContext, String username, String password) throws AppException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("password", password);
		return _post(URLs.LOGIN_VALIDATE_HTTP, params, null);
	}

	public static String logout(AppContext appContext, Integer userId) throws AppException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", userId);
		params.put("unique_id", appContext.getAppId());
		return _post(URLs.LOGOUT, params, null);
	}

	public static String signup(AppContext appContext, String url, String username, String password,
			String email, String sinaId) throws AppException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("password", password);
		params.put("email", email);
		params.put("sina_id", sinaId);
		return _post(url, params, null);
	}

	public static String oauthLogin(AppContext appContext, String url, HashMap<String, Object> params) throws AppException {
		return _post(url, params, null);
	}

	public static String checkUpdate(AppContext appContext) throws AppException {
		return http_get(URLs.CHECK_UPDATE);
	}

	public static String getComments(AppContext appContext, String url) throws AppException {
		return http_get(url);
	}

	public static String fetch_single_question(AppContext appContext, String questionId) throws AppException {
		// questionId is concatenated into the query string unchanged, so the caller must pass a
		// value that is already URL-safe.
		return http_get(URLs.FETCH_SINGLE_QUESTION + "?question_id=" + questionId);
	}

	public static String voteQuestion(AppContext appContext, String url, String questionId, String uniqueId,
			String beforeVote, String afterVote, Integer userId) throws AppException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("question_id", questionId);
		params.put("unique_id", uniqueId);
		params.put("before_vote", beforeVote);
		params.put("after_vote", afterVote);
		// A null userId, as for an anonymous vote, leaves user_id out of the form.
		params.put("user_id", userId);
		return _post(url, params, null);
	}

	public static String submitWrongProduct(AppContext appContext, String url, String commodityId, String content,
			String userId) throws AppException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("commodity_id", commodityId);
		params.put("content", content);
		params.put("user_id", userId);
		return _post(url, params, null);
	}

	public static String unknownBarcode(AppContext appContext, String url, String barcode, String content,
			String userId) throws AppException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("barcode", barcode);
		params.put("content", content);
		params.put("user_id", userId);
		return _post(url, params, null);
	}

	/** Multipart: the question JSON in field "data", the picture in "commodity_pic_object". */
	public static String submitQuestion(AppContext appContext, HashMap<String, Object> params,
			HashMap<String, File> files) throws AppException {
		// Any non-null files map, even an empty one, makes _post send a multipart body.
		return _post(URLs.SUBMIT_QUESTION, params, files);
	}

	public static String submitAnswer(AppContext appContext, Integer questionId, String content, Integer userId)
			throws AppException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("question_id", questionId);
		params.put("content", content);
		params.put("user_id", userId);
		params.put("unique_id", appContext.getAppId());
		return _post(URLs.SUBMIT_ANSWER, params, null);
	}

	/**
	 * Fetches the Weibo friends of the token's account. The listener gets the answer; without one,
	 * the friends are stored for the mention suggestions.
	 */
	public static void fetchFriends(final AppContext appContext, final Oauth2AccessToken token,
			final RequestListener listener) {
		// A caller's listener replaces the default one. The default saves each friend through
		// UserController.add, which inserts with conflict-replace.
		final RequestListener friendsListener = listener != null ? listener : new RequestListener() {
			public void onComplete(String response) {
				try {
					// Only the users array is read, and a JSON error stops the loop while keeping
					// the friends already added.
					JSONArray users = new JSONObject(response).getJSONArray("users");
					UserController uc = new UserController(appContext);
					for (int i = 0; i < users.length(); i++) {
						JSONObject user = users.getJSONObject(i);
						uc.add(user.getString("id"), user.getString("screen_name"), user.getString("profile_image_url"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onIOException(IOException e) {
				e.printStackTrace();
			}

			public void onError(WeiboException e) {
				e.printStackTrace();
			}
		};
		// The request runs in two chained steps: it first asks for the token's uid, then for that
		// uid's friends. Failures at either step reach the same friendsListener, so a caller sees
		// a single error path.
		new AccountAPI(token).getUid(new RequestListener() {
			public void onComplete(String response) {
				try {
					long uid = new JSONObject(response).getLong("uid");
					new FriendshipsAPI(token).friends(uid, 200, 0, true, friendsListener);
				} catch (JSONException e) {
					// A bad uid answer is wrapped as a WeiboException so that it arrives through
					// onError like the SDK's own errors.
					friendsListener.onError(new WeiboException(e.getMessage()));
				}
			}

			public void onIOException(IOException e) {
				friendsListener.onIOException(e);
			}

			public void onError(WeiboException e) {
				friendsListener.onError(e);
			}
		});
	}

	private static String http_get(String url) throws AppException {
		return execute(new HttpGet(url));
	}

	private static String _post(String url, Map<String, Object> params, Map<String, File> files) throws AppException {
		HttpPost post = new HttpPost(url);
		try {
			// files == null selects a URL-encoded form; otherwise every field becomes a multipart
			// part.
			if (files == null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (Map.Entry<String, Object> param : params.entrySet()) {
					// Null values are skipped rather than sent as the text "null". For example,
					// {user_id=null, content="hi"} is sent as content=hi only.
					if (param.getValue() != null) {
						pairs.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
					}
				}
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			} else {
				MultipartEntity entity = new MultipartEntity();
				for (Map.Entry<String, Object> param : params.entrySet()) {
					if (param.getValue() != null) {
						entity.addPart(param.getKey(), new StringBody(String.valueOf(param.getValue()), UTF_8));
					}
				}
				for (Map.Entry<String, File> file : files.entrySet()) {
					entity.addPart(file.getKey(), new FileBody(file.getValue()));
				}
				post.setEntity(entity);
			}
		} catch (IOException e) {
			// Building the body can throw UnsupportedEncodingException, an IOException, which
			// network files as TYPE_IO.
			throw AppException.network(e);
		}
		return execute(post);
	}

	private static String execute(HttpUriRequest request) throws AppException {
		HttpParams httpParams = new BasicHttpParams();
		// Timeouts are in milliseconds: 10 s to connect, and 20 s of silence while reading.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		// A new client is built for each call, and shutting down its connection manager in finally
		// releases the connection whether the call returned or threw.
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		try {
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			if (code != 200) {
				// Any status other than 200, including other 2xx codes such as 204, throws
				// TYPE_HTTP_CODE with that code, and the body is never read.
				throw AppException.http(code);
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			// A refused connection (ConnectException) becomes TYPE_NETWORK, while a timeout is an
			// InterruptedIOException and becomes TYPE_IO.
			throw AppException.network(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
