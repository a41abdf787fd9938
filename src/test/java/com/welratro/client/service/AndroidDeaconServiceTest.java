/*
 * Logs carol in through the login screen and starts the answer-notification service that login
 * requests. It then pushes answer counts and checks notification 1: its text and the question its
 * intent opens. A known question opens its detail; an unknown id opens the questions list with the
 * count as an extra; a push without a count still opens its question. awaitNotification reads the
 * notifications field, which the test sets before the first wait.
 */
package com.welratro.client.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.welratro.client.AppContext;
import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.activity.LoginActivity;
import com.welratro.client.activity.QuestionDetailActivity;
import com.welratro.client.activity.ShowQuestionsActivity;
import com.welratro.client.api.ApiClient;
import com.welratro.client.model.Question;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class AndroidDeaconServiceTest extends AppTestCase {
	private NotificationManager notifications;

	@Test
	public void answerToMyQuestionNotifiesAndOpensIt() throws Exception {
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUsername)).setText("carol");
		((EditText) login.findViewById(R.id.etPassword)).setText("carol123");
		login.findViewById(R.id.btnLogin).performClick();
		// The service is started only after login's answer arrives from the server, so the test
		// polls rather than reading at once.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedService() != null;
			}
		});
		Intent start = shadowOf(login).getNextStartedService();
		assertEquals(AndroidDeaconService.class.getName(), start.getComponent().getClassName());
		// Only create is run; the service is destroyed in the finally block, so it stops even when
		// an assertion fails.
		ServiceController<AndroidDeaconService> service = Robolectric.buildService(AndroidDeaconService.class, start).create();
		notifications = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Waits until the service has joined carol's answer channel, so the push caused by the
			// answer below has a listener.
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return server.pushJoined("answer_counts3");
				}
			});

			// bob answers carol's question 3
			AppContext app = (AppContext) login.getApplication();
			// Posts the answer through the client API directly: question 3, by user 2.
			JSONObject answer = new JSONObject(ApiClient.submitAnswer(app, 3, "值得买，我用了半年", 2));
			assertEquals(0, answer.getInt("status"));
			int count;
			synchronized (server) {
				// Read under the server's lock after the answer, so it already includes the new
				// one.
				count = ((Number) server.question(3).get("answer_cnt")).intValue();
			}
			// The notification text carries the question's updated answer count.
			Intent open = awaitNotification(count + "");
			assertEquals(QuestionDetailActivity.class.getName(), open.getComponent().getClassName());
			Question question = (Question) open.getSerializableExtra("question");
			assertEquals(3, (int) question.getId());
			assertEquals(3, (int) question.getUserId());

			// an answer to another question while that notification is still shown opens its own
			server.push("answer_counts3", "{\"status\":0,\"data\":{\"answer_count\":15},\"question_id\":1}");
			open = awaitNotification("15");
			assertEquals(1, (int) ((Question) open.getSerializableExtra("question")).getId());

			// a question the server does not know opens the questions list instead
			notifications.cancelAll();
			server.push("answer_counts3", "{\"status\":0,\"data\":{\"answer_count\":7},\"question_id\":999}");
			open = awaitNotification("7");
			assertEquals(ShowQuestionsActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("7", open.getStringExtra("NOTIFICATION"));

			// a push without its answer count still notifies and opens its question
			server.push("answer_counts3", "{\"status\":0,\"question_id\":1}");
			// An empty count leaves nothing between 您有 and 条新的回复 in the expected text.
			open = awaitNotification("");
			assertEquals(1, (int) ((Question) open.getSerializableExtra("question")).getId());
		} finally {
			service.destroy();
		}
	}

	/** Waits for the new-answer notification, checks its text and returns the intent it opens. */
	private Intent awaitNotification(final String count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Both the text and the title are read from notification id 1, which every push
				// here reuses.
				Notification n = shadowOf(notifications).getNotification(1);
				return n != null && ("您有" + count + "条新的回复").equals(shadowOf(n).getContentText().toString());
			}
		});
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals("亲，您有新的回复", shadowOf(n).getContentTitle());
		// Returns the intent saved in the notification's PendingIntent, which is the screen a tap
		// would open.
		return shadowOf(n.contentIntent).getSavedIntent();
	}
}
