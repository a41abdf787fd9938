/*
 * Opens product detail screens the way a user reaches them, by searching and tapping the first
 * result, and checks the average price, the rating and its word, the category, the dimension rows
 * and bars, and where each bottom button leads. open is shared with the review and correction
 * tests, which start from a detail. shownDimensions reads the five numbered label and bar rows by
 * resource name, so a test can compare just the visible ones as one string.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welratro.client.AppContext;
import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.Dimension;
import com.welratro.client.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CommodityDetailActivityTest extends AppTestCase {
	/**
	 * The intent comes from tapping the first search result for the keyword, so it carries the
	 * same extras a real tap would.
	 */
	static CommodityDetailActivity open(String keyword) throws Exception {
		return Robolectric.buildActivity(CommodityDetailActivity.class, SearchResultActivityTest.tapFirstResult(keyword)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(Activity a, String name) {
		// Looks the id up by name, so that the loop can build tvDimension1 to tvDimension5 and
		// pbDimension1 to pbDimension5.
		return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	/** The dimension names shown, in the order of the rows on screen; hidden rows left out. */
	private static String shownDimensions(Activity a) {
		StringBuilder shown = new StringBuilder();
		for (int i = 1; i <= 5; i++) {
			TextView label = (TextView) row(a, "tvDimension" + i);
			// A label and its bar must be shown or hidden together.
			assertEquals(label.getVisibility(), row(a, "pbDimension" + i).getVisibility());
			if (label.getVisibility() == View.VISIBLE) {
				shown.append(label.getText()).append(' ');
			}
		}
		// trim drops the trailing space; with no row shown the result is "".
		return shown.toString().trim();
	}

	@Test
	public void showsPriceRatingCategoryDimensionsAndOneComment() throws Exception {
		CommodityDetailActivity detail = open("华为 Ascend P6");
		assertEquals("华为 Ascend P6 智能手机", text(detail, R.id.tvFullname));
		// 8964 over 3 prices; 47 over 13 ratings: 3.6 stars, rounded up to the second word
		assertEquals("均价：￥2988.0", text(detail, R.id.tvPriceAvg));
		assertEquals(3.6f, ((RatingBar) detail.findViewById(R.id.rbGeneralRatingBar)).getRating(), 0.01f);
		assertEquals("推荐", text(detail, R.id.tvGeneralRateValue));
		assertEquals("分类： 数码,手机", text(detail, R.id.tvCategory));
		// rows 2, 3, 4 first, then 1 and 5; a bar is 6 steps a point: 22 over 5 is 4 points
		assertEquals("拍照 外观 屏幕 续航 流畅度", shownDimensions(detail));
		ProgressBar look = (ProgressBar) row(detail, "pbDimension2");
		// 4 points times 6 steps is 24, and 5 points times 6 gives the maximum of 30.
		assertEquals(24, look.getProgress());
		assertEquals(30, look.getMax());
		ViewGroup comments = (ViewGroup) detail.findViewById(R.id.rlShowComments);
		// The detail shows only one comment, while the all-comments screen below gets 10.
		assertEquals(1, comments.getChildCount());
		assertTrue(((TextView) comments.getChildAt(0).findViewById(R.id.tvContent)).getText().length() > 0);
	}

	@Test
	public void withoutPricesOrWithFewDimensionsHidesWhatIsUnused() throws Exception {
		CommodityDetailActivity zte = open("中兴 U880");
		// With no prices, the average reads 暂无报价 instead of a number.
		assertEquals("均价： 暂无报价", text(zte, R.id.tvPriceAvg));
		assertEquals("外观", shownDimensions(zte));
		// 魅族 MX3 shows no dimension rows at all.
		assertEquals("", shownDimensions(open("魅族 MX3")));
		assertEquals("外观 流畅度", shownDimensions(open("小米手机2S")));
	}

	@Test
	public void buttonsOpenReviewAskWhenLoggedInCorrectionAndAllComments() throws Exception {
		CommodityDetailActivity detail = open("华为 Ascend P6");
		detail.findViewById(R.id.ibBottom1).performClick();
		Intent review = shadowOf(detail).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), review.getComponent().getClassName());
		// the review starts with nothing chosen
		for (Dimension d : ((Commodity) review.getSerializableExtra("commodity")).getDimensions()) {
			assertEquals(0f, d.getDimensionValue(), 0f);
		}

		detail.findViewById(R.id.ibBottom2).performClick();
		// Logged out, asking is refused with a toast and the login screen opens.
		assertEquals("您需要登陆后才能发表提问!", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		User alice = new User();
		alice.setId(1);
		alice.setUsername("alice");
		((AppContext) RuntimeEnvironment.getApplication()).saveLoginInfo(alice);
		detail.findViewById(R.id.ibBottom2).performClick();
		Intent ask = shadowOf(detail).getNextStartedActivity();
		assertEquals(AskQuestionActivity.class.getName(), ask.getComponent().getClassName());
		// The question screen is told it came from the scan path.
		assertEquals("SCAN", ask.getStringExtra("SENDER"));
		assertEquals("华为 Ascend P6 智能手机", ((Commodity) ask.getSerializableExtra("commodity")).getFullname());

		detail.findViewById(R.id.ibBottom3).performClick();
		assertEquals(CommodityCorrecting.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		detail.findViewById(R.id.rlShowComments).performClick();
		Intent all = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShowCommentsActivity.class.getName(), all.getComponent().getClassName());
		// The comments screen gets all 10 comments of the product, not just the one shown.
		assertEquals(10, ((Commodity) all.getSerializableExtra("commodity_detail")).getComments().size());
	}
}
