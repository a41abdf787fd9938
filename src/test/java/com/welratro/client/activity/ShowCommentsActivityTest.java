/*
 * Drives the comment screen reached from a commodity's detail through Robolectric and checks its
 * tabs. The all list starts with rows already shown and pages on through footer taps. Each
 * sentiment tab fills with only its own sentiment, and the pie tab gains its chart once. A failed
 * page leaves the footer able to load again. Every test calls open first, which sets the comments
 * and tabs fields that the helpers and assertions read.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.model.Comment;

import java.util.concurrent.Callable;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ShowCommentsActivityTest extends AppTestCase {
	/**
	 * Set only by open, so a test that skips open would read null here.
	 */
	private ShowCommentsActivity comments;
	private TabHost tabs;

	/** All comments of 华为 Ascend P6 (8 pos, 2 normal, 3 neg), opened from its detail. */
	private void open() throws Exception {
		CommodityDetailActivity detail = CommodityDetailActivityTest.open("华为 Ascend P6");
		detail.findViewById(R.id.rlShowComments).performClick();
		// The screen is built from the intent the row's click started, so it gets exactly the
		// extras the detail put there.
		comments = Robolectric.buildActivity(ShowCommentsActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		tabs = (TabHost) comments.findViewById(android.R.id.tabhost);
	}

	/** The sentiments of the comments a tab's list shows, between its header and footer. */
	private static String sentiments(ListView list) {
		StringBuilder shown = new StringBuilder();
		// Starting at 1 and stopping before count - 1 skips the header at position 0 and the
		// footer at the end: with 8 pos comments the adapter holds 10, and i runs from 1 to 8.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			shown.append(((Comment) list.getAdapter().getItem(i)).getSentiment()).append(' ');
		}
		return shown.toString().trim();
	}

	private static int rows(ListView list) {
		// Subtracts the header and the footer; a list with no adapter yet, such as a tab not yet
		// filled, counts as 0 rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
	}

	private static void waitForRows(final ListView list, final int n) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Equality rather than at-least, so a list that overshoots n never ends the wait.
				return rows(list) == n;
			}
		});
	}

	/** Taps the footer of a list whose end the server has reached: the footer's hint goes. */
	private static void tapFooterUntilItStops(ListView list) throws Exception {
		// Looked up before the click so the wait polls the very view the footer hides.
		final View hint = list.findViewById(R.id.xlistview_footer_hint_textview);
		list.findViewById(R.id.xlistview_footer_content).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return hint.getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void eachTabPagesItsOwnSentimentAndStopsAtStatusOne() throws Exception {
		open();
		View posTab = shadowOf(shadowOf(tabs).getSpecByTag("pos")).getIndicatorAsView();
		// The pos tab's indicator shows its count before the tab is ever chosen.
		assertEquals("(8条)", ((TextView) posTab.findViewById(R.id.tabsNumber)).getText().toString());

		// "all" starts with the detail's first ten and goes on from the eleventh
		ListView all = (ListView) comments.findViewById(R.id.allXListView);
		assertEquals(10, rows(all));
		all.findViewById(R.id.xlistview_footer_content).performClick();
		// 13 is the 8 pos, 2 normal and 3 neg comments together.
		waitForRows(all, 13);
		tapFooterUntilItStops(all);
		all.findViewById(R.id.xlistview_footer_content).performClick();
		// A tap after the end neither shows the hint again nor starts another load.
		assertEquals(View.GONE, all.findViewById(R.id.xlistview_footer_hint_textview).getVisibility());

		tabs.setCurrentTabByTag("pos");
		ListView pos = (ListView) comments.findViewById(R.id.posXListView);
		// Choosing the tab is what starts its first load, so its rows are awaited rather than read
		// at once.
		waitForRows(pos, 8);
		assertEquals("pos pos pos pos pos pos pos pos", sentiments(pos));
		tapFooterUntilItStops(pos);

		tabs.setCurrentTabByTag("neg");
		ListView neg = (ListView) comments.findViewById(R.id.negXListView);
		waitForRows(neg, 3);
		assertEquals("neg neg neg", sentiments(neg));
		tabs.setCurrentTabByTag("normal");
		ListView normal = (ListView) comments.findViewById(R.id.normalXListView);
		waitForRows(normal, 2);
		assertEquals("normal normal", sentiments(normal));

		// a tab the server has finished loads nothing more when shown again
		tabs.setCurrentTabByTag("pos");
		// Read at once without waiting, so any reload would show up as a count other than 8.
		assertEquals(8, rows(pos));
	}

	@Test
	public void thePieTabPutsTheChartIntoPieLayout() throws Exception {
		open();
		ViewGroup pie = (ViewGroup) comments.findViewById(R.id.pie_layout);
		// The pie layout stays empty until its tab is chosen.
		assertEquals(0, pie.getChildCount());
		tabs.setCurrentTabByTag("pie");
		assertEquals(1, pie.getChildCount());
		assertTrue(pie.getChildAt(0) instanceof GraphicalView);
		// shown again, it still holds one chart
		tabs.setCurrentTabByTag("all");
		tabs.setCurrentTabByTag("pie");
		assertEquals(1, pie.getChildCount());
	}

	@Test
	public void aTabShownAgainBeforeItsFirstPageArrivesLoadsMoreOfItsOwn() throws Exception {
		open();
		// pos, neg and pos again, all before any answer arrives
		tabs.setCurrentTabByTag("pos");
		tabs.setCurrentTabByTag("neg");
		tabs.setCurrentTabByTag("pos");
		ListView pos = (ListView) comments.findViewById(R.id.posXListView);
		waitForRows(pos, 8);
		// Both tabs fill even though pos was chosen twice before any answer arrived.
		waitForRows((ListView) comments.findViewById(R.id.negXListView), 3);
		tapFooterUntilItStops(pos);
		assertEquals("pos pos pos pos pos pos pos pos", sentiments(pos));
	}

	@Test
	public void aFailedRequestStopsTheFooterSoItCanLoadAgain() throws Exception {
		open();
		ListView all = (ListView) comments.findViewById(R.id.allXListView);
		final View progress = all.findViewById(R.id.xlistview_footer_progressbar);
		// The finally block below turns the server back on even if an assertion fails, so later
		// tests see it up.
		server.down = true;
		try {
			all.findViewById(R.id.xlistview_footer_content).performClick();
			// The progress bar shows as soon as the click happens, before any answer, so the wait
			// below sees it go.
			assertEquals(View.VISIBLE, progress.getVisibility());
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return progress.getVisibility() == View.GONE;
				}
			});
		} finally {
			server.down = false;
		}
		all.findViewById(R.id.xlistview_footer_content).performClick();
		// Reaching 13 shows that the failed request left the footer able to start a fresh load.
		waitForRows(all, 13);
	}
}
