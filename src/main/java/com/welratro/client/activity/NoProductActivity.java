/*
 * Collects a correction for a barcode: the barcode comes from the "barcode" intent extra, and the
 * user types a single-line description. On submit the trimmed text, the barcode and the logged-in
 * user's id go to ApiClient.unknownBarcode; on success a thank-you toast is shown and the screen
 * closes. The loading flag ignores further clicks while a submit is in progress and is cleared on
 * every exit.
 */
package com.welratro.client.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welratro.client.AppException;
import com.welratro.client.R;
import com.welratro.client.api.ApiClient;
import com.welratro.client.model.URLs;
import com.welratro.client.model.User;
import com.welratro.client.util.UIHelper;

/**
 * 
 * NoProductActivity 简单解释为反馈界面
 * 
 */
public class NoProductActivity extends BaseActivity {

	FrameLayout flSubmit = null;
	EditText etContent;
	Button btnSubmit;
	TextView tvCommodityTitle;
	/**
	 * Stays null when the starting intent has no "barcode" extra.
	 */
	String barcode = null;
	/**
	 * Set at the start of a submit and reset on each of its exits: empty text, a request failure
	 * and success.
	 */
	private Boolean loading = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noproduct);

		initView();
	}

	/**
	 * 初始化基本控件
	 */
	public void initView() {
		flSubmit = (FrameLayout) findViewById(R.id.flSubmit);
		flSubmit.setVisibility(View.VISIBLE);
		
		Button btnTopbarBack = (Button) findViewById(R.id.btnBack);
		btnTopbarBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTopbarTitle = (TextView) findViewById(R.id.tvTopbarTitle);
		tvTopbarTitle.setText("纠错");
		
		if (getIntent().hasExtra("barcode")) {
			barcode = getIntent().getExtras().getString("barcode");
		}

		etContent = (EditText) findViewById(R.id.etContent);
		//设置EditText不能输入回车
		etContent.setFilters(new InputFilter[]{new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// A typed "\n" and a pasted text that contains one are both refused.
				if (source.toString().contains("\n")) {
					UIHelper.ToastMessage(context, "不能输入回车键，谢谢合作^_^");
					return dest.subSequence(dstart, dend);
				}
				return dest.subSequence(dstart, dstart) +source.toString();
			}
		}});
		
		
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loading) {
					loading = true;
					// Text made only of whitespace counts as empty and is refused before any
					// request is made.
					if (etContent.getEditableText().toString().trim().length() <= 0) {
						UIHelper.ToastMessage(context, "商品名不能为空");
						loading = false;
					} else {
						context.getAppId();
						String content = etContent.getEditableText().toString().trim();
						User user = context.getLoginInfo();
						// The id is sent as text together with the barcode and the trimmed
						// content.
						String userId = user.getId().toString();
						try {
							// The request blocks the UI thread. On a failure the screen stays
							// open, with the text, so the user can send it again.
							ApiClient.unknownBarcode(context, URLs.UNKNOW_BARCODE, barcode,
									content, userId);
						} catch (AppException e) {
							e.printStackTrace();
							e.makeToast(context);
							loading = false;
							return;
						}
						// The barcode is shown back to the user in the thank-you toast.
						UIHelper.ToastMessage(NoProductActivity.this,"感谢您反馈条形码  " + barcode + " 的错误信息");
						finish();
						loading = false;
					}
				}
			}
		});

	}
}
