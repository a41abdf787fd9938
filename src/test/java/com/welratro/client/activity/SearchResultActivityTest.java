/*
 * Tests the search results screen and provides helpers that the other activity tests use. Results
 * come ten to a page from the test server, and later pages load only on a user scroll or a footer
 * tap. A blank keyword is refused, a keyword without results empties the list, and tapping a row
 * loads its first comments before the detail screen starts. Backing out of a detail load must
 * leave the search's own paging intact.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.model.Comment;
import com.welratro.client.model.Commodity;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchResultActivityTest extends AppTestCase {
	static SearchResultActivity open(String keyword) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("keyword", keyword);
		return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
	}

	/** Rows of results: the list's items less its header and footer. */
	static int rows(ListView list) {
		// For example, an adapter count of 12 means 10 result rows.
		return list.getAdapter().getCount() - 2;
	}

	/**
	 * The wait is for an exact count, so a list that passes n without stopping on it is not
	 * matched.
	 */
	static void waitForRows(final ListView list, final int n) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == n;
			}
		});
	}

	/**
	 * Only the latest toast is compared, so a matching toast followed by another one does not
	 * count.
	 */
	static void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Searches the keyword, taps the first result and gives the intent that opens its detail. */
	static Intent tapFirstResult(String keyword) throws Exception {
		final SearchResultActivity result = open(keyword);
		ListView list = (ListView) result.findViewById(R.id.xListView);
		// Waiting for exactly one row means the keyword must match a single product.
		waitForRows(list, 1);
		shadowOf(list).populateItems();
		// Position 1 skips the header, and the item id comes from the adapter at that position.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		final Intent[] detail = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				detail[0] = shadowOf(result).getNextStartedActivity();
				return detail[0] != null;
			}
		});
		return detail[0];
	}

	/** Drags the list upwards with a finger, as far as it goes. */
	static void scrollToEnd(ListView list) {
		long t = SystemClock.uptimeMillis();
		// The drag starts 10 pixels above the bottom and moves up 60 pixels every 10 ms for ten
		// steps, 600 pixels in all, before the finger lifts.
		int x = list.getWidth() / 2, y = list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 600, 0));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void resultsComeTenAPageAsTheListIsScrolledToItsEndOrTheFooterTapped() throws Exception {
		SearchResultActivity result = open("手机");
		ListView list = (ListView) result.findViewById(R.id.xListView);
		waitForRows(list, 10);
		shadowOf(list).populateItems();
		// Child 0 is the header, so child 1 is the first result.
		View first = list.getChildAt(1);
		assertEquals("华为 Ascend P6 智能手机", text(first, R.id.tvFullname));
		assertEquals("人均购买价格: ￥2988.0", text(first, R.id.tvPriceAvg));
		assertEquals(3.6f, ((RatingBar) first.findViewById(R.id.rbGeneralRatingBar)).getRating(), 0.01f);
		// The fifth result has no average price and shows the no-price text instead.
		assertEquals("人均购买价格:  暂无报价", text(list.getChildAt(5), R.id.tvPriceAvg));
		final ImageView picture = (ImageView) first.findViewById(R.id.ivPicUrl);
		// the server's 96-pixel picture replaces the 64-pixel placeholder
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getDrawable().getIntrinsicWidth() == 96;
			}
		});

		// laying all rows out (populateItems) loads nothing more; the user's scroll to the end does
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, rows(list));
		scrollToEnd(list);
		waitForRows(list, 12);
		result.findViewById(R.id.xlistview_footer_content).performClick();
		waitForToast("查询内容不存在, 请更换关键词重试~");
		assertEquals(12, rows(list));
	}

	@Test
	public void aBlankKeywordIsRefusedAndOneWithoutResultsToasts() throws Exception {
		SearchResultActivity result = open("手机");
		ListView list = (ListView) result.findViewById(R.id.xListView);
		waitForRows(list, 10);
		EditText box = (EditText) result.findViewById(R.id.edSearchKeyword);
		// A blank keyword leaves the ten existing rows in place.
		box.setText("  ");
		result.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入商品关键字!", ShadowToast.getTextOfLatestToast());
		assertEquals(10, rows(list));

		box.setText("不存在的东西");
		// ibSearch searches just as btnSearch does, and a keyword without results empties the
		// list.
		result.findViewById(R.id.ibSearch).performClick();
		waitForToast("查询内容不存在, 请更换关键词重试~");
		assertEquals(0, rows(list));
	}

	@Test
	public void withoutAKeywordNothingLoadsUntilOneIsSearched() throws Exception {
		// Without a keyword extra the list starts empty, and a footer tap still loads nothing.
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
		ListView list = (ListView) result.findViewById(R.id.xListView);
		result.findViewById(R.id.xlistview_footer_content).performClick();
		assertEquals(0, rows(list));
		((EditText) result.findViewById(R.id.edSearchKeyword)).setText("华为 Ascend P6");
		result.findViewById(R.id.btnSearch).performClick();
		waitForRows(list, 1);
	}

	@Test
	public void backOutOfADetailLoadLetsTheNextRowOpenAndLeavesTheSearchPageAlone() throws Exception {
		final SearchResultActivity result = open("手机");
		final ListView list = (ListView) result.findViewById(R.id.xListView);
		waitForRows(list, 10);
		shadowOf(list).populateItems();
		// The tap begins loading the first result's detail, and back is sent while its dialog
		// shows.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		// back while the dialog shows only dismisses it
		result.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(result.isFinishing());
		final String second = ((Commodity) list.getItemAtPosition(2)).getFullname();
		// Each poll that finds no detail for the second result taps that row again, until its
		// detail starts; a detail for the first row, if any, is skipped.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent detail = shadowOf(result).getNextStartedActivity();
				if (detail != null && second.equals(((Commodity) detail.getSerializableExtra("commodity_detail")).getFullname())) {
					return true;
				}
				list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
				return false;
			}
		});
		// the detail loads left the search's page alone: the footer brings results 11 and 12
		result.findViewById(R.id.xlistview_footer_content).performClick();
		waitForRows(list, 12);
	}

	@Test
	public void tappingAResultLoadsItsFirstCommentsAndOpensItsDetail() throws Exception {
		Intent detail = tapFirstResult("华为 Ascend P6");
		// a page that fits on the screen asks for no next page, so no "nothing found" toast
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(CommodityDetailActivity.class.getName(), detail.getComponent().getClassName());
		Commodity commodity = (Commodity) detail.getSerializableExtra("commodity_detail");
		assertEquals("华为 Ascend P6 智能手机", commodity.getFullname());
		List<Comment> comments = commodity.getComments();
		assertEquals(10, comments.size());
		// newest first, as the server lists them
		assertTrue(comments.get(0).getId() > comments.get(9).getId());
	}
}
