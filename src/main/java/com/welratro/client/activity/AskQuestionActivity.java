/*
 * Lets a user write a question about a commodity, attach a picture, and submit it to the app
 * server, optionally after first posting it as a Weibo status. initView wires the form: the name
 * and price fields rebuild the question text from contentTemplate until autoEditing is cleared, a
 * counter enforces WEIBO_MAX_LENGTH, and a friend autocomplete inserts @mentions. Pictures come
 * back through onActivityResult, which makes a thumbnail on a worker thread and stores it in
 * imgFile for upload. Submitting either calls sendToSina, whose listener passes the posted status
 * to sendToWelratro, or runs sendToWelratro directly on a worker thread. AuthDialogListener and
 * getUidRequestListener chain Weibo authorization, uid lookup, user lookup and server binding
 * before the new token is kept.
 */
package com.welratro.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welratro.client.AppContext;
import com.welratro.client.AppException;
import com.welratro.client.Config;
import com.welratro.client.R;
import com.welratro.client.adapter.SinaFriendAdapter;
import com.welratro.client.api.ApiClient;
import com.welratro.client.controller.UserController;
import com.welratro.client.model.AccessTokenKeeper;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.Dimension;
import com.welratro.client.model.Question;
import com.welratro.client.model.URLs;
import com.welratro.client.model.User;
import com.welratro.client.util.FileCache;
import com.welratro.client.util.FileUtils;
import com.welratro.client.util.ImageLoaderCached;
import com.welratro.client.util.ImageUtils;
import com.welratro.client.util.MediaUtils;
import com.welratro.client.util.MyLocation;
import com.welratro.client.util.RandomString;
import com.welratro.client.util.StringUtils;
import com.welratro.client.util.UIHelper;
import com.welratro.client.view.MyAutoCompleteTextView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.ShortUrlAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited context for login state, the send-location setting, the app id and
 * stored properties; most work below ends by hopping back to the UI thread through runOnUiThread.
 */
public class AskQuestionActivity extends BaseActivity {
	/**
	 * Character budget for the trimmed content field only; the vote link that sendToSina appends
	 * afterwards is not counted.
	 */
	public static final int WEIBO_MAX_LENGTH = 120;
	/**
	 * Token used for posting, shortening, deleting and friend fetching; read from
	 * AccessTokenKeeper at start and replaced only after the server binding in the login chain
	 * succeeds.
	 */
	private Oauth2AccessToken accessToken;
	/**
	 * Token from the latest authorization; the uid and user lookups run with it, and it is
	 * promoted to accessToken only once the server accepts the binding.
	 */
	private Oauth2AccessToken accessTokenTemp;
	/** set from the auth listener: the question is posted once a login started by a submit succeeds */
	private Boolean sendAfterLogin = false;

	Button btnSubmit;
	CheckBox cbWeibo;
	TextView tvTextLimit;
	MyAutoCompleteTextView actvSina;
	EditText etPrice, etContent, etName, etSpot;
	LinearLayout total;
	RelativeLayout rlHeader;
	ImageView ibPicture;
	ToggleButton tbSina;
	TextView tvReTake;
	private FrameLayout flSubmit;
	private ProgressDialog oauthProgressDialog = null;
	private ProgressDialog sendProgressDialog = null;

	MyLocation myLocation = null;
	Cursor mCursor = null;

	Location location = null;

	private Boolean loading = false;
	/**
	 * Two %s slots, filled with the commodity name and then the price; the name and price watchers
	 * refill it on each edit while autoEditing is true.
	 */
	String contentTemplate = "求建议! %s售价%s元,值不值呢?你们怎么看?";
	String friendTemplate = "微博回我吧:%s ";
	/**
	 * Filled with shortedUrl and appended to the status text in sendToSina.
	 */
	String urlTemplate = " 要投票的同学看这里:%s";
	/**
	 * True until a key goes down in the content field or a friend is picked from the autocomplete;
	 * while true, every name or price edit overwrites the whole content field.
	 */
	Boolean autoEditing = true;
	String content = "";
	String friendContent = "";
	String urlContent = "";
	ArrayList<String> weiboFriends = new ArrayList<String>();
	String weiboFriendsString = "";
	String priceStr = "";
	/**
	 * Random 10-character id made once per screen; it fills questionUrlTemplate and is sent as
	 * question_hash, so the link posted to Weibo and the stored question carry the same id.
	 */
	String uniqueQuestionId = "";
	String questionUrlTemplate = URLs.HTML_QUESTION_DETAIL + "?h=%s";
	String questionUrl = "";
	/**
	 * Starts as the long questionUrl and is replaced only if shortenUrl gets a successful reply;
	 * sendToSina uses whatever value it holds at that moment.
	 */
	String shortedUrl = "";

	private Weibo mWeibo;
	SinaFriendAdapter mAdapter;
	SsoHandler mSsoHandler;


	/**
	 * Taken from the SENDER extra; PICTURE enables picture picking, SCAN reads a serialized
	 * commodity from the commodity extra.
	 */
	String sender = "";

	Commodity commodity;


