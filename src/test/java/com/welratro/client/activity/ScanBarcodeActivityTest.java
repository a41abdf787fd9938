/*
 * Runs the barcode scanner against Robolectric's shadow camera. Frames are built as NV21 images
 * with an EAN-13 drawn in and delivered through the preview callback until the scanner starts
 * another screen. The tests cover a known product opening its detail, an unknown barcode opening
 * the no-product screen, a scan from the questions screen passing the asked question back, and the
 * torch button. Each test first calls openScanner, which builds the activity and fires
 * surfaceCreated; the other helpers then reach the camera through CameraManager.
 */
package com.welratro.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.welratro.client.AppContext;
import com.welratro.client.AppTestCase;
import com.welratro.client.R;
import com.welratro.client.model.Commodity;
import com.welratro.client.model.Question;
import com.welratro.client.model.User;
import com.welratro.client.zxing.camera.CameraManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

public class ScanBarcodeActivityTest extends AppTestCase {
	private ActivityController<ScanBarcodeActivity> controller;
	private ScanBarcodeActivity scanner;

	/**
	 * This pauses the scanner after each test; controller stays null when a test failed before
	 * openScanner ran.
	 */
	@After
	public void closeCamera() {
		if (controller != null) {
			controller.pause();
		}
	}

	@Test
	public void knownBarcodeOpensItsDetailAfterFramesWithoutOne() throws Exception {
		Activity home = HomeActivityTest.launch();
		home.findViewById(R.id.btnScanBarcode).performClick();
		// The scanner is built from the very intent the home screen's scan button started.
		openScanner(shadowOf(home).getNextStartedActivity());
		String barcode = (String) server.product(3).get("barcode");

		// the first frame holds no barcode: nothing opens and the next frame is asked for
		camera().invokePreviewCallback(frame(null));
		Intent next = scanUntilSomethingOpens(frame(barcode));

		assertEquals(CommodityDetailActivity.class.getName(), next.getComponent().getClassName());
		// The detail receives the product as a Commodity under commodity_detail, with id 3 and the
		// scanned barcode.
		Commodity commodity = (Commodity) next.getSerializableExtra("commodity_detail");
		assertEquals(3, commodity.getId().intValue());
		assertEquals(barcode, commodity.getBarcode());
		waitUntilFinishing();
		// getNextStartedActivity consumes the intents it returns, so null here means the scanner
		// started exactly one screen.
		assertNull(shadowOf(scanner).getNextStartedActivity());
	}

	@Test
	public void unknownBarcodeOpensTheNoProductScreen() throws Exception {
		openScanner(new Intent(RuntimeEnvironment.getApplication(), ScanBarcodeActivity.class));
		// No product on the test server has this barcode.
		Intent next = scanUntilSomethingOpens(frame("6901234599992"));

		assertEquals(NoProductActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("6901234599992", next.getStringExtra("barcode"));
		waitUntilFinishing();
	}

	@Test
	public void askingByScanOpensTheAskScreenAndPassesItsQuestionBack() throws Exception {
		User bob = new User();
		bob.setId(2);
		bob.setUsername("bob");
		((AppContext) RuntimeEnvironment.getApplication()).saveLoginInfo(bob);
		Activity questions = Robolectric.buildActivity(ShowQuestionsActivity.class).setup().get();
		questions.findViewById(R.id.btnAskByScan).performClick();
		Intent scan = shadowOf(questions).getNextStartedActivity();
		// The questions screen tags the scan with SENDER ASK_QUESTION, and for a found product the
		// scanner then starts the ask screen tagged SCAN instead of the product detail.
		assertEquals("ASK_QUESTION", scan.getStringExtra("SENDER"));
		openScanner(scan);

		Intent ask = scanUntilSomethingOpens(frame((String) server.product(1).get("barcode")));
		assertEquals(AskQuestionActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals("SCAN", ask.getStringExtra("SENDER"));
		assertEquals(1, ((Commodity) ask.getSerializableExtra("commodity")).getId().intValue());
		// On this path the scanner stays open to wait for the ask screen's result.
		assertFalse(scanner.isFinishing());

		Question asked = new Question();
		asked.setContent("值得买吗?");
		Intent data = new Intent().putExtra("question", asked);
		// The ask screen's result is handed to the scanner, which returns the same question to its
		// caller with RESULT_OK and finishes.
		shadowOf(scanner).receiveResult(ask, Activity.RESULT_OK, data);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("值得买吗?", ((Question) shadowOf(scanner).getResultIntent().getSerializableExtra("question")).getContent());
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void lightButtonSwitchesTheTorch() throws Exception {
		openScanner(new Intent(RuntimeEnvironment.getApplication(), ScanBarcodeActivity.class));
		Camera camera = CameraManager.get().getCamera();
		// The torch is on when the camera opens, and each tap on ibLight flips it between torch
		// and off.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

		scanner.findViewById(R.id.ibLight).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		scanner.findViewById(R.id.ibLight).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
	}

	/** Starts the scanner and lets its preview surface appear, which opens the camera. */
	private void openScanner(Intent intent) {
		controller = Robolectric.buildActivity(ScanBarcodeActivity.class, intent).setup();
		scanner = controller.get();
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.scan_barcode_preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Iterating over a copy means the loop is unaffected if a callback adds or removes
		// callbacks on the holder.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			// Calling surfaceCreated on each registered callback is how the preview surface
			// appears in this test.
			callback.surfaceCreated(holder);
		}
	}

	/** The scanner finishes on the thread that started the next screen. */
	private void waitUntilFinishing() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return scanner.isFinishing();
			}
		});
	}

	private static org.robolectric.shadows.ShadowCamera camera() {
		return shadowOf(CameraManager.get().getCamera());
	}

	/** The camera keeps delivering the frame (the scanner takes one when it asks) until a screen opens. */
	private Intent scanUntilSomethingOpens(final byte[] frame) throws Exception {
		// The one-element array lets the anonymous Callable hand the intent back out.
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll delivers the frame again and then takes any started intent; since that
				// intent is consumed when read, it is kept in next[0].
				camera().invokePreviewCallback(frame);
				next[0] = shadowOf(scanner).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** An NV21 preview frame of the default 640x480 preview: white, with an EAN-13 drawn by zxing in the middle. */
	private static byte[] frame(String ean13) throws Exception {
		int width = 640, height = 480;
		// NV21 is a full luma plane followed by interleaved chroma at quarter size: 640*480 =
		// 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Luma 255 is white and chroma 128 is neutral, so the frame has no colour.
		Arrays.fill(nv21, 0, width * height, (byte) 255);
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		if (ean13 != null) {
			// The matrix's actual size is read back to centre it; a matrix 400 wide gives left =
			// (640-400)/2 = 120, and one 160 high gives top = (480-160)/2 = 160.
			BitMatrix bars = new MultiFormatWriter().encode(ean13, BarcodeFormat.EAN_13, 400, 160);
			int left = (width - bars.getWidth()) / 2, top = (height - bars.getHeight()) / 2;
			for (int y = 0; y < bars.getHeight(); y++) {
				for (int x = 0; x < bars.getWidth(); x++) {
					if (bars.get(x, y)) {
						// Only luma is written: each set module turns black at offset (top+y)*640
						// + left + x, row by row in the luma plane.
						nv21[(top + y) * width + left + x] = 0;
					}
				}
			}
		}
		return nv21;
	}
}
