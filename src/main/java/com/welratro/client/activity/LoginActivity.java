/*
 * Offers two ways to sign in: a username and password checked on a worker thread, and a Sina Weibo
 * authorization through either the web dialog or client SSO. The Weibo path is a chain of
 * callbacks. AuthDialogListener stores the token in accessTokenTemp and asks for the uid,
 * getUidRequestListener asks for the profile, and the nested listener posts the profile and token
 * to the app server. oauthProgressDialog is shown at the start of that chain and dismissed on
 * every exit from it. Either path saves the user through context.saveLoginInfo, finishes the
 * screen and starts AndroidDeaconService if it is not already running.
 */
package com.welratro.client.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welratro.client.AppException;
import com.welratro.client.R;
import com.welratro.client.api.ApiClient;
import com.welratro.client.model.AccessTokenKeeper;
import com.welratro.client.model.URLs;
import com.welratro.client.model.User;
import com.welratro.client.service.AndroidDeaconService;
import com.welratro.client.util.UIHelper;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * LoginActivity 用户名密码登录和新浪微博登录
 * 
 */
public class LoginActivity extends BaseActivity {
	/**
	 * Log tag for the lines that report a missing Weibo SDK class.
	 */
	public static final String TAG = "sinasdk";

	private EditText etUsername;
	private EditText etPassword;
	private Button btnLogin;
	private Button btnSignup;

	private Weibo mWeibo;
	/**
	 * accessTokenTemp holds the token from the authorization in progress until the server accepts
	 * the login; accessToken starts as the stored token read in initView and is replaced only
	 * after a successful Weibo login.
	 */
	public Oauth2AccessToken accessTokenTemp, accessToken;
	private Button btnSinaAuth;
	private Button btnSinaSSO;
	// 用于 客户端SSO
	SsoHandler mSsoHandler;
	/**
	 * Shown when the Weibo authorization returns a valid token, and dismissed by each failure
	 * branch and by the success branch of the callback chain.
	 */
	private ProgressDialog oauthProgressDialog = null;
	private ProgressDialog loginProgressDialog = null;

