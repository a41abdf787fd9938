/*
 * Drives the question form end to end against the stub server and the shadowed Weibo API. Each
 * test logs a user in through AppContext and opens AskQuestionActivity the way the app does, from
 * the questions list or a product's detail page. It then fills in and submits the form and checks
 * what the server stored, what was posted to Weibo and which toasts appeared. Work on background
 * threads is awaited with waitUntil, which also drains the main looper. Server state is read while
 * holding the server's monitor.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welratro.client.AppContext;
import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.api.ApiClient;
import com.welratro.client.controller.UserController;
import com.welratro.client.model.AccessTokenKeeper;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.Question;
import com.welratro.client.model.URLs;
import com.welratro.client.model.User;
import com.welratro.client.util.FileCache;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.WeiboAPI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AskQuestionActivityTest extends AppTestCase {
	/**
	 * The uid the Weibo sign-in reports for the account; the binding test looks up which server
	 * user owns it.
	 */
	private static final String WEIBO_UID = "2718281828";

	private static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	/**
	 * Saves a user that has only an id as the logged-in user; the form test shows that id 0 counts
	 * as not logged in.
	 */
	private static void loginAs(int id) {
		User user = new User();
		user.setId(id);
		app().saveLoginInfo(user);
	}

	/** Questions -> "ask by photo", as a logged-in user does. */
	private static AskQuestionActivity askByPhoto() {
		// setup() takes the activity through create, start and resume, so its views and click
		// listeners exist before the tap.
		Activity questions = Robolectric.buildActivity(ShowQuestionsActivity.class).setup().get();
		questions.findViewById(R.id.btnAskByPhoto).performClick();
		IntentForResult ask = shadowOf(questions).getNextStartedActivityForResult();
		// The started intent is replayed into a fresh activity, so the extras the list put on it
		// reach the form.
		return Robolectric.buildActivity(AskQuestionActivity.class, ask.intent).setup().get();
	}

	/** Taps item (0 album, 1 camera) of the picture dialog; gives the intent started for it. */
	private static IntentForResult choose(Activity ask, int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		IntentForResult started = shadowOf(ask).getNextStartedActivityForResult();
		// The request code equals the item index, which is how the screen tells album results from
		// camera results.
		assertEquals(item, started.requestCode);
		return started;
	}

	/** Hands the result back and waits until the thumbnail replaces the shown picture. */
	private static void pictureTaken(Activity ask, IntentForResult started, Intent data) throws Exception {
		final ImageView picture = (ImageView) ask.findViewById(R.id.ivPicUrl);
		// A new drawable object, rather than changed pixels, is what marks the thumbnail as
		// loaded.
		final Drawable before = picture.getDrawable();
		shadowOf(ask).receiveResult(started.intent, Activity.RESULT_OK, data);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getDrawable() != before;
			}
		});
	}

	private static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		// Clearing and then appending fires the field's text watchers, which is how the name and
		// price rewrite the question text.
		field.getText().clear();
		field.append(text);
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void submitAndWaitUntilClosed(final Activity ask) throws Exception {
		ask.findViewById(R.id.btnSubmit).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends only when the screen finishes; a failed submit leaves it open, as
				// the 502 case shows.
				return ask.isFinishing();
			}
		});
	}

	/** The server's record of the question the screen returned. */
	private static Map<String, Object> stored(Activity ask) {
		// A successful submit returns RESULT_OK with the Question extra, and its id is the key of
		// the server's record.
		assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
		Question question = (Question) shadowOf(ask).getResultIntent().getSerializableExtra("question");
		synchronized (server) {
			return server.question(question.getId());
		}
	}

	private static int questionCount() {
		synchronized (server) {
			// Tests compare this count before and after, to show that a refused or blocked submit
			// stored nothing.
			return server.questions.size();
		}
	}

	/** What the stub server answers at path. */
	private static byte[] get(String path) throws Exception {
		// A plain HTTP GET from outside the app, used both to call the server's API and to fetch
		// stored pictures.
		InputStream in = new URL("http://127.0.0.1:" + server.port() + "/" + path).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The Weibo status posted last. */
	private static JSONObject lastStatus() {
		JSONObject last = null;
		// The last entry the map yields is taken as the newest status, which holds only if the map
		// iterates in posting order.
		for (JSONObject status : StatusesAPI.getStatuses().values()) {
			last = status;
		}
		return last;
	}

	/** The device's last GPS fix (Robolectric's location service stands in for the device). */
	private static void deviceFix(double latitude, double longitude) {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Together these set the device's fix, which the screen reads when it adds a location to a
		// status.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@Test
	public void askByAlbumPhotoSendsTheQuestionWithItsPicture() throws Exception {
		loginAs(2);
		AskQuestionActivity ask = askByPhoto();
		File lamp = new File(Environment.getExternalStorageDirectory(), "DCIM/lamp.png");
		lamp.getParentFile().mkdirs();
		// A real 640x480 PNG on external storage, so the album result points to a file the screen
		// can decode and shrink.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", lamp);
		pictureTaken(ask, choose(ask, 0), new Intent().setData(Uri.fromFile(lamp)));
		// The screen writes a thumb_ copy under its own Camera folder; the last assertion shows
		// that this copy is what gets uploaded.
		File upload = new File(Environment.getExternalStorageDirectory(), "com.welratro/Camera/thumb_lamp.png");

		type(ask, R.id.etName, "护眼台灯");
		type(ask, R.id.etPrice, "199");
		String filled = "求建议! 护眼台灯售价199元,值不值呢?你们怎么看?";
		assertEquals(filled, text(ask, R.id.etContent));
		// once the user types into the question, name and price no longer rewrite it
		EditText question = (EditText) ask.findViewById(R.id.etContent);
		question.setSelection(question.length());
		// One character typed at the end of the question marks it as edited, so the price change
		// below must leave it as it is.
		question.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		type(ask, R.id.etPrice, "189");
		assertEquals(filled + "a", text(ask, R.id.etContent));

		// the submit runs off the UI thread: the tap returns with the progress dialog up; an
		// unreadable reply is told as a failure and keeps the question on the screen
		int questions = questionCount();
		synchronized (server) {
			// The next submit_question answer is an HTML error page instead of JSON.
			server.replyOnce.put("submit_question", "<html>502 Bad Gateway</html>");
		}
		ask.findViewById(R.id.btnSubmit).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		// The dialog is checked right after the tap, because performClick returns before the
		// background submit ends.
		assertTrue(progress.isShowing());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "提问失败!".equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing();
			}
		});
		assertFalse(ask.isFinishing());
		// The refused attempt stored nothing, and the same form is then submitted again
		// successfully.
		assertEquals(questions, questionCount());

		submitAndWaitUntilClosed(ask);
		assertEquals("提问成功!", ShadowToast.getTextOfLatestToast());
		Map<String, Object> q = stored(ask);
		assertEquals(filled + "a", q.get("content"));
		assertEquals("护眼台灯", q.get("commodity_name"));
		assertEquals(189.0, ((Number) q.get("commodity_price")).doubleValue(), 0.001);
		assertEquals(2, ((Number) q.get("user_id")).intValue());
		// The server keeps the unique id the screen generated for this question.
		assertEquals(ask.uniqueQuestionId, q.get("question_hash"));
		// The stored picture matches the thumbnail byte for byte, so the thumbnail is sent and not
		// the original.
		assertArrayEquals(Files.readAllBytes(upload.toPath()), get("pics/" + q.get("pic")));
	}

	@Test
	public void refusesANonPictureTakesACameraPictureAndChecksTheForm() throws Exception {
		loginAs(1);
		final AskQuestionActivity ask = askByPhoto();
		File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(notes.toPath(), "not a picture".getBytes("UTF-8"));
		// The album result points to a text file, so the screen shows the choose_image toast
		// instead of a thumbnail.
		shadowOf(ask).receiveResult(choose(ask, 0).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ask.getString(R.string.choose_image).equals(ShadowToast.getTextOfLatestToast());
			}
		});

		// Storage is marked mounted before the camera item is chosen; the camera intent carries
		// the file the shot must be written to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ask.findViewById(R.id.ivPicUrl).performClick();
		IntentForResult camera = choose(ask, 1);
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The test acts as the camera app: it writes a 480x640 JPEG at the EXTRA_OUTPUT path and
		// then returns a null data intent.
		ImageIO.write(new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB), "jpg", shot);
		pictureTaken(ask, camera, null);
		// The thumbnail is written next to the shot, with a thumb_ prefix.
		assertTrue(new File(shot.getParent(), "thumb_" + shot.getName()).isFile());

		int questions = questionCount();
		ask.findViewById(R.id.btnSubmit).performClick();
		// The checks run in order, the name first and then the content; a content of one space
		// counts as empty.
		assertEquals("请填写商品名称~", ShadowToast.getTextOfLatestToast());
		type(ask, R.id.etName, "旅行箱");
		type(ask, R.id.etContent, " ");
		ask.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请填写问题内容~", ShadowToast.getTextOfLatestToast());
		// a guest is sent to log in first
		loginAs(0);
		type(ask, R.id.etContent, "值得买吗?");
		ask.findViewById(R.id.btnSubmit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
		assertEquals(questions, questionCount());
	}

	@Test
	public void askFromAScannedProductPostsToWeiboFirstWithTheLocation() throws Exception {
		loginAs(1);
		// A Weibo token valid for an hour is kept before the screen opens, so no sign-in is
		// needed.
		AccessTokenKeeper.keepAccessToken(app(), new Oauth2AccessToken(WeiboAPI.issueToken(3600), "3600"));
		// The send-location setting plus a device fix put coordinates into the posted status.
		app().setProperty(AppContext.PROP_SEND_LOCATION, "true");
		deviceFix(31.2304, 121.4737);
		// The product comes from the server's barcode lookup, as it would after a scan.
		String scan = new String(get("scan_barcode?barcode=6901234500011"), "UTF-8");
		Commodity phone = new Commodity(new JSONObject(scan).getJSONObject("data").getJSONObject("commodity"));
		Intent showDetail = new Intent(app(), CommodityDetailActivity.class).putExtra("commodity_detail", phone);
		Activity detail = Robolectric.buildActivity(CommodityDetailActivity.class, showDetail).setup().get();
		// The detail page caches the product picture; waiting for a non-empty file lets the ask
		// screen attach it, and the end of the test compares the stored picture with it.
		final File cached = new FileCache(app()).getFile(phone.getPicUrl());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cached.length() > 0;
			}
		});
		// The second bottom button starts the ask screen for a result, with this product filled
		// in.
		detail.findViewById(R.id.ibBottom2).performClick();
		Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
		final AskQuestionActivity ask = Robolectric.buildActivity(AskQuestionActivity.class, started).setup().get();

		assertEquals(phone.getFullname(), text(ask, R.id.etName));
		// The price shows in the string form of a double, hence 2988.0.
		assertEquals("2988.0", text(ask, R.id.etPrice));
		assertEquals("求建议! " + phone.getFullname() + "售价2988.0元,值不值呢?你们怎么看?", text(ask, R.id.etContent));
		// With a token present when the screen starts, the Weibo toggle is on and the question
		// link is shortened in the background.
		assertTrue(ask.tbSina.isChecked());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ask.shortedUrl.startsWith("http://t.cn/");
			}
		});

		ask.cbWeibo.setChecked(true);
		submitAndWaitUntilClosed(ask);
		JSONObject status = lastStatus();
		// The status is the question text, a fixed lead-in and the short link.
		assertEquals(text(ask, R.id.etContent) + " 要投票的同学看这里:" + ask.shortedUrl, status.getString("text"));
		assertEquals(31.2304, status.getJSONObject("geo").getJSONArray("coordinates").getDouble(0), 1e-9);
		assertEquals(121.4737, status.getJSONObject("geo").getJSONArray("coordinates").getDouble(1), 1e-9);

		Map<String, Object> q = stored(ask);
		// The stored question is linked to product 1 and records the posted status id and picture
		// in oauth_list.
		assertEquals(1, ((Number) q.get("commodity_id")).intValue());
		assertEquals(2988.0, ((Number) q.get("commodity_price")).doubleValue(), 0.001);
		Map<?, ?> oauth = (Map<?, ?>) ((List<?>) q.get("oauth_list")).get(0);
		assertEquals(status.getString("id"), oauth.get("oauth_message_id"));
		assertEquals(status.getString("original_pic"), oauth.get("original_pic"));
		assertArrayEquals(Files.readAllBytes(cached.toPath()), get("pics/" + q.get("pic")));
	}

	@Test
	public void aRefusedSubmitDeletesThePostedStatus() throws Exception {
		// The server refuses a question from user 99999, but only after the status has already
		// been posted.
		loginAs(99999);
		AccessTokenKeeper.keepAccessToken(app(), new Oauth2AccessToken(WeiboAPI.issueToken(3600), "3600"));
		AskQuestionActivity ask = askByPhoto();
		type(ask, R.id.etName, "降噪耳机");
		// The wait below needs the count back at this value, which means the posted status was
		// deleted again.
		final int statuses = StatusesAPI.getStatuses().size();
		int questions = questionCount();
		ask.cbWeibo.setChecked(true);
		ask.findViewById(R.id.btnSubmit).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// "提问失败!" comes only after the status was posted and the server refused
				return "提问失败!".equals(ShadowToast.getTextOfLatestToast()) && StatusesAPI.getStatuses().size() == statuses;
			}
		});
		assertFalse(ask.isFinishing());
		assertEquals(questions, questionCount());
	}

	/** Taps the friend field, which signs in to Weibo and binds it; gives the toast shown. */
	private static String bindWeibo(AskQuestionActivity ask) throws Exception {
		// Cleared so that the wait ends only on a toast from this binding, not one left over from
		// earlier.
		ShadowToast.reset();
		ask.actvSina.performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing() && ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void bindingWeiboSuggestsFriendsAndRefusesAnAccountOfAnotherUser() throws Exception {
		// the account's owner on the server, else a new user who will own it
		int owner = 0;
		synchronized (server) {
			for (Map<String, Object> u : server.users) {
				// The loop keeps the last user whose oauth_user_id matches; other users leave
				// owner unchanged.
				owner = WEIBO_UID.equals(u.get("oauth_user_id")) ? ((Number) u.get("id")).intValue() : owner;
			}
		}
		if (owner == 0) {
			// The current nanoTime in base 36 makes the name unique, so reruns against the same
			// server do not collide.
			String name = "w" + Long.toString(System.nanoTime(), 36);
			String answer = ApiClient.signup(app(), URLs.SIGNUP, name, "pw1234", name + "@example.com", null);
			owner = new JSONObject(answer).getJSONObject("data").getInt("id");
		}
		loginAs(owner);
		deviceFix(39.9, 116.4);
		final AskQuestionActivity ask = askByPhoto();
		final ListAdapter before = ask.actvSina.getAdapter();
		int statuses = StatusesAPI.getStatuses().size();
		// an empty reply to the binding is a failed login
		synchronized (server) {
			// The next oauth_login answer is an empty string.
			server.replyOnce.put("oauth_login", "");
		}
		assertEquals("登陆失败, 请重试!", bindWeibo(ask));
		// The failed binding leaves the account toggle off and the app's user unchanged.
		assertFalse(ask.tbSina.isChecked());
		assertEquals(owner, app().getLoginUid().intValue());
		assertEquals("登陆成功", bindWeibo(ask));
		// a login not started by a submit posts nothing
		assertEquals(statuses, StatusesAPI.getStatuses().size());
		assertTrue(ask.tbSina.isChecked());
		assertEquals(owner, app().getLoginUid().intValue());
		assertEquals(WEIBO_UID, app().getLoginInfo().getSinaUid());

		// the friends fetched after binding are suggested (in the adapter set once they are stored);
		// picking one mentions it
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold: the field has a new adapter, and fetchAllUsers with an empty
				// filter counts all five fetched friends.
				return ask.actvSina.getAdapter() != before && new UserController(app()).fetchAllUsers("").getCount() == 5;
			}
		});
		ask.actvSina.requestFocus();
		ask.actvSina.setText("大锤");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Typing narrows the suggestions to one match.
				return ask.actvSina.getAdapter().getCount() == 1;
			}
		});
		// Robolectric keeps activity windows GONE, which stops the filter from opening the list
		ask.actvSina.showDropDown();
		// Idling lets the popup lay out its list rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
		assertEquals("王大锤", ((TextView) list.getChildAt(0)).getText().toString());
		// Clicking the row fills in the field and adds an @-mention to the end of the question.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals("王大锤", ask.actvSina.getText().toString());
		assertTrue(text(ask, R.id.etContent).endsWith("你们怎么看?@王大锤"));

		// posted with the mention; no location while the send-location setting is off
		type(ask, R.id.etName, "蓝牙音箱");
		ask.cbWeibo.setChecked(true);
		submitAndWaitUntilClosed(ask);
		// the link is shortened only for a token present at start, so the long one is posted
		assertEquals(text(ask, R.id.etContent) + " 要投票的同学看这里:" + ask.questionUrl, lastStatus().getString("text"));
		assertFalse(lastStatus().has("geo"));

		// another user cannot bind the same Weibo account
		AccessTokenKeeper.keepAccessToken(app(), new Oauth2AccessToken());
		// Any user other than the owner: 2 if the owner is 1, otherwise 1, with no Weibo token
		// kept.
		loginAs(owner == 1 ? 2 : 1);
		AskQuestionActivity other = askByPhoto();
		assertEquals("爱比价的小林已经绑定了其他百里挑一账号,请更换微博账号或注销重新登陆~", bindWeibo(other));
		assertFalse(other.tbSina.isChecked());
		// The refusal leaves that user logged in and does not switch to the account's owner.
		assertEquals(owner == 1 ? 2 : 1, app().getLoginUid().intValue());

		// a submit without a token signs in to Weibo, then posts the question
		AccessTokenKeeper.keepAccessToken(app(), new Oauth2AccessToken());
		loginAs(owner);
		AskQuestionActivity again = askByPhoto();
		type(again, R.id.etName, "蓝牙耳机");
		again.cbWeibo.setChecked(true);
		// With no token kept, this submit signs in to Weibo first, then posts the status and the
		// question.
		submitAndWaitUntilClosed(again);
		assertEquals("提问成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(text(again, R.id.etContent) + " 要投票的同学看这里:" + again.questionUrl, lastStatus().getString("text"));
		Map<?, ?> oauth = (Map<?, ?>) ((List<?>) stored(again).get("oauth_list")).get(0);
		// The stored question records the id of the status that was just posted.
		assertEquals(lastStatus().getString("id"), oauth.get("oauth_message_id"));
	}
}
