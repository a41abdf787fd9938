/*
 * Drives the report screen for an unmatched barcode through three taps on submit: a blank name, a
 * name while the test server is down, and the same name again once the server is back. After each
 * tap it checks whether a report reached the server. Every check compares against a count taken
 * before the first tap, not against an empty server.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welratro.client.AppTestCase;
import com.welratro.client.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NoProductActivityTest extends AppTestCase {
	@Test
	public void reportOfAnUnknownBarcodeReachesTheServer() throws Exception {
		// the scanner opens this screen with the barcode it could not find
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoProductActivity.class);
		intent.putExtra("barcode", "6970000001236");
		NoProductActivity screen = Robolectric.buildActivity(NoProductActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.flSubmit).getVisibility());
		assertEquals("纠错", ((TextView) screen.findViewById(R.id.tvTopbarTitle)).getText().toString());
		// This is the baseline count of reports the shared server already holds, so the checks
		// below still hold if reports were left there before this test.
		int before = reports();

		EditText content = (EditText) screen.findViewById(R.id.etContent);
		// Whitespace alone counts as empty: the toast must show, no report may be sent and the
		// screen stays open.
		content.setText("   ");
		screen.findViewById(R.id.btnSubmit).performClick();
		assertEquals("商品名不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(before, reports());
		assertFalse(screen.isFinishing());

		content.setText("统一 老坛酸菜牛肉面");
		// a server that cannot take the report: the screen says so and stays, with the text
		server.down = true;
		try {
			screen.findViewById(R.id.btnSubmit).performClick();
		} finally {
			// Resetting in finally keeps a failing click from leaving the shared server down for
			// the steps and tests that follow.
			server.down = false;
		}
		// With the server down the submit fails with status 503, the toast shows that code, and
		// the screen keeps its text for a retry.
		assertEquals(screen.getString(R.string.http_status_code_error, 503), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(before, reports());

		// This retry uses the same screen and the text still in the box, and this time it succeeds
		// and finishes the screen.
		screen.findViewById(R.id.btnSubmit).performClick();
		assertEquals("感谢您反馈条形码  6970000001236 的错误信息", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		synchronized (server) {
			assertEquals(before + 1, server.unknownBarcodeReports.size());
			// get(before) is the report added by this tap, since new reports land after the
			// baseline; no user is logged in during this test, and the report carries user_id 0.
			Map<String, Object> report = server.unknownBarcodeReports.get(before);
			assertEquals("6970000001236", report.get("barcode"));
			assertEquals("统一 老坛酸菜牛肉面", report.get("content"));
			assertEquals(0, ((Number) report.get("user_id")).intValue());
		}
	}

	/**
	 * It counts reports under the server's monitor, as the final assertions do.
	 */
	private static int reports() {
		synchronized (server) {
			return server.unknownBarcodeReports.size();
		}
	}
}
