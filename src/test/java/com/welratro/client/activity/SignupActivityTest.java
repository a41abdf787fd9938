/*
 * Opens the sign-up screen from login and checks it. Form checks run in a fixed order and toast at
 * once, without reaching the server. A name the server already holds is refused by its answer. A
 * new user is stored and handed back as a result that logs the login screen in. open keeps the
 * login screen and its request so the last test can feed the result back.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.welratro.client.AppContext;
import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.model.User;
import com.welratro.client.util.UIHelper;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class SignupActivityTest extends AppTestCase {
	private LoginActivity login;
	private IntentForResult started;

	private SignupActivity open() throws Exception {
		login = LoginActivityTest.openFromHome();
		login.findViewById(R.id.btnSignup).performClick();
		started = shadowOf(login).getNextStartedActivityForResult();
		// The request code ties the sign-up result to login's handling of it.
		assertEquals(UIHelper.REQUEST_SIGNUP, started.requestCode);
		return Robolectric.buildActivity(SignupActivity.class, started.intent).setup().get();
	}

	/** Fills the form (replacing what was there), presses sign up, answers the toast shown at once. */
	private static String signup(Activity signup, String name, String password, String again, String email) {
		type(signup, R.id.etUsername, name);
		type(signup, R.id.etPassword, password);
		type(signup, R.id.etPasswordRe, again);
		type(signup, R.id.etEmail, email);
		// Reset here so that a null return means no toast appeared during the click itself; the
		// server's answer toasts later, from another thread.
		ShadowToast.reset();
		signup.findViewById(R.id.btnSignup).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		// Clears the existing text first, so each call replaces the whole form instead of adding
		// to what the last call typed.
		field.getText().clear();
		field.append(text);
	}

	/** The toast of the server's answer, which comes back from a worker thread. */
	private static String answer() throws Exception {
		// Any toast ends the wait, so callers must reset the toasts before the click whose answer
		// they expect.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	private static int userCount() {
		// Read under the server object's lock, which the worker threads' requests also reach.
		synchronized (server) {
			return server.users.size();
		}
	}

	@Test
	public void checksRunInTheirOrderBeforeAnythingIsSent() throws Exception {
		SignupActivity signup = open();
		int users = userCount();
		// The order is proven by inputs that break several checks at once. A mismatch wins first.
		// The third case has a username of 2 letters and an email of x, yet reports the password
		// of 17 characters, so the password length check runs before both. The fifth puts a
		// 17-letter username before a bad email.
		assertEquals("密码不一致", signup(signup, "ab", "ab", "abc", "ab@localhost"));
		assertEquals("密码长度不得小于3或大于16", signup(signup, "ab", "ab", "ab", "ab@localhost"));
		assertEquals("密码长度不得小于3或大于16", signup(signup, "ab", "12345678901234567", "12345678901234567", "x"));
		assertEquals("用户名长度不得小于3或大于16", signup(signup, "ab", "abc", "abc", "ab@localhost"));
		assertEquals("用户名长度不得小于3或大于16", signup(signup, "abcdefghijklmnopq", "abc", "abc", "x"));
		assertEquals("邮箱格式不正确", signup(signup, "abc", "abc", "abc", "ab@localhost"));
		// None of the refused attempts reached the server's user list.
		assertEquals(users, userCount());
		assertFalse(signup.isFinishing());

		// a deletion passes every filter without a toast
		ShadowToast.reset();
		// Deleting one character from each field is an edit that must not trigger any check's
		// toast.
		for (int id : new int[] { R.id.etUsername, R.id.etPassword, R.id.etPasswordRe, R.id.etEmail }) {
			((EditText) signup.findViewById(id)).getText().delete(0, 1);
		}
		assertEquals(0, ShadowToast.shownToastCount());

		// No immediate toast means every local check passed and the request went out; carol is
		// already on the server.
		assertNull(signup(signup, "carol", "carol123", "carol123", "carol@example.com"));
		assertEquals("用户名已存在", answer());
		assertFalse(signup.isFinishing());
		assertEquals(users, userCount());
	}

	@Test
	public void signupReturnsTheUserToLoginWhichLogsIn() throws Exception {
		SignupActivity signup = open();
		// A name built from nanoTime in base 36 differs on each run, so it never collides with a
		// stored user.
		String name = "u" + Long.toString(System.nanoTime(), 36);
		assertNull(signup(signup, name, "pass123", "pass123", "new-user@example.com"));
		assertEquals("注册成功.", answer());
		assertTrue(signup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		Intent result = shadowOf(signup).getResultIntent();
		User user = (User) result.getSerializableExtra("user");
		Map<String, Object> stored = server.user(name);
		assertEquals(((Number) stored.get("id")).intValue(), user.getId().intValue());
		assertEquals("pass123", stored.get("password"));
		assertEquals("new-user@example.com", stored.get("email"));

		// Hands sign-up's own result code and intent to login, as the platform would on return.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals("登陆成功~", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		assertEquals(user.getId(), app.getLoginUid());
		assertEquals(name, app.getLoginInfo().getUsername());
	}
}
