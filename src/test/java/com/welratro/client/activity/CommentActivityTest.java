/*
 * Drives the review screen that a product detail opens, checking that each incomplete review is
 * refused with its own toast, in the order the checks run, and that a complete one is stored on
 * the stub server and reopens the detail. openReview must run first, because it sets the activity
 * and the dimension list that choose and submit use. Product 13 on the shared `server` fixture is
 * read before and after submitting, so a change in its counters shows whether the review was
 * stored.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.model.Comment;
import com.welratro.client.model.Commodity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentActivityTest extends AppTestCase {
	/**
	 * Set by openReview and used by every helper below.
	 */
	private CommentActivity review;
	private ListView dimensions;

	/** The review screen as the detail's comment button opens it, for 康师傅 红烧牛肉面 (口味, 分量). */
	private void openReview() throws Exception {
		CommodityDetailActivity detail = CommodityDetailActivityTest.open("康师傅");
		detail.findViewById(R.id.ibBottom1).performClick();
		// The review is built from the intent the detail's button started, so it gets exactly the
		// extras the detail put in.
		review = Robolectric.buildActivity(CommentActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		dimensions = (ListView) review.findViewById(android.R.id.list);
		// Robolectric lays out no list rows on its own; without this, getChildAt returns null and
		// no row can be tapped.
		shadowOf(dimensions).populateItems();
	}

	/** Taps a dimension row and picks one of the options offered. */
	private AlertDialog choose(int row, int option) {
		// The row index serves as both position and id for the click.
		dimensions.performItemClick(dimensions.getChildAt(row), row, row);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(option);
		// Lays the rows out again so that a row's value text shows the option just picked.
		shadowOf(dimensions).populateItems();
		return dialog;
	}

	private String submit() {
		review.findViewById(R.id.btnSubmit).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Stub server values may arrive as any Number subtype, so they are compared as ints.
	 */
	private static int number(Object value) {
		return ((Number) value).intValue();
	}

	@Test
	public void refusedWithoutRatingTenCharactersAndEveryDimension() throws Exception {
		openReview();
		// Counted before any submit, so the last assert shows that none of the refused submits was
		// stored.
		int comments = number(server.product(13).get("comment_cnt"));
		assertEquals("请选择总体推荐度~", submit());
		((RatingBar) review.findViewById(R.id.rbGeneralRatingBar)).setRating(4);
		((EditText) review.findViewById(R.id.etComment)).setText("还不错的泡面啊");
		// "还不错的泡面啊" is 7 characters, below the minimum of 10.
		assertEquals("请输入最少10个字的点评~", submit());
		((EditText) review.findViewById(R.id.etComment)).setText("泡面里的经典，加个蛋更好吃");
		assertEquals("请选择各个必填项!", submit());

		// Row 0, option 1: the dialog is titled 口味, its first option carries the count 4, and the
		// chosen second option shows as 好吃.
		AlertDialog options = choose(0, 1);
		assertEquals("口味", shadowOf(options).getTitle().toString());
		assertEquals("非常好吃(4)", shadowOf(options).getItems()[0].toString());
		assertEquals("好吃", ((TextView) dimensions.getChildAt(0).findViewById(R.id.tvDimensionValue)).getText().toString());
		// Still refused, because row 1 (分量) has no value yet.
		assertEquals("请选择各个必填项!", submit());
		// a price that is no number, such as a lone decimal point, is refused
		choose(1, 0);
		((EditText) review.findViewById(R.id.etPrice)).setText(".");
		assertEquals("请输入正确的价格~", submit());
		assertEquals(comments, number(server.product(13).get("comment_cnt")));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aCompleteReviewIsStoredAndTheDetailReopensWithIt() throws Exception {
		openReview();
		Map<String, Object> product = server.product(13);
		int comments;
		int taste;
		int price;
		// The server changes these maps from its own thread, so reads hold its lock.
		synchronized (server) {
			comments = number(product.get("comment_cnt"));
			taste = number(((List<Map<String, Object>>) product.get("dimensions")).get(0).get("dimension_value"));
			price = number(((Map<String, Object>) product.get("price")).get("dimension_value"));
		}
		((RatingBar) review.findViewById(R.id.rbGeneralRatingBar)).setRating(4);
		((EditText) review.findViewById(R.id.etComment)).setText("泡面里的经典，加个蛋更好吃");
		((EditText) review.findViewById(R.id.etPrice)).setText("25");
		choose(0, 1);
		choose(1, 0);
		submit();

		// A stored review closes the screen.
		assertTrue(review.isFinishing());
		synchronized (server) {
			assertEquals(comments + 1, number(product.get("comment_cnt")));
			// the second option of five counts 4, the price is added to the prices
			assertEquals(taste + 4, number(((List<Map<String, Object>>) product.get("dimensions")).get(0).get("dimension_value")));
			assertEquals(price + 25, number(((Map<String, Object>) product.get("price")).get("dimension_value")));
			// The newest stored comment is the last one in the server's list.
			Map<String, Object> stored = server.comments.get(server.comments.size() - 1);
			assertEquals("泡面里的经典，加个蛋更好吃", stored.get("content"));
			assertEquals("pos", stored.get("sentiment"));
		}
		Intent detail = shadowOf(review).getNextStartedActivity();
		assertEquals(CommodityDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The reopened detail lists the new comment first.
		Comment newest = (Comment) ((Commodity) detail.getSerializableExtra("commodity_detail")).getComments().get(0);
		assertEquals("泡面里的经典，加个蛋更好吃", newest.getContent());
	}
}
