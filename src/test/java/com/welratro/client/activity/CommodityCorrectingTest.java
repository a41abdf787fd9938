/*
 * Checks the correction screen that a product detail opens: text is trimmed and must be 5 to 250
 * characters long, and an accepted report reaches the stub server with the product's id and the
 * logged-in user's id. open logs in bob first, so every report carries user id 2; reports counts
 * the server's list under its lock, because the server adds to it from another thread.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.welratro.client.AppContext;
import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.model.User;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CommodityCorrectingTest extends AppTestCase {
	private CommodityCorrecting correcting;

	/** The correction screen for 魅族 MX3 as its detail opens it, for bob (id 2) logged in. */
	private void open() throws Exception {
		User bob = new User();
		bob.setId(2);
		bob.setUsername("bob");
		((AppContext) RuntimeEnvironment.getApplication()).saveLoginInfo(bob);
		CommodityDetailActivity detail = CommodityDetailActivityTest.open("魅族 MX3");
		detail.findViewById(R.id.ibBottom3).performClick();
		correcting = Robolectric.buildActivity(CommodityCorrecting.class, shadowOf(detail).getNextStartedActivity()).setup().get();
	}

	private String send(String text) {
		((EditText) correcting.findViewById(R.id.etContent)).setText(text);
		correcting.findViewById(R.id.btnSubmit).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static int reports() {
		synchronized (server) {
			return server.wrongProductReports.size();
		}
	}

	@Test
	public void textOutsideFiveTo250TrimmedCharactersIsRefused() throws Exception {
		open();
		assertTrue(((TextView) correcting.findViewById(R.id.tvCommodityTitle)).getText().toString().contains("魅族 MX3 手机"));
		int before = reports();
		// "  abcd  " trims to 4 characters, one below the minimum.
		assertEquals("字数不符合限制.", send("  abcd  "));
		StringBuilder tooLong = new StringBuilder();
		// 251 characters, one above the maximum of 250.
		for (int i = 0; i < 251; i++) {
			tooLong.append('长');
		}
		assertEquals("字数不符合限制.", send(tooLong.toString()));
		// Neither refused text reached the server, and the screen stays open.
		assertEquals(before, reports());
		assertFalse(correcting.isFinishing());
	}

	@Test
	public void textWithinTheLimitIsSentWithTheProductAndTheUser() throws Exception {
		open();
		int before = reports();
		// Trimmed, this is 5 characters, the lowest length accepted.
		assertEquals("提交成功~", send("  价格写错了  "));
		assertTrue(correcting.isFinishing());
		synchronized (server) {
			assertEquals(before + 1, server.wrongProductReports.size());
			// One report was added, so it sits at index `before`.
			Map<String, Object> report = server.wrongProductReports.get(before);
			// 7 is the id the stub data gives 魅族 MX3.
			assertEquals(7, ((Number) report.get("commodity_id")).intValue());
			assertEquals("价格写错了", report.get("content"));
			assertEquals(2, ((Number) report.get("user_id")).intValue());
		}
	}
}