	private TextView tvTopbarTitle;
	private Button btnTopbarBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_question);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	private void initView() {
		flSubmit = (FrameLayout) findViewById(R.id.flSubmit);
		ibPicture = (ImageView) findViewById(R.id.ivPicUrl);

		etName = (EditText) findViewById(R.id.etName);

		// Blocks a newline typed or pasted alone: returning the replaced span of dest keeps the
		// existing text and shows a toast. Any other input is passed through as plain source text,
		// because dest.subSequence(dstart, dstart) is always empty.
		etName.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if (source.equals("\n")) {
					UIHelper.ToastMessage(context, "不能输入回车键，谢谢合作^_^");
					return dest.subSequence(dstart, dend);
				} else {
					return dest.subSequence(dstart, dstart)
							+ source.toString();
				}
			}
		} });

		etSpot = (EditText) findViewById(R.id.etSpot);

		// Same newline filter as the name field.
		etSpot.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if (source.equals("\n")) {
					UIHelper.ToastMessage(context, "不能输入回车键，谢谢合作^_^");
					return dest.subSequence(dstart, dend);
				} else {
					return dest.subSequence(dstart, dstart)
							+ source.toString();
				}
			}
		} });

		etPrice = (EditText) findViewById(R.id.etPrice);
		etContent = (EditText) findViewById(R.id.etContent);

		// Same newline filter again, so the question text stays on one line.
		etContent.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if (source.equals("\n")) {
					UIHelper.ToastMessage(context, "不能输入回车键，谢谢合作^_^");
					return dest.subSequence(dstart, dend);
				} else {
					return dest.subSequence(dstart, dstart)
							+ source.toString();
				}
			}
		} });

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		tbSina = (ToggleButton) findViewById(R.id.tbSina);
		actvSina = (MyAutoCompleteTextView) findViewById(R.id.actvSina);
		total = (LinearLayout) findViewById(R.id.llTextLimitUnit);
		tvTextLimit = (TextView) findViewById(R.id.tvTextLimit);
		tvReTake = (TextView) findViewById(R.id.tvReTake);
		rlHeader = (RelativeLayout) findViewById(R.id.rlHeader);
		cbWeibo = (CheckBox) findViewById(R.id.cbWeibo);



		btnTopbarBack = (Button) findViewById(R.id.btnBack);
		tvTopbarTitle = (TextView) findViewById(R.id.tvTopbarTitle);
		btnTopbarBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTopbarTitle.setText("提问");

		flSubmit.setVisibility(View.VISIBLE);

		// Location is read once here and only when the user's send-location setting is on;
		// sendToSina attaches it as latitude and longitude strings.
		if (context.isSendLocation()) {
			location = MyLocation.getLocation(this);
		}

		accessToken = AccessTokenKeeper.readAccessToken(this);
		UserController uc = new UserController(this);
		// The fetched friend names are joined with no separator, e.g. a, b and c give "@a@b@c",
		// which friendTemplate then wraps.
		weiboFriends = uc.fetchFriendsRandomly(3);
		for (int i = 0; i < weiboFriends.size(); i++) {
			weiboFriendsString = weiboFriendsString + "@" + weiboFriends.get(i);
		}

		friendContent = String.format(friendTemplate, weiboFriendsString);



		final View activityRootView = findViewById(R.id.activityRoot);
		// a large height difference means the soft keyboard is showing
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						// A difference of 100 or less counts as keyboard hidden and always
						// restores the header; above it, the header hides only while the content
						// or friend field is focused.
						if (heightDiff > 100) {
							if (etContent.hasFocus() || actvSina.hasFocus()) {
								rlHeader.setVisibility(View.GONE);
							}
						} else {
							rlHeader.setVisibility(View.VISIBLE);
						}
					}
				});

		// Tapping the remaining-count area asks before clearing the content field; cancel leaves
		// it untouched.
		total.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog reTakeDialog = new AlertDialog.Builder(
						AskQuestionActivity.this)
						.setTitle("清空问题内容?")
						.setPositiveButton("清空",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										etContent.setText("");

									}
								}).setNegativeButton("取消", null).create();
				reTakeDialog.show();
			}
		});
		View.OnFocusChangeListener onContentFocus = new View.OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean focus) {
				if (focus) {
					rlHeader.setVisibility(View.GONE);
				} else {
					rlHeader.setVisibility(View.VISIBLE);
				}
			}
		};
		View.OnFocusChangeListener onActvFocus = new View.OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean focus) {
				if (focus) {
					// changing the text forces the friend suggestions to show
					if ("".equals(actvSina.getEditableText().toString().trim())) {
						actvSina.setText(" ");
						actvSina.setText("");
					}

					rlHeader.setVisibility(View.GONE);
					// Without a valid token, focusing the friend field starts authorization with
					// send set to false, so success only stores the token and checks the toggle;
					// nothing is posted.
					if (accessToken == null || !accessToken.isSessionValid()) {
						try {
							// Probes for the SSO class; when it is absent the web authorization
							// dialog of mWeibo is used with the same listener.
							Class.forName("com.weibo.sdk.android.sso.SsoHandler");
							mSsoHandler = new SsoHandler(
									AskQuestionActivity.this, mWeibo);
							mSsoHandler
									.authorize(new AuthDialogListener(false));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							Log.i("sso",
									"com.weibo.sdk.android.sso.SsoHandler not found");
							mWeibo.authorize(AskQuestionActivity.this,
									new AuthDialogListener(false));
						}
					}
				} else {
					rlHeader.setVisibility(View.VISIBLE);
				}
			}
		};
		// Repeats the focus logic because a click on a field that already has focus raises no
		// focus change.
		actvSina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if ("".equals(actvSina.getEditableText().toString().trim())) {
					actvSina.setText(" ");
					actvSina.setText("");
				}
				if (accessToken == null || !accessToken.isSessionValid()) {
					try {
						Class.forName("com.weibo.sdk.android.sso.SsoHandler");
						mSsoHandler = new SsoHandler(AskQuestionActivity.this,
								mWeibo);
						mSsoHandler.authorize(new AuthDialogListener(false));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						Log.i("sso",
								"com.weibo.sdk.android.sso.SsoHandler not found");
						mWeibo.authorize(AskQuestionActivity.this,
								new AuthDialogListener(false));
					}
				}
			}
		});
		etContent.setOnFocusChangeListener(onContentFocus);
		actvSina.setOnFocusChangeListener(onActvFocus);
		// Threshold 0 lets the suggestions open on an empty field.
		actvSina.setThreshold(0);

		mAdapter = new SinaFriendAdapter(this, mCursor);
		actvSina.setAdapter(mAdapter);
		actvSina.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Each suggestion is a cursor row; the friend's name is read from its sina_name
				// column.
				Cursor cursor = (Cursor) arg0.getItemAtPosition(arg2);
				String user = cursor.getString(cursor
						.getColumnIndex("sina_name"));
				// Cleared so later name or price edits no longer overwrite the mention inserted
				// below.
				autoEditing = false;
				Integer currentPosition = etContent.getSelectionStart();
				String currentContent = etContent.getEditableText().toString();
				String nextContent;
				// Inserts at the content cursor; at position 0 or with no selection (-1) it
				// appends instead, e.g. content "hi" with the cursor at 0 becomes "hi@bob".
				if (currentPosition != null && currentPosition > 0) {
					nextContent = currentContent.substring(0, currentPosition)
							+ "@"
							+ user
							+ currentContent.substring(currentPosition);
				} else {
					nextContent = currentContent + "@" + user;
				}
				etContent.setText(nextContent);
			}
		});
		etContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int num;
				String mText = etContent.getText().toString().trim();
				// Worked example: 100 trimmed characters show 20 in gray with submit enabled; 130
				// show 10 in red and disable submit. Every setText on the content field, including
				// setContent, passes through here.
				int len = mText.length();
				if (len <= WEIBO_MAX_LENGTH) {
					num = WEIBO_MAX_LENGTH - len;
					tvTextLimit.setTextColor(Color.GRAY);
					if (!btnSubmit.isEnabled()) {
						btnSubmit.setEnabled(true);
					}
				} else {
					num = len - WEIBO_MAX_LENGTH;
					tvTextLimit.setTextColor(Color.RED);
					if (btnSubmit.isEnabled()) {
						btnSubmit.setEnabled(false);
					}
				}
				tvTextLimit.setText(String.valueOf(num));
			}

		});

		// Created after the listeners that use it are registered; they read it only on a click or
		// focus change, by which time it is set.
		mWeibo = Weibo.getInstance("YOUR_SINA_APP_KEY", "http://askapp.example/backend");
		RandomString randomString = new RandomString(10);
		uniqueQuestionId = randomString.nextString();
		questionUrl = String.format(questionUrlTemplate, uniqueQuestionId);

		shortedUrl = questionUrl;

		// The toggle only reflects Weibo login: it is set here and checked again after a
		// successful login, never by the user.
		tbSina.setClickable(false);
		if (context.isLogin() && accessToken != null
				&& accessToken.isSessionValid()) {
			tbSina.setChecked(true);
			// Shortening needs a valid token, so a user without one keeps posting the long URL
			// until the page is reopened.
			shortenUrl(questionUrl);
		} else {
			tbSina.setChecked(false);
		}
		if (getIntent().hasExtra("SENDER")) {
			sender = getIntent().getStringExtra("SENDER");
			// For PICTURE, the source chooser opens immediately and again on each tap of the
			// picture.
			if ("PICTURE".equals(sender)) {
				CharSequence[] items = { getString(R.string.welratro_img_from_album), getString(R.string.welratro_img_from_camera) };
				imageChooseItem(items);
				ibPicture.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CharSequence[] items = { getString(R.string.welratro_img_from_album), getString(R.string.welratro_img_from_camera) };
						imageChooseItem(items);
					}
				});
			} else if ("SCAN".equals(sender)) {
				tvReTake.setVisibility(View.INVISIBLE);
				// For SCAN, the cached image of the commodity's picture becomes imgFile and
				// theLarge, so it is uploaded to both Weibo and the server without a new pick.
				if (getIntent().hasExtra("commodity")) {
					commodity = (Commodity) getIntent().getExtras()
							.getSerializable("commodity");
					if (! "".equals(commodity.getPicUrl())) {
						FileCache fileCache = new FileCache(this);
						imgFile = fileCache.getFile(commodity.getPicUrl());
						if (imgFile != null) {
							theLarge = imgFile.getAbsolutePath();
						}
					}
					

				}
			}
			// Runs for any SENDER value and fills both slots with empty strings; a commodity below
			// overwrites it.
			content = String.format(contentTemplate, "", "");
		}
		if (commodity != null) {
			ImageLoaderCached ilc = new ImageLoaderCached(this);
			ilc.display(commodity.getPicUrl(), ibPicture,
					Config.SIZE_MIDDLE);
			etName.setText(commodity.getFullname());
			Dimension dimPrice = commodity.getPrice();
			// The price is total value over count, e.g. value 30 and count 2 give "15.0"; a count
			// of 0 skips it and leaves priceStr empty.
			if (dimPrice.getDimensionCnt() > 0) {
				Float price = dimPrice.getDimensionValue()
						/ dimPrice.getDimensionCnt();
				priceStr = price.toString();
				etPrice.setText(priceStr);
			}

			content = String.format(contentTemplate, commodity.getFullname(),
					priceStr);

		}

		// Prefills the content field before the name and price watchers are added below, so the
		// setText calls above do not rebuild it again.
		setContent();

		etName.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke in the name field reformats the template from both current fields
				// and replaces the whole content.
				if (autoEditing) {
					content = String.format(contentTemplate, etName.getText(),
							etPrice.getText());
					setContent();
				}
			}

		});

		etPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (autoEditing) {
					content = String.format(contentTemplate, etName.getText(),
							etPrice.getText());
					setContent();
				}
			}

		});

		// Returning false lets the key reach the field; only the ACTION_DOWN half stops automatic
		// rebuilding.
		etContent.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					autoEditing = false;

				}
				return false;
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (etName.getEditableText().toString().trim().length() <= 0) {
					// Checks run in order: name, then content, then login. Only a logged-in user
					// with the weibo box checked posts to weibo first; otherwise the question goes
					// straight to sendToWelratro with no weibo response.
					UIHelper.ToastMessage(context, "请填写商品名称~");
				} else if (etContent.getEditableText().toString().trim()
						.length() <= 0) {
					UIHelper.ToastMessage(context, "请填写问题内容~");
				} else if (!loading) {
					// The name check and then the content check must pass before anything is sent.
					loading = true;
					if (!context.isLogin()) {
						// A user who is not logged in is sent to the login screen and nothing is
						// submitted.
						UIHelper.showLogin(AskQuestionActivity.this);
					} else {
						if (cbWeibo.isChecked()) {

							if (accessToken != null
									&& accessToken.isSessionValid()) {
								// A valid token posts to Weibo at once; sendWeiboRequestListener
								// then continues to sendToWelratro.
								sendToSina();
							} else {
								try {
									Class.forName("com.weibo.sdk.android.sso.SsoHandler");
									mSsoHandler = new SsoHandler(
											AskQuestionActivity.this, mWeibo);
									// send is true here, so a successful login posts the question
									// through sendToSina without a second tap.
									mSsoHandler.authorize(new AuthDialogListener(true));
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
									Log.i("sso",
											"com.weibo.sdk.android.sso.SsoHandler not found");
									mWeibo.authorize(AskQuestionActivity.this,
											new AuthDialogListener(true));
								}
							}
						} else {
							// the submit waits on the network, so it runs off the UI thread;
							// sendToWelratro reuses this dialog
							sendProgressDialog = ProgressDialog.show(AskQuestionActivity.this,
									"正在提交", "请稍后...");
							new Thread() {
								public void run() {
									sendToWelratro(null);
								}
							}.start();
						}
					}
					loading = false;
				}

			}
		});
	}

	/**
	 * Item 0 opens the album with request code 0; item 1 opens the camera with request code 1.
	 * onActivityResult tells the two apart by these codes.
	 */
	@Override
	public void imageChooseItem(CharSequence[] items) {
		AlertDialog imageDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.welratro_ui_insert_image)
				.setIcon(android.R.drawable.btn_star)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							Intent intent = new Intent(
									Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							AskQuestionActivity.this
									.startActivityForResult(Intent
											.createChooser(intent, "选择图片"), 0);

						} else if (item == 1) {
							// Stays empty when external storage is not mounted, which the check
							// below turns into a toast and an early return.
							String savePath = "";
							String storageState = Environment
									.getExternalStorageState();
							if (storageState
									.equals(Environment.MEDIA_MOUNTED)) {
								savePath = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/com.welratro/Camera/";
								File savedir = new File(savePath);
								if (!savedir.exists()) {
									savedir.mkdirs();
								}
							}

							if (StringUtils.isEmpty(savePath)) {
								UIHelper.ToastMessage(
										AskQuestionActivity.this, "无法保存照片，请检查SD卡是否挂载");
								return;
							}
							String timeStamp = (new SimpleDateFormat(
									"yyyyMMddHHmmss")).format(new Date());
							// Photos are named welratro_ plus a 14-digit yyyyMMddHHmmss stamp with
							// a .jpg suffix.
							String fileName = "welratro_" + timeStamp + ".jpg";
							File out = new File(savePath, fileName);
							Uri uri = Uri.fromFile(out);
							// Stored before the camera starts because the capture result brings no
							// path back; onActivityResult reads theLarge for request code 1.
							theLarge = savePath + fileName;
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							AskQuestionActivity.this.startActivityForResult(
									intent, 1);
						}
					}
				}).create();
		imageDialog.show();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Any non-OK result is dropped, for picture picks and Weibo SSO alike.
		if (resultCode != RESULT_OK)
			return;

		// 32973 is the request code of the Weibo SSO authorization
		if (requestCode == 32973
				&& mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		} else {
			// Created on the UI thread so the worker below can hand the finished bitmap back with
			// a what value of 1.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 1 && msg.obj != null) {
						ibPicture.setImageBitmap((Bitmap) msg.obj);

					}
				}
			};
			new Thread() {
				public void run() {
					Bitmap bitmap = null;
					// An album pick resolves the path from a non-standard URI first and falls back
					// to a media query when that gives nothing.
					if (requestCode == 0) {
						if (data == null)
							return;
						Uri thisUri = data.getData();
						String thePath = ImageUtils
								.getAbsolutePathFromNoStandardUri(thisUri);
						if (StringUtils.isEmpty(thePath)) {
							theLarge = ImageUtils.getAbsoluteImagePath(
									AskQuestionActivity.this, thisUri);
						} else {
							theLarge = thePath;
						}
						String imgPath = theLarge;
						String image = FileUtils.getFileFormat(imgPath);
						// A file whose type is not photo stops here with a toast; no thumbnail is
						// made and imgFile keeps its earlier value.
						if (!"photo".equals(MediaUtils.getContentType(image))) {
							// a toast needs the UI thread's looper
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(AskQuestionActivity.this,
											getString(R.string.choose_image),
											Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}
						// On newer platforms the preview comes from the media store by file name;
						// if that yields nothing, the file is decoded at 102 by 136.
						if (AppContext.isMethodsCompat(7)) {
							String imgName = FileUtils.getFileName(theLarge);
							bitmap = ImageUtils.loadImgThumbnail(
									AskQuestionActivity.this, imgName, 3);
						}
						if (bitmap == null && !StringUtils.isEmpty(theLarge)) {
							bitmap = ImageUtils.loadImgThumbnail(theLarge, 102,
									136);
						}
					} else if (requestCode == 1) {
						if (resultCode == RESULT_OK) {
							if (!StringUtils.isEmpty(theLarge)) {
								bitmap = ImageUtils.loadImgThumbnail(theLarge,
										102, 136);
							}
						}
					}

					if (bitmap != null) {

						final String savePath = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath() + "/com.welratro/Camera/";
						File savedir = new File(savePath);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}

						// Names derive from the large file, e.g. IMG1.jpg gives thumb_IMG1.jpg in
						// the camera folder; an existing thumbnail is reused instead of rebuilt.
						String largeFileName = FileUtils.getFileName(theLarge);
						String largeFilePath = savePath + largeFileName;
						boolean shouldCreateThumbnails = true;
						// A picked file that is already a thumb_ file in the camera folder is used
						// as its own thumbnail.
						if (largeFileName.startsWith("thumb_")
								&& new File(largeFilePath).exists() == true) {
							shouldCreateThumbnails = false;
						}

						if (shouldCreateThumbnails) {

							String thumbFileName = "thumb_" + largeFileName;
							theThumbnail = savePath + thumbFileName;
							if (new File(theThumbnail).exists() == true) {
								imgFile = new File(theThumbnail);
							} else {
								// If thumbnail creation throws, imgFile keeps its previous value
								// and the path in theThumbnail is still stored below.
								try {
									ImageUtils.createImageThumbnail(
											AskQuestionActivity.this, theLarge,
											theThumbnail, 800, 80);
									imgFile = new File(theThumbnail);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						} else {
							theThumbnail = largeFilePath;
							imgFile = new File(theThumbnail);
						}

						// The thumbnail path is stored under temp_tweet_image before the preview
						// is posted to the UI thread.
						context.setProperty(tempTweetImageKey, theThumbnail);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = bitmap;
						handler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	/**
	 * Full-size picture path; sendToSina uploads this file to Weibo.
	 */
	private String theLarge = null;
	/**
	 * Path of the reduced copy that imgFile points at after a pick.
	 */
	private String theThumbnail = null;
	private String tempTweetImageKey = "temp_tweet_image";
	/**
	 * File sent to the app server; non-null also makes sendToSina upload a picture instead of
	 * posting text only.
	 */
	private File imgFile = null;

	/**
	 * Runs on the UI thread from the submit button or the login chain; the result arrives in
	 * sendWeiboRequestListener.
	 */
	private void sendToSina() {
		StatusesAPI statusesAPI = new StatusesAPI(accessToken);
		sendProgressDialog = ProgressDialog.show(AskQuestionActivity.this,
				"正在提交", "请稍后...");
		
		// The full content is sent untrimmed, followed by the vote link built from shortedUrl.
		String finalContent = etContent.getEditableText().toString() + String.format(urlTemplate, shortedUrl);
		String latitude = null;
		String longitude = null;
		if (location != null) {
			latitude = Double.toString(location.getLatitude());
			longitude = Double.toString(location.getLongitude());
		}
		// Any imgFile switches to a picture upload, and that upload reads theLarge.
		if (imgFile != null) {
			statusesAPI.upload(finalContent, theLarge, latitude, longitude,
					sendWeiboRequestListener);
		} else {
			statusesAPI.update(finalContent, latitude, longitude,
					sendWeiboRequestListener);
		}
	}

	/**
	 * sinaResponse is null for a submit without weibo. The progress dialog from sendToSina or the
	 * submit button is reused if it is still showing, so only one dialog is open.
	 */
	private void sendToWelratro(String sinaResponse) {
		if (sendProgressDialog == null || !sendProgressDialog.isShowing()) {
			sendProgressDialog = ProgressDialog.show(AskQuestionActivity.this,
					"正在提交", "请稍后...");
		}
		// The picture goes under commodity_pic_object; all text fields travel as one JSON string
		// under data.
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		HashMap<String, File> files = new HashMap<String, File>();
		if (imgFile != null) {
			files.put("commodity_pic_object", imgFile);
			String path = imgFile.getAbsolutePath();
			if (!path.equals(R.drawable.default_img_without_border_150_150)){
				
			}
		}

		// oauthFlag turns "yes" only when every Weibo field below parses; the server then gets the
		// status details as oauth_list.
		String id = null, oauthFlag = "no";

		JSONArray oauthArray = new JSONArray();
		JSONObject sinaJSON = new JSONObject();

		if (sinaResponse != null) {
			// If any key is missing, the JSONException leaves oauthFlag at "no" while id keeps any
			// value already read, so a failed submit below can still delete the status.
			try {
				JSONObject sinaResponseJSON = new JSONObject(sinaResponse);
				id = sinaResponseJSON.getString("id");
				String sinaUserId = sinaResponseJSON.getJSONObject("user")
						.getString("id");
				String originalPic = sinaResponseJSON.getString("original_pic");
				String bmiddlePic = sinaResponseJSON.getString("bmiddle_pic");
				String thumbnailPic = sinaResponseJSON
						.getString("thumbnail_pic");
				sinaJSON.put("oauth_name", "sina");
				sinaJSON.put("oauth_user_id", sinaUserId);
				sinaJSON.put("oauth_message_id", id);
				sinaJSON.put("original_pic", originalPic);
				sinaJSON.put("bmiddle_pic", bmiddlePic);
				sinaJSON.put("thumbnail_pic", thumbnailPic);

				oauthFlag = "yes";
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		if ("yes".equals(oauthFlag)) {
			oauthArray.put(sinaJSON);
		}

		Integer commodityId = null;
		Integer userId = null;
		String uniqueId = context.getAppId();
		String commoditySpot = etSpot.getEditableText().toString();
		String commodityPrice = etPrice.getEditableText().toString();
		String commodityName = etName.getEditableText().toString();
		// Unlike the Weibo text, the content stored on the server is trimmed.
		String content = etContent.getEditableText().toString().trim();

		if (context.isLogin()) {
			userId = context.getLoginInfo().getId();
		}

		if (commodity != null) {
			commodityId = commodity.getId();
		}
		String dataToHash = new StringBuilder().append(userId).append(content)
				.append(uniqueId).toString();

		// Optional keys are added only when known: question_hash, user_id for a logged-in user,
		// commodity_id for a scanned commodity and oauth_list after a parsed status.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("content", content);
		hm.put("commodity_name", commodityName);
		hm.put("commodity_price", commodityPrice);
		hm.put("commodity_spot", commoditySpot);
		hm.put("unique_id", uniqueId);
		hm.put("oauth_flag", oauthFlag);
		if (uniqueQuestionId != null) {
			hm.put("question_hash", uniqueQuestionId);
		}
		if (userId != null) {
			hm.put("user_id", userId.toString());
		}
		if (commodityId != null) {
			hm.put("commodity_id", commodityId);
		}
		if ("yes".equals(oauthFlag)) {
			hm.put("oauth_list", oauthArray);
		}
		String data = new JSONObject(hm).toString();
		paramMap.put("data", data);
		try {
			final String response = ApiClient.submitQuestion(context, paramMap,
					files);
			Log.e("pppppppppp", response);
			if (response != null) {
				try {
					String status = new JSONObject(response)
							.getString("status");
					// Status "0" is success: data.submit_question becomes a Question returned to
					// the caller under the question extra with RESULT_OK before the screen closes.
					if (status.equals("0")) {
						JSONObject response_data = new JSONObject(response)
								.getJSONObject("data");
						Question submitedQuestion = new Question(
								response_data.getJSONObject("submit_question"));

						final Intent result = new Intent();

						result.putExtra("question", submitedQuestion);

						setResult(RESULT_OK, result);

						runOnUiThread(new Runnable() {
							public void run() {
								if (sendProgressDialog != null
										&& sendProgressDialog.isShowing()) {
									sendProgressDialog.dismiss();

								}
								Toast.makeText(AskQuestionActivity.this,
										"提问成功!", Toast.LENGTH_SHORT).show();
							}
						});

						finish();
					} else {
						// only a posted weibo status has an id to delete
						if (id != null) {
							StatusesAPI statusesAPI = new StatusesAPI(accessToken);
							statusesAPI.destroy(Long.parseLong(id),
									new RequestListener() {

										@Override
										public void onIOException(IOException e) {
										}

										@Override
										public void onError(
												final WeiboException error) {
										}

										@Override
										public void onComplete(String response) {
										}

									});
						}
						runOnUiThread(new Runnable() {
							public void run() {
								if (sendProgressDialog != null
										&& sendProgressDialog.isShowing()) {
									sendProgressDialog.dismiss();

								}
								Toast.makeText(AskQuestionActivity.this,
										"提问失败!", Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Dismisses once more on the calling thread, then returns so the trailing
					// block after this if runs only when response is null.
					if (sendProgressDialog != null) {
						sendProgressDialog.dismiss();
					}
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					// an unreadable reply is no proof the question was stored: it fails as a
					// failed request does, below
					throw AppException.xml(e);
				}

			}
			Log.e("SSS", response.toString());
			runOnUiThread(new Runnable() {
				public void run() {
					if (sendProgressDialog != null
							&& sendProgressDialog.isShowing()) {
						sendProgressDialog.dismiss();

					}
					Toast.makeText(AskQuestionActivity.this, "提问成功!",
							Toast.LENGTH_SHORT).show();
				}
			});
			finish();

		} catch (AppException e) {
			// A failed request deletes the Weibo status again, using the id from sinaResponse, so
			// no post is left pointing at a question that was not stored.
			StatusesAPI statusesAPI = new StatusesAPI(accessToken);
			Long weib_id = null;
			if (sinaResponse != null) {
				try {
					weib_id = new JSONObject(sinaResponse).getLong("id");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if (weib_id != null) {
				statusesAPI.destroy(weib_id, new RequestListener() {

					@Override
					public void onIOException(IOException e) {
					}

					@Override
					public void onError(final WeiboException error) {
					}

					@Override
					public void onComplete(String response) {
					}

				});
			}
			runOnUiThread(new Runnable() {
				public void run() {
					if (sendProgressDialog != null
							&& sendProgressDialog.isShowing()) {
						sendProgressDialog.dismiss();

					}
					Toast.makeText(AskQuestionActivity.this, "提问失败!",
							Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
		}

		// Last dismiss for paths that reach the end; finish has already been requested on success
		// paths.
		runOnUiThread(new Runnable() {
			public void run() {
				if (sendProgressDialog != null
						&& sendProgressDialog.isShowing()) {
					sendProgressDialog.dismiss();

				}
			}
		});
	}

	/**
	 * Errors close the submit dialog with a retry toast; onComplete passes the posted status to
	 * sendToWelratro, which reuses the dialog that is still showing.
	 */
	RequestListener sendWeiboRequestListener = new RequestListener() {
		final String toastMessage = "提交失败, 请重试";

		@Override
		public void onIOException(IOException e) {

			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					if (sendProgressDialog != null) {
						sendProgressDialog.dismiss();
					}
					UIHelper.ToastMessage(AskQuestionActivity.this, toastMessage);
				}
			});
		}

		@Override
		public void onError(final WeiboException error) {
			error.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					if (sendProgressDialog != null) {
						sendProgressDialog.dismiss();
					}
					UIHelper.ToastMessage(AskQuestionActivity.this, toastMessage);
				}
			});
		}

		@Override
		public void onComplete(final String response) {
			sendToWelratro(response);
		}
	};

	/**
	 * The send flag decides whether a completed login goes on to post the question.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		private Boolean send = false;

		public AuthDialogListener(Boolean s) {
			this.send = s;
		}

		@Override
		public void onComplete(Bundle values) {
			// The token is built from the returned access_token and expires_in strings; an invalid
			// result ends the flow silently.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			accessTokenTemp = new Oauth2AccessToken(token, expires_in);
			// Copied before the validity check, so the last authorization started decides whether
			// the later login posts.
			sendAfterLogin = send;
			if (accessTokenTemp.isSessionValid()) {
				oauthProgressDialog = ProgressDialog.show(
						AskQuestionActivity.this, "正在验证身份", "请稍后...");
				AccountAPI accountAPI = new AccountAPI(accessTokenTemp);
				// The uid lookup starts the chain; from here every failure closes
				// oauthProgressDialog with a toast.
				accountAPI.getUid(getUidRequestListener);
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Log.e("SINA", "error" + e.toString());
		}

		@Override
		public void onCancel() {
			Log.e("SINA", "cancel");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.e("SINA", "weiboerror" + e.toString());
		}
	}

	RequestListener getUidRequestListener = new RequestListener() {

		final String toastMessage = "登陆失败, 请重试!";

		@Override
		public void onIOException(IOException e) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (oauthProgressDialog != null) {
						oauthProgressDialog.dismiss();
					}
					UIHelper.ToastMessage(AskQuestionActivity.this, toastMessage);
				}
			});
		}

		@Override
		public void onError(WeiboException e) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (oauthProgressDialog != null) {
						oauthProgressDialog.dismiss();
					}
					UIHelper.ToastMessage(AskQuestionActivity.this, toastMessage);
				}
			});
		}

		@Override
		public void onComplete(String response) {
			// A null reply or a reply without uid fails the login; otherwise the uid drives the
			// user lookup.
			if (response != null) {
				try {
					JSONObject s1json = new JSONObject(response);
					Long uid = s1json.getLong("uid");

					UsersAPI usersAPI = new UsersAPI(accessTokenTemp);
					usersAPI.show(uid, new RequestListener() {
						@Override
						public void onComplete(String response) {
							if (response != null) {
								try {
									JSONObject sinaUser = new JSONObject(
											response);
									final String screenName = sinaUser
											.getString("screen_name");
									final String avatar = sinaUser
											.getString("profile_image_url");
									final String sinaUid = sinaUser
											.getString("id");
									final String sinaName = sinaUser
											.getString("screen_name");
									// Filled from the Weibo profile; the server-side id and
									// username are added only after the binding below succeeds.
									User user = new User();
									user.setAvatar(avatar);
									user.setRememberMe(true);
									user.setSinaName(sinaName);
									user.setSinaUid(sinaUid);

									HashMap<String, Object> hm = new HashMap<String, Object>();

									String oauthName = "sina", oauthUserId = sinaUid, sinaUsername = sinaName, accessTokenString = accessTokenTemp
											.getToken();

									Long expireTime = accessTokenTemp
											.getExpiresTime();
									// The Weibo account is bound to the app account currently
									// logged in, with its token, expiry and avatar.
									hm.put("user_id",
											context.getLoginUid());
									hm.put("oauth_name", oauthName);
									hm.put("oauth_user_id", oauthUserId);
									hm.put("username", sinaUsername);
									hm.put("access_token", accessTokenString);
									hm.put("expire_time", expireTime);
									hm.put("avatar", avatar);
									hm.put("device_type", "android");

									try {
										String responese = ApiClient
												.oauthLogin(
														context,
														URLs.OAUTH_LOGIN, hm);
										if (!"".equals(responese)) {
											Log.i("WelratroResponse", responese);
											String status = new JSONObject(
													responese)
													.getString("status");
											// Status "0" needs a positive id; the server's
											// user_name is used, or the Weibo screen name when it
											// is empty.
											if ("0".equals(status)) {
												JSONObject data = new JSONObject(
														responese)
														.getJSONObject("data");
												final Integer id = data
														.getInt("id");
												if (id != null && id > 0) {
													String username = data
															.getString("user_name");
													if (!"".equals(username)) {
														user.setUsername(username);
													} else {
														user.setUsername(sinaName);
													}
													user.setId(id);
												} else {
													runOnUiThread(new Runnable() {
														public void run() {
															if (oauthProgressDialog != null) {
																oauthProgressDialog
																		.dismiss();
															}
															UIHelper.ToastMessage(
																	AskQuestionActivity.this,
																	"登陆失败, 请重试!");
														}
													});
													return;
												}

											} else if ("1".equals(status)) {
												// Status "1" means the Weibo account is already
												// bound to another account; the toast names the
												// screen name and the login stops.
												String message = new JSONObject(
														responese)
														.getJSONObject(
																"message")
														.getString("message");

												runOnUiThread(new Runnable() {
													public void run() {
														if (oauthProgressDialog != null) {
															oauthProgressDialog
																	.dismiss();
														}
														UIHelper.ToastMessage(
																AskQuestionActivity.this,
																screenName
																		+ "已经绑定了其他百里挑一账号,请更换微博账号或注销重新登陆~");
													}
												});
												return;
											} else {
												runOnUiThread(new Runnable() {
													public void run() {
														if (oauthProgressDialog != null) {
															oauthProgressDialog
																	.dismiss();
														}
														UIHelper.ToastMessage(
																AskQuestionActivity.this,
																"登陆失败, 请重试或更换账号~");
													}
												});
												return;
											}
										} else {
											// an empty reply is no binding: fail as an unreadable one
											throw new JSONException("empty oauth login reply");
										}

										Log.e("ff", responese);
									} catch (AppException e) {
										e.printStackTrace();
										runOnUiThread(new Runnable() {
											public void run() {
												if (oauthProgressDialog != null) {
													oauthProgressDialog
															.dismiss();
												}
												UIHelper.ToastMessage(
														AskQuestionActivity.this,
														"发生错误, 请重试");
											}
										});
										return;
									}

									// Reached only after a successful binding: the login is saved,
									// the temporary token becomes accessToken and is stored, and
									// friends are fetched before the UI thread posts if
									// sendAfterLogin is set.
									context.saveLoginInfo(user);
									accessToken = accessTokenTemp;
									AccessTokenKeeper.keepAccessToken(context,
											accessToken);
									ApiClient.fetchFriends(context, accessToken, fetchedFriendListener);
									runOnUiThread(new Runnable() {
										public void run() {
											if (oauthProgressDialog != null) {
												oauthProgressDialog.dismiss();
											}
											UIHelper.ToastMessage(
													AskQuestionActivity.this,
													"登陆成功");
											tbSina.setChecked(true);
											if (sendAfterLogin) {
												sendToSina();
											}
										}
									});
									// Skips the failure toast that follows for every other path.
									return;

								} catch (JSONException e) {
									// Includes the empty-reply JSONException, which falls through
									// to the failure toast below.
									e.printStackTrace();
								}
							} else {
								Log.e("FFFFFFFFFFFFFFFFFFFFFFFF", "none");
							}
							runOnUiThread(new Runnable() {
								public void run() {
									if (oauthProgressDialog != null) {
										oauthProgressDialog.dismiss();
									}
									UIHelper.ToastMessage(
											AskQuestionActivity.this,
											"登陆失败, 请重试!");
								}
							});
						}

						@Override
						public void onError(final WeiboException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (oauthProgressDialog != null) {
										oauthProgressDialog.dismiss();
									}
									UIHelper.ToastMessage(
											AskQuestionActivity.this,
											"登陆失败, 请重试!");
								}
							});
						}

						@Override
						public void onIOException(final IOException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (oauthProgressDialog != null) {
										oauthProgressDialog.dismiss();
									}
									UIHelper.ToastMessage(
											AskQuestionActivity.this,
											"登陆失败, 请重试!");
								}
							});
						}
					});

				} catch (JSONException e1) {
					// A uid reply that is not valid JSON or lacks uid ends here.
					e1.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							if (oauthProgressDialog != null) {
								oauthProgressDialog.dismiss();
							}
							UIHelper.ToastMessage(AskQuestionActivity.this,
									"登陆失败, 请重试!");
						}
					});
				}
			} else {
				Log.e("FFFFFFFFFFFFFFFFFFFFFFFF", "none");
				runOnUiThread(new Runnable() {
					public void run() {
						if (oauthProgressDialog != null) {
							oauthProgressDialog.dismiss();
						}
						UIHelper.ToastMessage(AskQuestionActivity.this,
								"登陆失败, 请重试!");
					}
				});
			}
		}
	};

	/**
	 * Only a reply with exactly one entry whose result is "true" replaces shortedUrl; errors and
	 * other replies keep the long URL.
	 */
	private void shortenUrl(String longUrl) {
		ShortUrlAPI shortUrlAPI = new ShortUrlAPI(accessToken);
		shortUrlAPI.shorten(new String[] { longUrl }, new RequestListener() {

			@Override
			public void onComplete(String response) {

				if (!"".equals(response)) {
					try {
						JSONArray urls = new JSONObject(response)
								.getJSONArray("urls");
						if (urls.length() == 1) {
							JSONObject url = urls.getJSONObject(0);
							if ("true".equals(url.getString("result"))) {
								shortedUrl = url.getString("url_short");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(WeiboException e) {
			}

			@Override
			public void onIOException(IOException e) {
			}
		});
	}

	/**
	 * Replaces the whole content field; the mention suffix is added only with a valid token and a
	 * non-empty friend string.
	 */
	public void setContent() {
		if (accessToken != null && accessToken.isSessionValid()
				&& (!"".equals(weiboFriendsString))) {
			etContent.setText(content + friendContent);
		} else {
			etContent.setText(content);
		}
	}

	/**
	 * Stores every returned friend through UserController, then rebuilds the autocomplete adapter
	 * on the UI thread so new names can appear.
	 */
	RequestListener fetchedFriendListener = new RequestListener() {
		@Override
		public void onIOException(IOException arg0) {

		}
		@Override
		public void onError(WeiboException arg0) {
			
		}
		@Override
		public void onComplete(String response) {
			try {
				// A reply without a users array is logged and leaves the stored friends and the
				// adapter unchanged.
				JSONObject data = new JSONObject(response);
				JSONArray users = data.getJSONArray("users");
				for (Integer i = 0; i < users.length(); i++) {
					String id = users.getJSONObject(i).getString("id");
					String screenName = users.getJSONObject(i).getString(
							"screen_name");
					String avatar = users.getJSONObject(i).getString(
							"profile_image_url");
					UserController uc = new UserController(context);

					uc.add(id, screenName, avatar);
				}

				// A new adapter is attached rather than refreshing the old one, with the same
				// mCursor value.
				runOnUiThread(new Runnable() {
					public void run() {
						mAdapter = new SinaFriendAdapter(AskQuestionActivity.this,
								mCursor);
						actvSina.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		}
	;

}
