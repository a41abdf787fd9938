/*
 * A signup form whose four text fields filter keystrokes with regular expressions. The signup
 * button then checks the entries, in order, for matching passwords, lengths and address format.
 * Only when every check passes is the form sent to the server on a background thread. When the
 * server answers with status 0, the new User is returned to the calling activity as its result and
 * the screen closes. Any other answer, an unparsable reply or an API error only shows a toast.
 */
package com.welratro.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welratro.client.AppException;
import com.welratro.client.R;
import com.welratro.client.api.ApiClient;
import com.welratro.client.model.URLs;
import com.welratro.client.model.User;
import com.welratro.client.util.UIHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity {
	
	
	Button btnSignup;
	
	EditText etUsername;
	EditText etPassword;
	EditText etPasswordRe;
	EditText etEmail;
	
	
	String avatar;
	String sinaId;
	
	/****
	 * Create SignupActivity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		// initView looks up views with findViewById, so it must run after setContentView has
		// inflated the layout, or every lookup returns null.
		initView();
	}
	
	/***
	 * init all page
	 */
	private void initView() {
		
		
		Button btnTopbarBack = (Button) findViewById(R.id.btnBack);
		btnTopbarBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SignupActivity.this.finish();
			}
		});
		
		TextView tvTopbarTitle = (TextView) findViewById(R.id.tvTopbarTitle);
		tvTopbarTitle.setText("注册");
		// click signup button
		
		btnSignup = (Button)findViewById(R.id.btnSignup);
		
		etUsername = (EditText)findViewById(R.id.etUsername);
		// An InputFilter sees each inserted chunk (a keystroke or a paste) before it reaches the
		// field. Returning "" drops that chunk, and returning null keeps it as typed. Text already
		// in dest is not checked again.
		etUsername.setFilters(new InputFilter[]{new InputFilter() {
						
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
										Spanned dest, int dstart, int dend) {
				
				String src = source.toString();
				if (!isUsername(src)){
					UIHelper.ToastMessage(SignupActivity.this.context, "用户名不能含有特殊字符");
					return "";
				}
				return null;
			}
			
			private boolean isUsername(String src) {
				
				// Allows digits, ASCII letters, underscore, dot, and the CJK ranges U+4E00–U+9FA5
				// and U+F900–U+FA2D. The * lets the empty chunk of a deletion pass.
				String strPattern = "^[0-9a-zA-Z_.\\u4E00-\\u9FA5\\uF900-\\uFA2D]*$";
				Pattern p = Pattern.compile(strPattern);
				Matcher m = p.matcher(src);
				return m.matches();
			}
		}});

		
		etPassword = (EditText)findViewById(R.id.etPassword);
		etPassword.setFilters(new InputFilter[]{new InputFilter(){
			

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String src = source.toString();
				if(!isPassword(src)){
					UIHelper.ToastMessage(SignupActivity.this.context,"密码不支持中文及下划线");
					return "";
				}
				return null;
			}

			private boolean isPassword(String src) {
				String strPattern = "^[0-9a-zA-Z!@#$%^&*()-=+.~]*$";
				Pattern p = Pattern.compile(strPattern);
				Matcher m = p.matcher(src);
				return m.matches();
			}
			
		}});
		etPasswordRe = (EditText)findViewById(R.id.etPasswordRe);
		// The repeat field uses the same pattern as the password field, so it cannot take any
		// character the first field would refuse.
		etPasswordRe.setFilters(new InputFilter[]{new InputFilter(){
			
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String src = source.toString();
				if(!isPasswordRe(src)){
					UIHelper.ToastMessage(SignupActivity.this.context,"密码不支持中文及下划线");
					return "";
				}
				return null;
			}

			private boolean isPasswordRe(String src) {
				String strPattern = "^[0-9a-zA-Z!@#$%^&*()-=+.~]*$";
				Pattern p = Pattern.compile(strPattern);
				Matcher m = p.matcher(src);
				return m.matches();
			}
			
		}});
		
		
		etEmail = (EditText)findViewById(R.id.etEmail);
		// The email field filters keystrokes only loosely. The full address format is checked
		// later, on the signup click.
		etEmail.setFilters(new InputFilter[]{new InputFilter(){

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String src = source.toString();
				if(!isUsername(src)){
					UIHelper.ToastMessage(SignupActivity.this.context, "用户名不能含有特殊字符");
					return "";
				}
				return null;
			}

			
			private boolean isUsername(String src) {
				// This differs from the username pattern only by '@', which an address needs to be
				// typed at all, and by '-', which the address check below also allows.
				String strPattern = "^[0-9a-zA-Z_@.\\-\\u4E00-\\u9FA5\\uF900-\\uFA2D]*$";
				Pattern p = Pattern.compile(strPattern);
				Matcher m = p.matcher(src);
				return m.matches();
			}
			
		}});
		btnSignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Read at click time, so the values are whatever survived the input filters.
				String username = etUsername.getEditableText ().toString();
				String email = etEmail.getEditableText ().toString();
				String password = etPassword.getEditableText ().toString();
				String rePassword = etPasswordRe.getEditableText ().toString();
				
				// The checks run in this order, and the first failure shows its toast and stops.
				// For example, "ab" typed in both password fields passes the equality check but
				// fails the length check, because 2 < 3.
				if (!password.equals(rePassword)){
					UIHelper.ToastMessage(SignupActivity.this, "密码不一致");
				}
				
				else if(password.length() < 3 || password.length() > 16){
					UIHelper.ToastMessage(SignupActivity.this, "密码长度不得小于3或大于16");
					
				}
				
				else if(username.length() < 3 || username.length() > 16){
					UIHelper.ToastMessage(SignupActivity.this, "用户名长度不得小于3或大于16");
				}else{
					String check = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";//xxxx@xxx.com
					Pattern regex = Pattern.compile(check);
					Matcher matcher = regex.matcher(email);
					boolean isMatched = matcher.matches();
					if(!isMatched){
						UIHelper.ToastMessage(SignupActivity.this, "邮箱格式不正确");
					}
					else {
						// ApiClient.signup blocks, so it runs on a worker thread and its answer is shown
						// back on the UI thread.
						new Thread() {
							public void run() {
								try {
									// The last argument is passed as null. An AppException thrown
									// here skips the UI-thread success handler and lands in the
									// catch below.
									String responese= ApiClient.signup(SignupActivity.this.context, URLs.SIGNUP, username, password, email, null);
									SignupActivity.this.runOnUiThread(new Runnable() {
										public void run() {
											try {
												JSONObject responseJSON = new JSONObject(responese);
								
												// Status 0 means success, and the "data" object is
												// turned into the User handed back to the caller.
												if (responseJSON.getInt("status")==0) {
													User user = new User(responseJSON.getJSONObject("data"));
													// 返回值给前一个页面
													Intent result = new Intent();
													result.putExtra("user",user);
													// The caller receives the new User under the "user" extra.
													SignupActivity.this.setResult(RESULT_OK, result);
									
													UIHelper.ToastMessage(SignupActivity.this.context, "注册成功.");
													SignupActivity.this.finish();
									
												}else{
									
													// On a non-zero status, the error text sits one
													// level down, in message.message of the reply.
													JSONObject messageJSON = responseJSON.getJSONObject("message");
													System.out.println(messageJSON);
													String message = messageJSON.getString("message");
													System.out.println(message);
													if (message != null) {
														UIHelper.ToastMessage(SignupActivity.this.context, message);
													}else{
														UIHelper.ToastMessage(SignupActivity.this.context, "注册失败, 请重试.");
													}
												}
											} catch (JSONException e) {
												e.printStackTrace();
												UIHelper.ToastMessage(SignupActivity.this.context, "注册失败, 请重试.");
											}
							
											// Runs after the try/catch whatever the outcome, so
											// the raw reply is logged on success, on error and on
											// parse failure alike.
											Log.e("ff",responese);
										}
									});
								} catch (AppException e) {
									e.printStackTrace();
									// Toasts must be shown on the UI thread, so the failure
									// message is posted there from the worker.
									SignupActivity.this.runOnUiThread(new Runnable() {
										public void run() {
											UIHelper.ToastMessage(SignupActivity.this.context, "注册失败, 请重试.");
										}
									});
								}
							}
						}.start();
					}

				}
			}
		});
		
		
	}

}
