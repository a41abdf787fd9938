package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.welratro.client.AppContext;
import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.controller.QuestionController;
import com.welratro.client.model.Answer;
import com.welratro.client.model.Question;
import com.welratro.client.model.User;
import com.welratro.client.view.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class ShowQuestionsActivityTest extends AppTestCase {
	private ActivityController<ShowQuestionsActivity> controller;
	private ShowQuestionsActivity screen;
	private XListView all;
	private XListView my;

	@Test
	public void allTabPagesQuestionsNewestFirstUntilTheServerHasNoMore() throws Exception {
		// With at least 12 questions the all tab needs two pages: ten, then the rest. A value of 0
		// matches any user.
		while (serverIds(server.questions, "user_id", 0).size() < 12) {
			QuestionDetailActivityTest.ask(3, "这个值得买吗?");
		}
		List<Integer> ids = serverIds(server.questions, "user_id", 0);
		show(fromHome());
		waitForRows(all, 10);
		// The first page is the ten highest ids, because serverIds sorts in descending order.
		assertEquals(ids.subList(0, 10), shownIds(all));
		Map<String, Object> newest = server.question(ids.get(0));
		assertEquals(newest.get("content"), text(row(all, 0), R.id.tvContent));
		assertEquals("值 (" + newest.get("yes_cnt") + ")", text(row(all, 0), R.id.btnYes));

		// a page the server fails ends its load with a toast, and the footer asks again
		server.down = true;
		try {
			tapFooterAndWait(all);
		} finally {
			server.down = false;
		}
		assertEquals("加载失败, 请稍后重试..", ShadowToast.getTextOfLatestToast());
		// the footer asks for the page older than the last question shown, until status 1
		tapFooterAndWait(all);
		// The second page adds up to ten more. With 12 questions, for example, all 12 show.
		assertEquals(ids.subList(0, Math.min(20, ids.size())), shownIds(all));
		// The hint stays visible until the server answers with status 1, so the test keeps tapping
		// until it goes.
		while (all.findViewById(R.id.xlistview_footer_hint_textview).getVisibility() == View.VISIBLE) {
			tapFooterAndWait(all);
		}
		assertEquals(ids, shownIds(all));
	}

	@Test
	public void aGuestIsAskedToLogInForTheMyTabAndForAsking() throws Exception {
		show(fromHome());
		chooseTab(1);
		assertEquals("尚未登录, 请登陆", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shownIds(my).isEmpty());
		for (int button : new int[] { R.id.btnAskByScan, R.id.btnAskByPhoto }) {
			// Each button's toast is read on its own. getNextStartedActivity takes the intent off
			// the queue, so each pass sees a fresh one.
			ShadowToast.reset();
			screen.findViewById(button).performClick();
			assertEquals("您需要登陆后才能发表提问!", ShadowToast.getTextOfLatestToast());
			assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aUsersNewQuestionGoesOnTopAndTheMyTabListsOnlyTheirs() throws Exception {
		logIn(2, "bob");
		show(fromHome());
		waitForRows(all, 1);
		screen.findViewById(R.id.btnAskByPhoto).performClick();
		Intent ask = shadowOf(screen).getNextStartedActivity();
		assertEquals(AskQuestionActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals("PICTURE", ask.getStringExtra("SENDER"));
		// the ask screen posts the question and returns the server's copy (REQUEST_QUESTION)
		Question asked = QuestionDetailActivityTest.ask(2, "刚买的鞋子怎么样?");
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("question", asked));
		assertEquals(asked.getId(), shownIds(all).get(0));
		row(all, shownIds(all).size() - 1).findViewById(R.id.btnYes).performClick();

		chooseTab(1);
		List<Integer> bobs = serverIds(server.questions, "user_id", 2);
		// The my tab shows at most ten questions on its first page.
		waitForRows(my, Math.min(10, bobs.size()));
		assertEquals(bobs.subList(0, Math.min(10, bobs.size())), shownIds(my));
		// one asked from the my tab keeps its own counts when the list shows again
		screen.findViewById(R.id.btnAskByPhoto).performClick();
		ask = shadowOf(screen).getNextStartedActivity();
		asked = QuestionDetailActivityTest.ask(2, "这个包值吗?");
		// The result arrives while the list is paused, so it has to take effect on resume.
		controller.pause();
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("question", asked));
		controller.resume();
		assertEquals(asked.getId(), shownIds(my).get(0));
		assertEquals("值 (0)", text(row(my, 0), R.id.btnYes));
	}

	@Test
	public void aVoteOrAnswerMovesTheCountsInBothListsAndIsReadBackAfterResume() throws Exception {
		logIn(1, "alice");
		int id = QuestionDetailActivityTest.ask(1, "新买的耳机怎么样?").getId();
		show(fromHome());
		waitForRows(all, 1);
		chooseTab(1);
		waitForRows(my, 1);
		assertEquals(id, shownIds(my).get(0).intValue());
		assertEquals(id, shownIds(all).get(0).intValue());

		// votes in the my tab reach the server, the local table and the question in the all tab
		row(my, 0).findViewById(R.id.btnYes).performClick();
		assertCounts(id, "yes", "值 (1)", "不值 (0)");
		row(my, 0).findViewById(R.id.btnNo).performClick();
		assertCounts(id, "no", "值 (0)", "不值 (1)");

		// an answer from the list raises its count in both lists
		row(my, 0).findViewById(R.id.btnComment).performClick();
		// The answer screen's result is delivered between pause and resume, the same as a screen
		// that covered the list.
		controller.pause();
		answer(screen, "音质不错");
		controller.resume();
		assertAnswerCount("说两句 (1)");
		// the detail's vote and answer are read back from the local table when the list shows again
		row(my, 0).performClick();
		Intent detail = shadowOf(screen).getNextStartedActivity();
		controller.pause();
		QuestionDetailActivity shown = Robolectric.buildActivity(QuestionDetailActivity.class, detail).setup().get();
		shown.findViewById(R.id.btnNo).performClick();
		shown.findViewById(R.id.btnAnswer).performClick();
		answer(shown, "低音差一些");
		controller.resume();
		// The list had recorded a "no" (不值 1). Pressing No again in the detail clears it, so the
		// count drops to 0 and the vote reads "none".
		assertCounts(id, "none", "值 (0)", "不值 (0)");
		assertAnswerCount("说两句 (2)");
	}

	/** Posts an answer on the answer screen the activity opened and hands its result back. */
	private static void answer(Activity from, String content) {
		IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(AnswerSubmitActivity.class.getName(), request.intent.getComponent().getClassName());
		AnswerSubmitActivity answering = Robolectric.buildActivity(AnswerSubmitActivity.class, request.intent).setup().get();
		((EditText) answering.findViewById(R.id.etContent)).setText(content);
		answering.findViewById(R.id.btnSubmit).performClick();
		shadowOf(from).receiveResult(request.intent, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
	}

	private void assertAnswerCount(String count) {
		for (XListView list : new XListView[] { my, all }) {
			assertEquals(count, text(row(list, 0), R.id.btnComment));
		}
	}

	@Test
	public void switchingTabsWhileTheyLoadKeepsEachTabWorking() throws Exception {
		logIn(1, "alice");
		int carols = QuestionDetailActivityTest.ask(3, "这件外套值吗?").getId();
		Intent intent = fromHome();
		synchronized (server) {
			// the server answers once both tabs have been chosen, so each switch meets a tab loading
			show(intent);
			chooseTab(1);
			chooseTab(0);
		}
		// The synchronized block has to end before these waits, or the server never answers them.
		waitForRows(all, 1);
		waitForRows(my, 1);
		assertEquals(carols, shownIds(all).get(0).intValue());
		int alices = shownIds(my).get(0);
		Object alicesYes = server.question(alices).get("yes_cnt");

		// the tab shown is the one voted in
		row(all, 0).findViewById(R.id.btnYes).performClick();
		assertEquals(1, ((Number) server.question(carols).get("yes_cnt")).intValue());
		// Alice's count is unchanged, so the vote went to the all tab's first row and not to the
		// my tab's.
		assertEquals(alicesYes, server.question(alices).get("yes_cnt"));
		// each reply ended its own tab's loading, so the my tab loads again
		chooseTab(1);
		tapFooterAndWait(my);
	}

	/** The vote and counts shown in both lists, held by the server and in the local table. */
	private void assertCounts(int id, String vote, String yes, String no) {
		for (XListView list : new XListView[] { my, all }) {
			assertEquals(yes, text(row(list, 0), R.id.btnYes));
			assertEquals(no, text(row(list, 0), R.id.btnNo));
		}
		assertEquals(yes, "值 (" + server.question(id).get("yes_cnt") + ")");
		assertEquals(no, "不值 (" + server.question(id).get("no_cnt") + ")");
		// Reads the vote kept in the local table, not the one the list shows.
		assertEquals(vote, new QuestionController(screen).voteTypeById(String.valueOf(id)));
	}

	private static Intent fromHome() throws Exception {
		Activity home = HomeActivityTest.launch();
		home.findViewById(R.id.btnAskQuestion).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	private void show(Intent intent) {
		controller = Robolectric.buildActivity(ShowQuestionsActivity.class, intent).setup();
		screen = controller.get();
		all = (XListView) screen.findViewById(R.id.allListView);
		my = (XListView) screen.findViewById(R.id.myListView);
	}

	/** Chooses a tab (0 all, 1 my) as a tap on it does (Robolectric's TabHost draws no indicators). */
	private void chooseTab(int index) {
		((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(index);
	}

	/** Taps the list's footer and waits until the request it started is answered. */
	static void tapFooterAndWait(XListView list) throws Exception {
		list.findViewById(R.id.xlistview_footer_content).performClick();
		final TextView hint = (TextView) list.findViewById(R.id.xlistview_footer_hint_textview);
		final String loading = list.getContext().getString(R.string.xlistview_header_hint_loading);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Any text other than the loading hint means the request ended, whether it
				// succeeded or failed.
				return !hint.getText().toString().equals(loading);
			}
		});
	}

	static void logIn(int id, String name) {
		User user = new User();
		user.setId(id);
		user.setUsername(name);
		((AppContext) RuntimeEnvironment.getApplication()).saveLoginInfo(user);
	}

	static void waitForRows(final XListView list, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Uses >= rather than ==, so a list already holding more rows also passes.
				return shownIds(list).size() >= count;
			}
		});
	}

	/** A row as the list draws it, with the adapter's click listeners. */
	static View row(XListView list, int position) {
		// A null convertView makes the adapter build a fresh row, which shows the item's current
		// counts.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The ids of the questions or answers a list shows. */
	static List<Integer> shownIds(XListView list) {
		// The header and footer rows are excluded by unwrapping the adapter. Every item must be a
		// Question or an Answer, or the cast fails.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			ids.add(item instanceof Question ? ((Question) item).getId() : ((Answer) item).getId());
		}
		return ids;
	}

	/** The ids of the server's records whose key holds value (any for 0), newest first. */
	static List<Integer> serverIds(List<Map<String, Object>> records, String key, int value) {
		List<Integer> ids = new ArrayList<Integer>();
		// The lock keeps the server thread from changing the records while they are read.
		synchronized (server) {
			for (Map<String, Object> r : records) {
				if (value == 0 || ((Number) r.get(key)).intValue() == value) {
					ids.add(((Number) r.get("id")).intValue());
				}
			}
		}
		Collections.sort(ids, Collections.reverseOrder());
		return ids;
	}
}
