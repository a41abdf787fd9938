/*
 * Tests the scroll search screen. It trims and records the keyword it was opened with, searches it
 * at once, and searches again for typed keywords. It also opens a row's detail with its comments,
 * loads another page when scrolled to the end, and refreshes when the header is pulled far enough.
 * Row counts leave out the list's two extra items, and every asynchronous load is awaited by
 * polling with waitUntil.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.controller.SearchRecordController;
import com.welratro.client.model.Commodity;
import com.welratro.client.view.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ScrollActivityTest extends AppTestCase {
	/**
	 * This counts onRefresh calls from the listener the pull test installs.
	 */
	private int refreshes;

	private static ScrollActivity open(String keyword) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollActivity.class).putExtra("keyword", keyword);
		return Robolectric.buildActivity(ScrollActivity.class, intent).setup().get();
	}

	/** Rows of results: the list's items less its pull header and its footer. */
	private static int rows(ListView list) {
		// For example, an adapter count of 12 means 10 result rows.
		return list.getAdapter().getCount() - 2;
	}

	/**
	 * This simulates a vertical drag of distance pixels in two moves, half then full, 10 ms apart,
	 * before the finger lifts.
	 */
	private static void pull(ListView list, int distance) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 10 + distance / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
	}

	@Test
	public void theIntentsKeywordIsRecordedAndTypedOnesAreSearched() throws Exception {
		// The keyword is padded, and both the box and the history must get it trimmed.
		ScrollActivity scroll = open(" 手机 ");
		EditText box = (EditText) scroll.findViewById(R.id.edSearchKeyword);
		assertEquals("手机", box.getText().toString());
		// The history's first row must be the keyword the screen was opened with.
		Cursor history = new SearchRecordController(scroll).fetchDateAll();
		history.moveToFirst();
		assertEquals("手机", history.getString(history.getColumnIndex("keyword")));
		history.close();
		final ListView list = (ListView) scroll.findViewById(R.id.frame_listview_searchResult);
		// the intent's keyword is searched at once
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 10;
			}
		});

		box.setText("康师傅");
		scroll.findViewById(R.id.btnSearch).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 1;
			}
		});
		// Position 1 is the first result, since position 0 is the pull header.
		assertEquals("康师傅 红烧牛肉面 五连包", ((Commodity) list.getAdapter().getItem(1)).getFullname());
		box.setText("不存在的东西");
		scroll.findViewById(R.id.btnSearch).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "查询内容不存在, 请更换关键词重试~".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// A search without results clears the earlier rows instead of keeping them.
		assertEquals(0, rows(list));
	}

	@Test
	public void aRowsCommentsOpenItsDetailAndTheNextPageStillFollows() throws Exception {
		final ScrollActivity scroll = open("手机");
		final ListView list = (ListView) scroll.findViewById(R.id.frame_listview_searchResult);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 10;
			}
		});
		// This fetches comments for row 0 directly, then waits for the detail screen it starts,
		// which must carry ten comments.
		scroll.triggerFetchCommentThread(0);
		final Intent[] detail = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				detail[0] = shadowOf(scroll).getNextStartedActivity();
				return detail[0] != null;
			}
		});
		Commodity commodity = (Commodity) detail[0].getSerializableExtra("commodity_detail");
		assertEquals("华为 Ascend P6 智能手机", commodity.getFullname());
		assertEquals(10, commodity.getComments().size());

		// with the list's data state at 1, scrolling to its end loads results 11 and 12
		list.setTag(1);
		SearchResultActivityTest.scrollToEnd(list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 12;
			}
		});
	}

	@Test
	public void pullingDownPastTheHeaderAndReleasingRefreshes() throws Exception {
		// a keyword without results: the header is pulled on an empty list
		PullToRefreshListView list = (PullToRefreshListView) open("不存在的东西").findViewById(R.id.frame_listview_searchResult);
		// After this, refreshes counts each refresh the list triggers.
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
			}
		});
		TextView tips = (TextView) list.findViewById(R.id.head_tipsTextView);
		// A 10-pixel pull stays short of refreshing: the count stays 0 and the tip still asks to
		// pull.
		pull(list, 10);
		assertEquals(0, refreshes);
		assertEquals("下拉可以刷新", tips.getText().toString());
		// A 500-pixel pull refreshes once on release, and the tip switches to the refreshing text.
		pull(list, 500);
		assertEquals(1, refreshes);
		assertEquals("正在刷新…", tips.getText().toString());
	}
}
