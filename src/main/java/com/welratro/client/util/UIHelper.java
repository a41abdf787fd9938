/*
 * Starts each of the app's screens with an Intent carrying its extras, and shows toasts and the
 * exit dialog. Screens whose outcome the caller needs are started with startActivityForResult and
 * one of the REQUEST_ codes. The calling Activity then gets that code back in onActivityResult.
 * The other screens use plain startActivity.
 */
package com.welratro.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.welratro.client.AppManager;
import com.welratro.client.R;
import com.welratro.client.activity.AboutActivity;
import com.welratro.client.activity.AnswerSubmitActivity;
import com.welratro.client.activity.AskQuestionActivity;
import com.welratro.client.activity.CommentActivity;
import com.welratro.client.activity.CommodityCorrecting;
import com.welratro.client.activity.CommodityDetailActivity;
import com.welratro.client.activity.HomeActivity;
import com.welratro.client.activity.LoginActivity;
import com.welratro.client.activity.QuestionDetailActivity;
import com.welratro.client.activity.ScanBarcodeActivity;
import com.welratro.client.activity.SearchRecordActivity;
import com.welratro.client.activity.SearchResultActivity;
import com.welratro.client.activity.SettingsActivity;
import com.welratro.client.activity.ShowCommentsActivity;
import com.welratro.client.activity.ShowQuestionsActivity;
import com.welratro.client.activity.SignupActivity;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.Dimension;
import com.welratro.client.model.Question;
import com.umeng.fb.FeedbackAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Opens the app's screens with the extras they read, and shows toasts.
 */
public class UIHelper {
	/** Request codes the screens answer with: sign-up, a new question, a new answer. */
	public static final int REQUEST_SIGNUP = 220;
	/**
	 * askQuestion and showScanBarcode both use REQUEST_QUESTION, so onActivityResult sees the same
	 * code for either screen.
	 */
	public static final int REQUEST_QUESTION = 221;
	public static final int REQUEST_ANSWER = 222;

	/**
	 * Toasts need no Activity, so an application context works here too.
	 */
	public static void ToastMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showHome(Context context) {
		context.startActivity(new Intent(context, HomeActivity.class));
	}

	public static void showLogin(Context context) {
		context.startActivity(new Intent(context, LoginActivity.class));
	}

	public static void showSignup(Activity activity) {
		// The outcome reaches this activity's onActivityResult under REQUEST_SIGNUP.
		activity.startActivityForResult(new Intent(activity, SignupActivity.class), REQUEST_SIGNUP);
	}

	public static void showSearchRecord(Context context) {
		context.startActivity(new Intent(context, SearchRecordActivity.class));
	}

	public static void showSearchKeyword(Context context, String keyword) {
		Intent intent = new Intent(context, SearchResultActivity.class);
		intent.putExtra("keyword", keyword);
		context.startActivity(intent);
	}

	public static void showScanBarcode(Activity activity, String sender) {
		Intent intent = new Intent(activity, ScanBarcodeActivity.class);
		// The caller's sender string goes under the same SENDER key that askQuestion uses.
		intent.putExtra("SENDER", sender);
		activity.startActivityForResult(intent, REQUEST_QUESTION);
	}

	public static void askQuestion(Activity activity, String sender, Commodity commodity) {
		Intent intent = new Intent(activity, AskQuestionActivity.class);
		intent.putExtra("SENDER", sender);
		// With no commodity the extra is left out, so it is absent rather than null.
		if (commodity != null) {
			intent.putExtra("commodity", commodity);
		}
		activity.startActivityForResult(intent, REQUEST_QUESTION);
	}

	public static void showQuestions(Context context, String notification) {
		Intent intent = new Intent(context, ShowQuestionsActivity.class);
		// The NOTIFICATION extra is added only for a non-null value, as with the commodity in
		// askQuestion.
		if (notification != null) {
			intent.putExtra("NOTIFICATION", notification);
		}
		context.startActivity(intent);
	}

	public static void showQuestionDetail(Context context, Question question) {
		Intent intent = new Intent(context, QuestionDetailActivity.class);
		intent.putExtra("question", question);
		context.startActivity(intent);
	}

	public static void submitAnswer(Activity activity, Question question) {
		Intent intent = new Intent(activity, AnswerSubmitActivity.class);
		intent.putExtra("question", question);
		activity.startActivityForResult(intent, REQUEST_ANSWER);
	}

	public static void showCommodityDetail(Context context, Commodity commodity) {
		Intent intent = new Intent(context, CommodityDetailActivity.class);
		// CommodityDetailActivity and ShowCommentsActivity get the commodity under
		// "commodity_detail", while the review and correcting screens use "commodity".
		intent.putExtra("commodity_detail", commodity);
		context.startActivity(intent);
	}

	/**
	 * The review screen gets its own copy of the commodity whose dimensions start unchosen (value
	 * 0): the user picks each one, while the commodity shown keeps the server's sums.
	 */
	public static void showComment(Context context, Commodity commodity) {
		Commodity review;
		try {
			// Writing the commodity out and reading it back makes a deep copy. Zeroing the
			// dimensions below therefore leaves the caller's Commodity and its Dimension objects
			// untouched. Any failure to serialize is rethrown unchecked.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(commodity);
			review = (Commodity) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (Dimension dimension : review.getDimensions()) {
			dimension.setDimensionValue(0f);
		}
		Intent intent = new Intent(context, CommentActivity.class);
		intent.putExtra("commodity", review);
		context.startActivity(intent);
	}

	public static void showCommodityComment(Context context, Commodity commodity) {
		Intent intent = new Intent(context, ShowCommentsActivity.class);
		// Same "commodity_detail" key as the detail screen, not the "commodity" key of the review
		// screen.
		intent.putExtra("commodity_detail", commodity);
		context.startActivity(intent);
	}

	public static void showCommodityCorrecting(Context context, Commodity commodity) {
		Intent intent = new Intent(context, CommodityCorrecting.class);
		intent.putExtra("commodity", commodity);
		context.startActivity(intent);
	}

	public static void showSettings(Context context) {
		context.startActivity(new Intent(context, SettingsActivity.class));
	}

	public static void showAbout(Context context) {
		context.startActivity(new Intent(context, AboutActivity.class));
	}

	public static void showFeedBack(Context context) {
		// Opens the feedback library's own screen, with no Intent built here.
		new FeedbackAgent(context).startFeedbackActivity();
	}

	/** Asks first, then closes every open screen. */
	public static void Exit(final Context context) {
		// Nothing closes unless the positive button is pressed. The negative button has no
		// listener, so it only dismisses the dialog.
		new AlertDialog.Builder(context)
				.setTitle("退出程序")
				.setMessage("确定要退出" + context.getString(R.string.app_name) + "吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog is dismissed before the screens are finished, so it is not
						// left attached to a closing activity.
						AppManager.getAppManager().finishAllActivity();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
