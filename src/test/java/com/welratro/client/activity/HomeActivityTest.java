package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welratro.client.AppTestCase;
import com.welratro.client.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeActivityTest extends AppTestCase {
	public static Activity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.welratro.client");
		Class<? extends Activity> home = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(home, launcher).setup().get();
	}

	@Test
	public void launcherOpensHomeWhoseButtonsOpenTheirScreens() throws Exception {
		Activity home = launch();
		assertEquals(HomeActivity.class, home.getClass());

		home.findViewById(R.id.btnSearch).performClick();
		assertEquals(SearchRecordActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.btnScanBarcode).performClick();
		Intent scan = shadowOf(home).getNextStartedActivity();
		assertEquals(ScanBarcodeActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("COMMODITY_DETAIL", scan.getStringExtra("SENDER"));

		home.findViewById(R.id.btnAskQuestion).performClick();
		assertEquals(ShowQuestionsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