	/**
	 * Receives the result of both the web dialog (btnSinaAuth) and SSO (btnSinaSSO), so both paths
	 * share the steps below.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// If the returned token is not a valid session, nothing further happens: no dialog, no
			// request and no toast.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			accessTokenTemp = new Oauth2AccessToken(token, expires_in);
			if (accessTokenTemp.isSessionValid()) {
				try {
					// The lookup only logs when the class is missing; the login continues either
					// way.
					Class.forName("com.weibo.sdk.android.api.WeiboAPI");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					Log.i(TAG, "com.weibo.sdk.android.api.WeiboAPI not found");
				}

				// The dialog must be shown before the request starts, because
				// getUidRequestListener dismisses it on every outcome.
				oauthProgressDialog = ProgressDialog.show(
						LoginActivity.this, "正在验证身份", "请稍后...");
				AccountAPI accountAPI = new AccountAPI(accessTokenTemp);
				accountAPI.getUid(getUidRequestListener);
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Second step of the Weibo chain. Every failure, including those in the nested profile
	 * listener, dismisses oauthProgressDialog and shows the same toast through runOnUiThread.
	 */
	RequestListener getUidRequestListener = new RequestListener() {
		final String toastMessage = "登陆失败, 请重试!";

		@Override
		public void onIOException(IOException e) {
			e.printStackTrace();
			LoginActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (oauthProgressDialog != null)
						oauthProgressDialog.dismiss();
					UIHelper.ToastMessage(LoginActivity.this, toastMessage);
				}
			});
		}

		@Override
		public void onError(WeiboException e) {
			e.printStackTrace();
			LoginActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (oauthProgressDialog != null)
						oauthProgressDialog.dismiss();
					UIHelper.ToastMessage(LoginActivity.this, toastMessage);
				}
			});
		}

		@Override
		public void onComplete(String response) {
			if (response != null) {
				try {
					JSONObject obj = new JSONObject(response);
					// A response without "uid" throws here and ends in the failure toast of the
					// catch below.
					final Long uid = obj.getLong("uid");

					// 请求用户数据
					UsersAPI usersAPI = new UsersAPI(accessTokenTemp);
					// Third step: the profile lookup uses the same temporary token, and its result
					// is sent to the app server.
					usersAPI.show(uid, new RequestListener() {
						@Override
						public void onComplete(String response) {

							if (response != null) {
								try {
									JSONObject userObj = new JSONObject(
											response);
									// If any of the three profile keys is missing, getString
									// throws and the outer JSONException handler shows the failure
									// toast.
									String avatar = userObj
											.getString("profile_image_url");
									final String sina_uid = userObj
											.getString("id");
									String sina_name = userObj
											.getString("screen_name");

									final User user = new User();
									user.setAvatar(avatar);
									user.setRememberMe(true);
									user.setSinaName(sina_name);
									user.setSinaUid(sina_uid);
									// 将用户信息发送到服务器登录
									
									String oauth_name = "sina";
									String oauth_user_id = sina_uid;
									String sina_username = sina_name;
									String access_token = accessTokenTemp.getToken();
									Long expire_time = accessTokenTemp.getExpiresTime();
									// Form fields for the server login; expire_time is the
									// absolute expiry from the token, not the raw expires_in
									// value.
									HashMap<String, Object> hm = new HashMap<String,Object>();
									hm.put("oauth_name", oauth_name);
									hm.put("oauth_user_id", oauth_user_id);
									hm.put("username", sina_username);
									hm.put("access_token", access_token);
									hm.put("expire_time", expire_time);
									hm.put("avatar", avatar);
									hm.put("device_type", "android");
									String responese;
									try {
										responese = ApiClient.oauthLogin(context, URLs.OAUTH_LOGIN, hm);
										// An empty response fails like any unreadable one: the
										// JSONException goes to the failure toast below.
										if (!"".equals(responese)) {
											String status = new JSONObject(responese).getString("status");
											// The parsed message is not used, but a reply without
											// a "message" key throws here and fails the login.
											new JSONObject(responese).getString("message");
											// Only status "0" continues; any other status shows
											// the failure toast and stops before anything is
											// saved.
											if ("0".equals(status)) {//返回成功
												JSONObject userData = new JSONObject(
														responese)
														.getJSONObject("data");
												// The server id must be positive. For example, id 0
												// goes to the failure branch and nothing is saved or
												// finished.
												Integer id = userData.getInt("id");
												if (null != id && id > 0) {
													String new_username = userData
															.getString("user_name");
													// An empty server user_name falls back to the Weibo
													// screen name.
													if (!"".equals(new_username)) {
														user.setUsername(new_username);
													} else {
														user.setUsername(sina_name);
													}
													user.setId(id);
												} else {//id无效
													LoginActivity.this.runOnUiThread(new Runnable() {
														public void run() {
															if (oauthProgressDialog != null)
																oauthProgressDialog.dismiss();
															UIHelper.ToastMessage(LoginActivity.this, toastMessage);
														}
													});
													return;
												}
											} else {
												LoginActivity.this.runOnUiThread(new Runnable() {
													public void run() {
														if (oauthProgressDialog != null)
															oauthProgressDialog
																	.dismiss();
														UIHelper.ToastMessage(
																LoginActivity.this,
																toastMessage);
													}
												});
												return;
											}
										} else {
											throw new JSONException("empty response");
										}
										// Logs the raw server reply on the success path only.
										Log.e("ff", responese);
									} catch (AppException e2) {
										e2.printStackTrace();
										LoginActivity.this.runOnUiThread(new Runnable() {
											public void run() {
												if (oauthProgressDialog != null)
													oauthProgressDialog
															.dismiss();
												UIHelper.ToastMessage(
														LoginActivity.this,
														toastMessage);
											}
										});
										return;
									}
	
									// Reached only when the server call succeeds; every failure
									// branch above returns or throws first.
									context.saveLoginInfo(user);
									// 保存access_token
									accessToken = accessTokenTemp;
									// The token is written to storage so that a later initView
									// reads it back through readAccessToken.
									AccessTokenKeeper.keepAccessToken(
											LoginActivity.this, accessTokenTemp);
									LoginActivity.this.runOnUiThread(new Runnable() {
										public void run() {
											if (oauthProgressDialog != null)
												oauthProgressDialog.dismiss();
											UIHelper.ToastMessage(
													LoginActivity.this,
													"登陆成功");
										}
									});
									// finish only closes the screen; the friend fetch and service
									// start below still run in this callback.
									finish();
									ApiClient.fetchFriends(context,
											accessTokenTemp, null);

									// The service is started only when the saved login is in
									// effect and no AndroidDeaconService instance is already
									// running.
									if (context.isLogin()&&!isServiceRunning()) {//启动Android Service
										Log.i("ffff",
												"start deaconservice");
										startService(new Intent(context,
												AndroidDeaconService.class));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									LoginActivity.this.runOnUiThread(new Runnable() {
										public void run() {
											if (oauthProgressDialog != null)
												oauthProgressDialog.dismiss();
											UIHelper.ToastMessage(
													LoginActivity.this,
													toastMessage);
										}
									});
								}
							} else {
								LoginActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										if (oauthProgressDialog != null)
											oauthProgressDialog.dismiss();
										UIHelper.ToastMessage(
												LoginActivity.this,
												toastMessage);
									}
								});
								// A null profile response is reported with the same failure toast.
								Log.e("FFFFFFFFFFFFFFFFFFFFFFFF", "none");
							}
						}

						@Override
						public void onIOException(IOException e) {
							e.printStackTrace();
							LoginActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									if (oauthProgressDialog != null)
										oauthProgressDialog.dismiss();
									UIHelper.ToastMessage(LoginActivity.this,
											toastMessage);
								}
							});

						}

						@Override
						public void onError(WeiboException e) {
							e.printStackTrace();
							LoginActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									if (oauthProgressDialog != null)
										oauthProgressDialog.dismiss();
									UIHelper.ToastMessage(LoginActivity.this,
											toastMessage);
								}
							});
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
					LoginActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							if (oauthProgressDialog != null)
								oauthProgressDialog.dismiss();
							UIHelper.ToastMessage(LoginActivity.this,
									toastMessage);
						}
					});
				}
			} else {
				// A null uid response is reported with the same failure toast.
				Log.e("FFFFFFFFFFFFFFFFFFFFFFFF", "none");
				LoginActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (oauthProgressDialog != null)
							oauthProgressDialog.dismiss();
						UIHelper.ToastMessage(LoginActivity.this, toastMessage);
					}
				});
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// finish does not stop onCreate, so initView still runs on an already logged-in screen
		// before it closes.
		if (context.isLogin())
			finish();

		initView();
	}

	/**
	 * 初始化基本控件
	 */
	private void initView() {
		Button btnTopbarBack = (Button) findViewById(R.id.btnBack);
		btnTopbarBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTopbarTitle = (TextView) findViewById(R.id.tvTopbarTitle);
		tvTopbarTitle.setText("登陆");

		etUsername = (EditText) findViewById(R.id.etUsername);
		// 增加过滤
		InputFilter nameFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				String str = source.toString();
				if (!isUsername(str)) {
					// The toast repeats for each refused input.
					UIHelper.ToastMessage(context, "用户名不能含有特殊字符");
					return "";
				}
				return null;
			}

			private boolean isUsername(String name) {
				// Allows digits, Latin letters, underscore, @, dot, CJK unified ideographs and CJK
				// compatibility ideographs; the empty text of a deletion passes.
				String parrent = "^[0-9a-zA-Z_@.\\u4E00-\\u9FA5\\uF900-\\uFA2D]*$";
				// The pattern is compiled on every keystroke.
				Pattern p = Pattern.compile(parrent);
				Matcher m = p.matcher(name);
				return m.matches();
			}
		};
		etUsername.setFilters(new InputFilter[] { nameFilter });

		etPassword = (EditText) findViewById(R.id.etPassword);
		// Works like the username filter but with a different set of characters: any chunk
		// containing a character outside the set is dropped whole.
		InputFilter passFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				String str = source.toString();
				if (!isPassword(str)) {
					UIHelper.ToastMessage(LoginActivity.this, "密码不支持中文及下划线");
					return "";
				}
				return null;
			}

			private boolean isPassword(String name) {
				// Inside the brackets ")-=" forms a range from ')' to '=', so it also lets through
				// characters such as ',', '/', ':', ';' and '<'. The empty text of a deletion passes.
				String parrent = "^[0-9a-zA-Z!@#$%^&*()-=+.~]*$";
				Pattern p = Pattern.compile(parrent);
				Matcher m = p.matcher(name);
				return m.matches();
			}
		};
		etPassword.setFilters(new InputFilter[] { passFilter });

		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String username = etUsername.getEditableText().toString();
				final String password = etPassword.getEditableText().toString();

				// The dialog is shown before the thread starts, and the final runOnUiThread of the
				// thread always dismisses it.
				loginProgressDialog = ProgressDialog.show(LoginActivity.this,
						"正在验证身份", "请稍后...");
				// loginVerify blocks, so it runs on a worker thread and every dialog, toast and
				// finish is posted back through runOnUiThread.
				new Thread() {
					public void run() {
						try {
							String response = context.loginVerify(username, password);
							final JSONObject responseJSON = new JSONObject(response);
							// A numeric status of 0 means success; a missing status throws
							// JSONException and ends in the silent catch below.
							Integer status = responseJSON.getInt("status");
							if (status == 0) {
								JSONObject user = responseJSON.getJSONObject("data");
								// The User is built from the "data" object and stored before the
								// UI is told of the success.
								User loginUser = new User(user);
								context.saveLoginInfo(loginUser);
								LoginActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										if (null != loginProgressDialog
												&& loginProgressDialog.isShowing())
											loginProgressDialog.dismiss();
										UIHelper.ToastMessage(context, "登陆成功");
										finish();
										// Service start follows the same rule as the Weibo path:
										// only after a successful login and only if the service is
										// not already running.
										if (context.isLogin()&&!isServiceRunning()) {//启动Android Service
											Log.i("ffff",
													"start deaconservice");
											startService(new Intent(context,
													AndroidDeaconService.class));
										}
									}
								});
							} else {
								// On failure, "message" is either a JSON object that itself holds a
								// "message" string or a plain string, which is shown as it is.
								JSONObject user = responseJSON.optJSONObject("message");
								System.out.println(user);
								final String message = user != null ? user.getString("message")
										: responseJSON.getString("message");
								System.out.println(message);
								LoginActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										UIHelper.ToastMessage(context, message);
									}
								});
							}
							// Logs the response after both the success and the failure branch.
							Log.e("ff", response);
						} catch (final AppException e) {
							e.printStackTrace();
							LoginActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									e.makeToast(context);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after every path, including both catches, so the dialog never stays
						// up. The isShowing check allows for the success branch having dismissed
						// it already.
						LoginActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if (null != loginProgressDialog
										&& loginProgressDialog.isShowing())
									loginProgressDialog.dismiss();
							}
						});
					}
				}.start();
			}
		});

		// The sign-up screen's result comes back through onActivityResult with
		// UIHelper.REQUEST_SIGNUP.
		btnSignup = (Button) findViewById(R.id.btnSignup);
		btnSignup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				UIHelper.showSignup(LoginActivity.this);
			}
		});

		// 新浪微博认证
		mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
				"http://app.example/backend");
		// 读取已经存在的 access token 来新建 Oauth2AccessToken 实例
		accessToken = AccessTokenKeeper.readAccessToken(this);

		btnSinaAuth = (Button) findViewById(R.id.btnSinaAuth);
		btnSinaAuth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mWeibo.authorize(LoginActivity.this, new AuthDialogListener());
			}

		});
		btnSinaSSO = (Button) findViewById(R.id.btnSinaSSO);
		// sso（客户端单点登陆）依赖，如未加入，应采用oauth(web)授权方式。
		try {

			// If the SSO class is present only the SSO button is shown, and if it is missing only
			// the web button is shown.
			Class.forName("com.weibo.sdk.android.sso.SsoHandler");
			btnSinaSSO.setVisibility(View.VISIBLE);
			btnSinaAuth.setVisibility(View.GONE);
		} catch (ClassNotFoundException e) {
			btnSinaAuth.setVisibility(View.VISIBLE);
			btnSinaSSO.setVisibility(View.GONE);
			e.printStackTrace();
			Log.i(TAG, "com.weibo.sdk.android.sso.SsoHandler not found");
		}
		btnSinaSSO.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The handler is kept in a field because onActivityResult must pass the result of
				// the SSO screen back to it.
				mSsoHandler = new SsoHandler(LoginActivity.this, mWeibo);
				mSsoHandler.authorize(new AuthDialogListener());
			}

		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the options menu empty.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SSO callback is forwarded for every result, so a cancelled or failed SSO result
		// also reaches the handler.
		if (resultCode == RESULT_OK) {
			// 来自注册界面
			if (requestCode == UIHelper.REQUEST_SIGNUP) {
				if (data.hasExtra("user")) {
					// A successful sign-up returns the new User as a serializable extra, which is
					// saved just as a normal login is.
					User user = (User) data.getExtras().getSerializable("user");
					context.saveLoginInfo(user);
					UIHelper.ToastMessage(context, "登陆成功~");
					finish();
				} else
					UIHelper.ToastMessage(context, "登陆失败, 请重试~");
			}
		}
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Reports whether any running service has the class name of AndroidDeaconService.
	 * Integer.MAX_VALUE asks for the full list, so no running instance is missed.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) LoginActivity.this
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (AndroidDeaconService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
