/*
 * Shows a form for reporting wrong information about the commodity passed as the "commodity"
 * intent extra, and sends the report. initView sets the title, a text field that refuses line
 * breaks, and a submit handler that checks the trimmed length, shows a progress dialog and calls
 * ApiClient.submitWrongProduct with the commodity id, the text and the logged-in user's id.
 * Success closes the screen; an AppException dismisses the dialog and shows the exception's own
 * toast.
 */
package com.welratro.client.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welratro.client.AppException;
import com.welratro.client.R;
import com.welratro.client.api.ApiClient;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.URLs;
import com.welratro.client.model.User;
import com.welratro.client.util.UIHelper;

public class CommodityCorrecting extends BaseActivity {
	TextView tvCommodityTitle;
	EditText etContent;
	Button btnSubmit;
	Commodity commodity = null;
	private FrameLayout flSubmit;
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_correcting);
		initView();
	}

	private void initView() {
		flSubmit = (FrameLayout) findViewById(R.id.flSubmit);

		Button btnTopbarBack = (Button) findViewById(R.id.btnBack);
		btnTopbarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CommodityCorrecting.this.finish();
			}
		});

		TextView tvTopbarTitle = (TextView) findViewById(R.id.tvTopbarTitle);
		tvTopbarTitle.setText("纠错");
		if (this.getIntent().hasExtra("commodity")) {
			commodity = (Commodity)this.getIntent().getExtras().getSerializable("commodity");
		}
		tvCommodityTitle = (TextView) findViewById(R.id.tvCommodityTitle);
		etContent = (EditText) findViewById(R.id.etContent);
		// Reject line breaks in the feedback text
		etContent.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
					int dend) {
				boolean isEnter = source.toString().contains("\n");
				if (!isEnter) {
					// The empty prefix taken from dest makes this return the whole source text, so
					// only input containing a line break is refused.
					return dest.subSequence(dstart, dstart) + source.toString();
				} else {
					UIHelper.ToastMessage(context,"不能输入回车键，谢谢合作^_^");
					return dest.subSequence(dstart, dend);
				}
				}}
		});
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		// The commodity name is wrapped in a font tag and rendered through Html.fromHtml to colour
		// it.
		tvCommodityTitle
				.setText(Html
						.fromHtml("感谢您反馈商品 <font color=\"#58bffb\">"
								+ commodity.getFullname().toString() + " </font>"
								+ "的错误信息"));
		flSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String commodityId = commodity.getId().toString();
				context.getAppId();
				final String content = etContent.getEditableText().toString().trim();
				// The trimmed text must be 5 to 250 characters; e.g. "  ok  " trims to 2 and is
				// rejected before any request.
				if (content.length() > 250 || content.length() < 5) {
					UIHelper.ToastMessage(context, "字数不符合限制.");
					return;
				}
				progressDialog = ProgressDialog.show(CommodityCorrecting.this, "正在提交", "请稍后...");
				final User loginedUser = context.getLoginInfo();
				final String userId = loginedUser.getId().toString();
				try {
					 // The call runs inside this click handler, so the progress dialog is
					 // dismissed only after it returns or throws.
					 ApiClient.submitWrongProduct(context, URLs.SUBMIT_WRONG_PRODUCT, commodityId, content, userId);
					 if (progressDialog != null) {
							progressDialog.dismiss();
					}
					UIHelper.ToastMessage(context, "提交成功~");
					CommodityCorrecting.this.finish();
				} catch (AppException e) {
					e.printStackTrace();
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					e.makeToast(context);
				}
			}
		});
	}
}
