/*
 * Tests the search history screen that the home screen opens. Blank keywords are refused, and
 * typed ones are trimmed and sent to the results screen. Keywords searched on the results screen
 * are listed once each, until the clear row empties the history. listed() reads the rows
 * Robolectric lays out, so each check sees what the list shows.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welratro.client.AppTestCase;
import com.welratro.client.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchRecordActivityTest extends AppTestCase {
	private static ActivityController<SearchRecordActivity> openFromHome() throws Exception {
		// The history screen is built from the intent the home screen started right after launch.
		Intent open = shadowOf(HomeActivityTest.launch()).getNextStartedActivity();
		return Robolectric.buildActivity(SearchRecordActivity.class, open).setup();
	}

	/** The keywords the history lists, top to bottom; the last row is the clear button. */
	private static String listed(ListView list) {
		// populateItems creates the child views so that getChildAt can read them.
		shadowOf(list).populateItems();
		StringBuilder keywords = new StringBuilder();
		// The loop stops one short of the last child, the clear row, which is checked separately.
		for (int i = 0; i < list.getChildCount() - 1; i++) {
			keywords.append(((TextView) list.getChildAt(i)).getText()).append(' ');
		}
		assertEquals("清空搜索记录", ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString());
		return keywords.toString().trim();
	}

	@Test
	public void anEmptyBoxIsRefusedAndATypedKeywordIsSearched() throws Exception {
		SearchRecordActivity history = openFromHome().get();
		EditText box = (EditText) history.findViewById(R.id.edSearchKeyword);
		box.setText("   ");
		history.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入商品关键字!", ShadowToast.getTextOfLatestToast());
		// A refused search starts no screen.
		assertNull(shadowOf(history).getNextStartedActivity());

		box.setText(" 手机 ");
		history.findViewById(R.id.ibSearch).performClick();
		Intent search = shadowOf(history).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("手机", search.getStringExtra("keyword"));
	}

	@Test
	public void searchedKeywordsAreListedOnceEachTappedToSearchAndCleared() throws Exception {
		ActivityController<SearchRecordActivity> controller = openFromHome();
		SearchRecordActivity history = controller.get();
		ListView list = (ListView) history.findViewById(R.id.xListView);
		assertEquals("", listed(list));

		// the results screen records what it searches; coming back shows it, latest first
		SearchResultActivityTest.open("手机");
		SearchResultActivityTest.open("牛肉面");
		SearchResultActivityTest.open("手机");
		// The history is read again only after the screen is paused and resumed.
		controller.pause().resume();
		assertEquals("牛肉面 手机", listed(list));

		// Tapping row 1, the second keyword, starts a search for 手机.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		assertEquals("手机", shadowOf(history).getNextStartedActivity().getStringExtra("keyword"));

		// With two keyword rows, child 2 is the clear row; it empties the list at once, and the
		// empty history survives a pause and resume.
		list.getChildAt(2).performClick();
		assertEquals("", listed(list));
		controller.pause().resume();
		assertEquals("", listed(list));
	}
}
