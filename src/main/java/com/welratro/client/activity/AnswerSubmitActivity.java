/*
 * Lets the user type an answer to the question passed in the "question" extra and posts it
 * synchronously through ApiClient.submitAnswer from the click handler. When the status is 0, it
 * builds an Answer from data.answer, returns it with RESULT_OK and closes. Any other status shows
 * the server's message, and a failed call or failed parsing shows a toast.
 */
package com.welratro.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welratro.client.AppException;
import com.welratro.client.R;
import com.welratro.client.api.ApiClient;
import com.welratro.client.model.Answer;
import com.welratro.client.model.Question;
import com.welratro.client.util.UIHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the question passed as the "question" extra and returns the new Answer as "answer".
 */
public class AnswerSubmitActivity extends BaseActivity {
	private Question question;
	private EditText etContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_submit);
		// getExtras is read without a null check, so the screen must be started with the question
		// extra.
		question = (Question) getIntent().getExtras().getSerializable("question");
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopbarTitle)).setText("说两句");
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.flSubmit).setVisibility(View.VISIBLE);
		etContent = (EditText) findViewById(R.id.etContent);
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String content = etContent.getEditableText().toString().trim();
		// Whitespace-only text is rejected here, before any request is made.
		if (content.length() == 0) {
			UIHelper.ToastMessage(this, "请填写回答内容~");
			return;
		}
		// Anonymous users pass a null user id, and _post then leaves user_id out of the form.
		Integer userId = context.isLogin() ? context.getLoginUid() : null;
		try {
			JSONObject response = new JSONObject(ApiClient.submitAnswer(context, question.getId(), content, userId));
			if (response.getInt("status") == 0) {
				Intent result = new Intent();
				result.putExtra("answer", new Answer(response.getJSONObject("data").getJSONObject("answer")));
				setResult(RESULT_OK, result);
				UIHelper.ToastMessage(this, "回答成功!");
				finish();
			} else {
				// The error text is nested: message is itself an object that holds a message
				// string.
				UIHelper.ToastMessage(this, response.getJSONObject("message").getString("message"));
			}
		} catch (AppException e) {
			e.makeToast(this);
		} catch (JSONException e) {
			UIHelper.ToastMessage(this, "回答失败, 请重试");
		}
	}
}
