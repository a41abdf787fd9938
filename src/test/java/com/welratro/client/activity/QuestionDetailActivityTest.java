/*
 * Checks the question detail screen in two tests. The first renders the question header and
 * product picture, pages answers ten at a time through the footer, and survives a page that fails.
 * The second takes an answer posted through the answer screen. Both open the screen with open(),
 * which stores the controller, the activity and its answer list in fields so helpers and lifecycle
 * calls can reach them. Shown answers are compared by id against the answers the test server
 * holds, using helpers from ShowQuestionsActivityTest.
 */
package com.welratro.client.activity;

import static com.welratro.client.activity.ShowQuestionsActivityTest.serverIds;
import static com.welratro.client.activity.ShowQuestionsActivityTest.shownIds;
import static com.welratro.client.activity.ShowQuestionsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.welratro.client.AppContext;
import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.api.ApiClient;
import com.welratro.client.model.Answer;
import com.welratro.client.model.Question;
import com.welratro.client.util.UIHelper;
import com.welratro.client.view.XListView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class QuestionDetailActivityTest extends AppTestCase {
	/**
	 * This field lets the second test pause and resume the detail screen around the answer
	 * screen's round trip.
	 */
	private ActivityController<QuestionDetailActivity> controller;
	private QuestionDetailActivity screen;
	private XListView answers;

	@Test
	public void showsTheQuestionAndPagesItsAnswersUntilTheServerHasNoMore() throws Exception {
		// as the new-answer notification opens it: the question as fetch_single_question gives it
		JSONObject json = new JSONObject(ApiClient.fetch_single_question(app(), "1")).getJSONObject("data");
		open(new Question(json.getJSONObject("question")));
		Map<String, Object> q1 = server.question(1);
		View header = screen.getWindow().getDecorView();
		assertEquals(q1.get("content"), text(header, R.id.tvContent));
		assertEquals("alice", text(header, R.id.tvUsername));
		assertEquals("2013-07-01", text(header, R.id.tvCreatedTime));
		assertEquals("值 (" + q1.get("yes_cnt") + ")", text(header, R.id.btnYes));
		assertEquals("不值 (" + q1.get("no_cnt") + ")", text(header, R.id.btnNo));
		assertEquals("说两句 (" + q1.get("answer_cnt") + ")", text(header, R.id.btnAnswer));
		// the product's picture (96 pixels wide) replaces the placeholder
		final ImageView picture = (ImageView) screen.findViewById(R.id.ivPicUrl);
		// The picture arrives asynchronously, so the test polls until the drawable is a bitmap 96
		// pixels wide.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 96;
			}
		});

		// These are the ids of every server answer whose question_id is 1, in the order the screen
		// must show them; more than ten ensures a second page exists.
		List<Integer> ids = serverIds(server.answers, "question_id", 1);
		assertTrue(ids.size() > 10);
		ShowQuestionsActivityTest.waitForRows(answers, 10);
		assertEquals(ids.subList(0, 10), shownIds(answers));
		// a page the server fails says so and stops the footer's spinner
		server.down = true;
		try {
			// Tapping the footer requests the next page, and with the server down that request
			// must fail.
			screen.findViewById(R.id.xlistview_footer_content).performClick();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.shownToastCount() > 0;
				}
			});
		} finally {
			server.down = false;
		}
		assertEquals("加载失败, 请稍后重试..", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.VISIBLE);
		// Clearing the toasts means the loop below reacts only to toasts from its own taps.
		ShadowToast.reset();
		// each tap on the footer asks for the answers older than the last one shown
		while (!"没有更多了~".equals(ShadowToast.getTextOfLatestToast())) {
			final int shown = shownIds(answers).size();
			screen.findViewById(R.id.xlistview_footer_content).performClick();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return shownIds(answers).size() > shown || ShadowToast.shownToastCount() > 0;
				}
			});
		}
		// After paging out, the shown ids must match the server's full list in order, so the
		// failed page added nothing and no answer appears twice.
		assertEquals(ids, shownIds(answers));

		// after status 1 the footer asks nothing more
		ShadowToast.reset();
		// Polling cannot prove that nothing happens, so the main looper is idled ten times, 20 ms
		// apart, and the toast count must still be 0.
		screen.findViewById(R.id.xlistview_footer_content).performClick();
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(ids, shownIds(answers));
	}

	@Test
	public void theAnswerScreenPostsTheAnswerWhichGoesOnTopAndIsCounted() throws Exception {
		// Bob, id 2, is logged in before the screen opens, so the posted answer should come back
		// under his name.
		ShowQuestionsActivityTest.logIn(2, "bob");
		// A fresh question from user 3 starts with no answers.
		Question question = ask(3, "周末去哪儿吃饭?");
		open(question);
		// a new question has no answers yet
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "没有更多了~".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		// The yes vote cast here is the one the final tap takes back.
		screen.findViewById(R.id.btnYes).performClick();
		screen.findViewById(R.id.btnAnswer).performClick();
		// The answer button starts the answer screen for a result, and the test builds that screen
		// by hand from the captured intent.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(UIHelper.REQUEST_ANSWER, request.requestCode);
		// The detail is paused while the answer screen is in front and resumed only after its
		// result is delivered.
		controller.pause();
		AnswerSubmitActivity answering = Robolectric.buildActivity(AnswerSubmitActivity.class, request.intent).setup().get();
		answering.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请填写回答内容~", ShadowToast.getTextOfLatestToast());
		assertFalse(answering.isFinishing());
		// The empty submission must not have created any answer on the server.
		assertTrue(serverIds(server.answers, "question_id", question.getId()).isEmpty());

		((EditText) answering.findViewById(R.id.etContent)).setText("楼下的火锅不错");
		answering.findViewById(R.id.btnSubmit).performClick();
		assertTrue(answering.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(answering).getResultCode());
		Intent result = shadowOf(answering).getResultIntent();
		Answer answer = (Answer) result.getSerializableExtra("answer");
		assertEquals(Arrays.asList(answer.getId()), serverIds(server.answers, "question_id", question.getId()));

		// The answer screen's result goes back to the detail under the original request intent;
		// after resuming, the new answer must lead the list and the count must read 1.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
		controller.resume();
		assertEquals(answer.getId(), shownIds(answers).get(0));
		View row = ShowQuestionsActivityTest.row(answers, 0);
		// the server kept the user's id: the answer comes back as bob's
		assertEquals("bob", text(row, R.id.tvWebsiteUsername));
		assertEquals("楼下的火锅不错", text(row, R.id.tvAnswerContent));
		assertEquals("说两句 (1)", text(screen.getWindow().getDecorView(), R.id.btnAnswer));
		// the vote made before the answer screen is the one a tap now takes back
		screen.findViewById(R.id.btnYes).performClick();
		assertEquals("值 (0)", text(screen.getWindow().getDecorView(), R.id.btnYes));
		assertEquals(0, ((Number) server.question(question.getId()).get("yes_cnt")).intValue());
	}

	/** Asks a question as the user, the way the ask screen posts it; the server's copy comes back. */
	static Question ask(int userId, String content) throws Exception {
		// params holds a single entry, data, whose value is the JSON text with user_id and
		// content.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("data", new JSONObject().put("user_id", userId).put("content", content).toString());
		String response = ApiClient.submitQuestion(app(), params, null);
		// The reply is read down to data.submit_question, which carries the id the server
		// assigned.
		return new Question(new JSONObject(response).getJSONObject("data").getJSONObject("submit_question"));
	}

	/** Opens the detail as a tap on the question or its notification does. */
	private void open(Question question) {
		Intent intent = new Intent(app(), QuestionDetailActivity.class).putExtra("question", question);
		// setup() takes the activity through create, start and resume, so the screen is visible
		// when open returns.
		controller = Robolectric.buildActivity(QuestionDetailActivity.class, intent).setup();
		screen = controller.get();
		answers = (XListView) screen.findViewById(R.id.xListView);
	}

	private static AppContext app() {
		// The Robolectric application is the app's AppContext, which the ApiClient calls take.
		return (AppContext) RuntimeEnvironment.getApplication();
	}
}
