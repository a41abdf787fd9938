/*
 * Builds the tab screen under Robolectric and walks its five tabs in order. For each, it checks
 * the tag, the indicator's picture or label joined with its count, and the class of the screen the
 * tab hosts. Finally it checks that the back button finishes the screen. The tags, labels and
 * screens arrays are parallel and are indexed by tab position.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.welratro.client.AppTestCase;
import com.welratro.client.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost records the tabs instead of starting their screens through the
 * LocalActivityManager (its ActivityThread cannot launch embedded activities), so the test reads
 * each tab's indicator and the intent of the screen it hosts.
 */
public class TabsActivityTest extends AppTestCase {
	@Test
	public void showsFiveTabsHostingTheirScreens() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabsActivity.class);
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class, intent).setup();
		TabsActivity tabs = controller.get();
		assertEquals("商品点评", ((TextView) tabs.findViewById(R.id.tvTopbarTitle)).getText().toString());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.flComment).getVisibility());

		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		String[] tags = { "pie", "all", "pos", "normal", "neg" };
		// null marks the one tab whose indicator has a picture instead of text.
		String[] labels = { null, "查口碑(5条)", "问朋友(10条)", "更多(5条)", "不推荐(51条)" };
		Class<?>[] screens = { HomeActivity.class, ShowQuestionsActivity.class, LoginActivity.class,
				ScanBarcodeActivity.class, SearchRecordActivity.class };
		for (int i = 0; i < 5; i++) {
			// The tab must be made current first, because the shadow only reports the current
			// tab's spec.
			host.setCurrentTab(i);
			TabHost.TabSpec tab = shadowOf(host).getCurrentTabSpec();
			assertEquals(tags[i], tab.getTag());
			ShadowTabHost.ShadowTabSpec spec = shadowOf(tab);
			View indicator = spec.getIndicatorAsView();
			if (labels[i] == null) {
				// the first tab shows only its picture
				assertNotNull(indicator.findViewById(R.id.ivPie));
			} else {
				// Joins the label and count views, so for example the all tab's two parts read as
				// 查口碑(5条).
				assertEquals(labels[i], ((TextView) indicator.findViewById(R.id.tabsText)).getText().toString()
						+ ((TextView) indicator.findViewById(R.id.tabsNumber)).getText());
			}
			assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}

		tabs.findViewById(R.id.btnBack).performClick();
		assertTrue(tabs.isFinishing());
		// Runs the remaining lifecycle steps so the screen is torn down after its back press.
		controller.pause().stop().destroy();
	}
}
