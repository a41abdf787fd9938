/*
 * Launches the activity the package manager lists as the app's launcher and checks that it is the
 * home screen, then walks its buttons, its more popup menu (login and logout, settings, feedback,
 * about, quit), the back key and the daily update check with its download. menu and tap drive the
 * popup; click presses a dialog button and runs the main looper so the results exist; waitUntil
 * from AppTestCase polls work done on other threads. Tests share the stub `server`, the app's
 * preferences, system properties and the default ProxySelector, so the update test restores each
 * value it changes.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welratro.client.AppContext;
import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.service.UpdateApkService;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends AppTestCase {
	public static Activity launch() throws Exception {
		return controller().setup().get();
	}

	private static ActivityController<? extends Activity> controller() throws Exception {
		// The launcher intent is read from the package manager, so these tests check which
		// activity the manifest marks as the launcher, not a class named here.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.welratro.client");
		Class<? extends Activity> home = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(home, launcher);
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

	@Test
	public void menuLogsInThroughLoginScreenAndLogoutClearsIt() throws Exception {
		// The controller is kept so the home screen can be paused and resumed later.
		ActivityController<? extends Activity> controller = controller().setup();
		Activity home = controller.get();
		assertEquals(Arrays.asList("登陆/注册", "设置", "意见反馈", "关于", "退出程序"), menu(home, R.id.btnMore));

		tap(home, R.id.ibMore, "登陆/注册");
		Intent intent = shadowOf(home).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.etUsername)).setText("alice");
		((EditText) login.findViewById(R.id.etPassword)).setText("alice123");
		login.findViewById(R.id.btnLogin).performClick();
		final AppContext app = (AppContext) home.getApplication();
		// Login runs off the UI thread, so the test polls until the app reports it.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.isLogin();
			}
		});
		assertEquals(1, (int) app.getLoginUid());

		// The menu is read again only after the home screen has paused and resumed, as when it
		// returns from another screen.
		controller.pause().resume();
		assertEquals("注销", menu(home, R.id.btnMore).get(0));
		// Cleared so the wait below sees only the toast from logging out.
		ShadowToast.reset();
		tap(home, R.id.btnMore, "注销");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertFalse(app.isLogin());
		// After logout the stored username is empty, not null.
		assertEquals("", app.getLoginInfo().getUsername());
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertEquals("登陆/注册", menu(home, R.id.btnMore).get(0));
	}

	@Test
	public void menuOpensSettingsFeedbackAndAbout() throws Exception {
		Activity home = launch();
		AppContext app = (AppContext) home.getApplication();

		tap(home, R.id.btnMore, "设置");
		Intent intent = shadowOf(home).getNextStartedActivity();
		CheckBox sendLocation = (CheckBox) Robolectric.buildActivity(SettingsActivity.class, intent).setup().get()
				.findViewById(R.id.cbSendLocation);
		// Off by default; a click stores the setting in the app, and a fresh settings screen built
		// from the same intent reads it back as checked.
		assertFalse(sendLocation.isChecked());
		sendLocation.performClick();
		assertTrue(app.isSendLocation());
		assertTrue(((CheckBox) Robolectric.buildActivity(SettingsActivity.class, intent).setup().get()
				.findViewById(R.id.cbSendLocation)).isChecked());

		tap(home, R.id.btnMore, "意见反馈");
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("意见反馈", shadowOf(feedback).getTitle());
		((EditText) shadowOf(feedback).getView()).setText("扫码很快");
		click(feedback, DialogInterface.BUTTON_POSITIVE);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());

		tap(home, R.id.btnMore, "关于");
		Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("百里挑一 1.0", ((TextView) about.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(about.getString(R.string.welratro_text_about), ((TextView) about.findViewById(R.id.textIntro)).getText().toString());
	}

	@Test
	public void backAsksToQuitAndQuitClosesEveryScreen() throws Exception {
		Activity home = launch();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出程序", shadowOf(ask).getTitle());
		// Answering no keeps the home screen open.
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());

		// A second screen is open, so quitting must close it as well as home.
		Activity search = Robolectric.buildActivity(SearchRecordActivity.class).setup().get();
		tap(home, R.id.btnMore, "退出程序");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
		assertTrue(search.isFinishing());
	}

	@Test
	public void updateCheckShowsDialogOnlyForAnotherVersionWhoseDownloadNotifies() throws Exception {
		// the proxy selector sees from which thread each check asks for update.xml
		final List<Boolean> onMainThread = new Vector<Boolean>();
		ProxySelector system = ProxySelector.getDefault();
		// Returns NO_PROXY so every connection goes direct; the selector only records whether the
		// update.xml request ran on the main looper's thread.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (uri.getPath().endsWith("update.xml")) {
					onMainThread.add(Looper.getMainLooper().isCurrentThread());
				}
				return Arrays.asList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		launch();
		waitUntilSize(onMainThread, 1);
		// The server offers 1.0, the version the about screen shows, so no dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		String host = System.getProperty("welratro.host");
		// Nothing listens on port 1, so this check fails to connect, and the app must still stay
		// open.
		System.setProperty("welratro.host", "http://127.0.0.1:1/");
		try {
			// The check runs once a day and the first launch already recorded today, so the date
			// is set back a day.
			nextDay();
			assertFalse(launch().isFinishing());
			waitUntilSize(onMainThread, 2);
		} finally {
			System.setProperty("welratro.host", host);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		server.setUpdate("1.1", "新增扫码比价");
		Activity home;
		try {
			launch();
			// Same day with no nextDay, so this launch shows no dialog even though 1.1 is offered.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			nextDay();
			home = launch();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			});
		} finally {
			// Restored in finally, so later tests see 1.0 again even if the wait times out.
			server.setUpdate("1.0", "修复了若干问题，提升了稳定性。");
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新增扫码比价", shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Accepting the update starts the download service.
		Intent start = shadowOf(home).getNextStartedService();
		assertEquals(UpdateApkService.class.getName(), start.getComponent().getClassName());

		// Creating the service starts the download, which runs off the main thread, so the test
		// waits for its toast.
		Robolectric.buildService(UpdateApkService.class, start).create();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// the stub's file is not a package signed like the app, so the signature check refuses it
		assertEquals("更新失败", ShadowToast.getTextOfLatestToast());
		// The stub serves 16 * 1024 = 16384 bytes, all written to the file.
		assertEquals(16 * 1024, new File(Environment.getExternalStorageDirectory(), "welratro.apk").length());
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download's notification ends at 100%.
		assertEquals("100%", shadowOf(shadowOf(nm).getNotification(0)).getContentText());
		ProxySelector.setDefault(system);
		// Three requests: the first launch, the failing host and the launch after the second
		// nextDay; the same-day launch made none, and no request ran on the main thread.
		assertEquals(Arrays.asList(false, false, false), onMainThread);
	}

	private static void waitUntilSize(final List<?> list, final int size) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.size() == size;
			}
		});
	}

	/** Makes the next start the first of a day again: the last check was yesterday. */
	private static void nextDay() {
		// 24 * 3600 * 1000L is 86,400,000 ms, one day; the L keeps the product a long.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_updateapkinfo", Context.MODE_PRIVATE)
				.edit().putString("checkdate", yesterday).commit();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs what the click posted to the main looper, such as toasts or started services,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the more menu from the button and returns the titles of its rows. */
	private static List<String> menu(Activity home, int button) {
		home.findViewById(button).performClick();
		// Each menu row sits in the container R.id.tracks and carries its title in tv_title.
		ViewGroup tracks = (ViewGroup) popup().getContentView().findViewById(R.id.tracks);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tracks.getChildCount(); i++) {
			titles.add(((TextView) tracks.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
		}
		return titles;
	}

	/** Opens the more menu and taps the row with the title; the menu closes. */
	private static void tap(Activity home, int button, String title) {
		// A row's index in the container matches its title's index in the list menu returns.
		int pos = menu(home, button).indexOf(title);
		PopupWindow popup = popup();
		((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(pos).performClick();
		// Tapping a row closes the popup.
		assertFalse(popup.isShowing());
	}

	private static PopupWindow popup() {
		// Fails unless the latest popup is showing, so each caller knows its menu actually opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}
}
