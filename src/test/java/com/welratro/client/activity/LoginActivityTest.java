/*
 * Exercises the login screen as it is reached from the home menu: password login against the stub
 * server, the refusal message, the input filters on both fields, and Weibo login with its
 * failures. Login runs off the UI thread behind a progress dialog, so the helpers wait for the
 * dialog to close before asserting on toasts and on the login state kept in AppContext. Weibo
 * tests read the stub's user list under the server's lock and swap the Weibo data through the
 * weibo.data system property.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welratro.client.AppContext;
import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.controller.UserController;
import com.welratro.client.model.AccessTokenKeeper;
import com.welratro.client.service.AndroidDeaconService;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {
	/** Home -> more -> "登陆/注册", as a user reaches the login screen. */
	public static LoginActivity openFromHome() throws Exception {
		Activity home = HomeActivityTest.launch();
		home.findViewById(R.id.btnMore).performClick();
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		clickText(menu, "登陆/注册");
		Intent login = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
	}

	/**
	 * Searches depth-first and clicks the parent of the first TextView with exactly this text,
	 * since the menu row around the label handles the click; returns true as soon as one is
	 * clicked, so the search stops there.
	 */
	private static boolean clickText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			((View) view.getParent()).performClick();
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	private static void login(Activity login, String name, String password) throws Exception {
		((EditText) login.findViewById(R.id.etUsername)).append(name);
		((EditText) login.findViewById(R.id.etPassword)).append(password);
		login.findViewById(R.id.btnLogin).performClick();
		// the server is asked off the UI thread, so the click returns with the dialog up
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The dialog closing marks the end of the request.
		waitClosed(ShadowDialog.getLatestDialog());
	}

	private static void waitClosed(final Dialog progress) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
	}

	@Test
	public void passwordLoginSavesTheUserAndStartsTheService() throws Exception {
		LoginActivity login = openFromHome();
		login(login, "bob", "bob123");

		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		// The uid is kept both as the string property "2" and as the Integer 2.
		assertEquals("2", app().getProperty(AppContext.PROP_UID));
		assertEquals(Integer.valueOf(2), app().getLoginUid());
		assertEquals("bob", app().getLoginInfo().getUsername());
		// A successful login starts the background service.
		assertEquals(AndroidDeaconService.class.getName(),
				shadowOf(login).getNextStartedService().getComponent().getClassName());
		// logged in, the screen closes as soon as it opens again
		assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
	}

	@Test
	public void refusedLoginShowsTheServerMessageAndFiltersRefuseCharacters() throws Exception {
		LoginActivity login = openFromHome();
		login(login, "alice", "wrong1");
		// The toast carries the message from the server.
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(app().isLogin());

		EditText name = (EditText) login.findViewById(R.id.etUsername);
		name.append("#");
		assertEquals("用户名不能含有特殊字符", ShadowToast.getTextOfLatestToast());
		name.append("@x.y");
		assertEquals("alice@x.y", name.getText().toString());

		EditText password = (EditText) login.findViewById(R.id.etPassword);
		// '_' and the Chinese character are refused, while "!(=)" passes, giving "wrong1!(=)".
		password.append("_");
		assertEquals("密码不支持中文及下划线", ShadowToast.getTextOfLatestToast());
		password.append("密");
		password.append("!(=)");
		assertEquals("wrong1!(=)", password.getText().toString());
		// a deletion passes both filters without a toast
		ShadowToast.reset();
		name.getText().delete(0, 1);
		password.getText().delete(0, 1);
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("lice@x.y", name.getText().toString());
	}

	@Test
	public void weiboLoginSavesTheServersUserTokenAndFriends() throws Exception {
		final LoginActivity login = openFromHome();
		assertEquals(View.VISIBLE, login.findViewById(R.id.btnSinaSSO).getVisibility());
		login.findViewById(R.id.btnSinaSSO).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Waits for both the screen closing and the dialog going away, which can happen in either
		// order.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing() && !progress.isShowing();
			}
		});
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());

		Map<String, Object> bound = null;
		synchronized (server) {
			// Finds the user the server bound to the Weibo uid; if several match, the last one
			// wins.
			for (Map<String, Object> u : server.users) {
				if ("2718281828".equals(u.get("oauth_user_id"))) {
					bound = u;
				}
			}
		}
		assertEquals(((Number) bound.get("id")).intValue(), app().getLoginUid().intValue());
		assertEquals(bound.get("user_name"), app().getLoginInfo().getUsername());
		assertEquals("爱比价的小林", app().getLoginInfo().getSinaName());
		// The Weibo access token is kept and still valid.
		assertTrue(AccessTokenKeeper.readAccessToken(login).isSessionValid());
		// The friends are stored after the login finishes, so the count is polled until it reaches
		// 5.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new UserController(login).fetchAllUsers("").getCount() == 5;
			}
		});
	}

	@Test
	public void aFailingWeiboStepClosesTheDialogWithTheFailureToast() throws Exception {
		LoginActivity login = openFromHome();
		// Points the Weibo data at a file that does not exist, so the Weibo step fails; cleared in
		// finally so later tests read the default data.
		System.setProperty("weibo.data", "stubs/data/missing.json");
		try {
			login.findViewById(R.id.btnSinaSSO).performClick();
			waitClosed(ShadowDialog.getLatestDialog());
		} finally {
			System.clearProperty("weibo.data");
		}
		assertEquals("登陆失败, 请重试!", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(app().isLogin());

		// an empty answer from the own server fails too, and no token is kept
		ShadowToast.reset();
		synchronized (server) {
			// The server answers the next oauth_login request with an empty body, once.
			server.replyOnce.put("oauth_login", "");
		}
		login.findViewById(R.id.btnSinaSSO).performClick();
		waitClosed(ShadowDialog.getLatestDialog());
		assertEquals("登陆失败, 请重试!", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// No token is kept after this failure.
		assertFalse(AccessTokenKeeper.readAccessToken(login).isSessionValid());
	}
}
