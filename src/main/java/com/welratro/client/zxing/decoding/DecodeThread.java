/*
 * Runs the decoding on a thread named "decode". Its hints are fixed in the constructor: the
 * requested formats, or six common retail and QR formats when none are given, plus TRY_HARDER and
 * an optional character set. Callers on other threads may ask for the handler right after start(),
 * because getHandler blocks until run has built it.
 */
package com.welratro.client.zxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.welratro.client.zxing.CaptureActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The thread frames are decoded on, with its own Looper and DecodeHandler.
 */
final class DecodeThread extends Thread {

	private final CaptureActivity activity;
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	private final CountDownLatch handlerReady = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super("decode");
		this.activity = activity;
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.EAN_13);
			decodeFormats.add(BarcodeFormat.EAN_8);
			decodeFormats.add(BarcodeFormat.UPC_A);
			decodeFormats.add(BarcodeFormat.UPC_E);
			decodeFormats.add(BarcodeFormat.CODE_128);
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		// TRY_HARDER makes the reader spend more time on each frame looking for a code.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
	}

	/** Waits until the thread has set up its handler. */
	Handler getHandler() {
		try {
			// Besides waiting, the latch makes run's write of handler visible here, because
			// countDown happens before await returns.
			handlerReady.await();
		} catch (InterruptedException e) {
			// the handler is set by the time the latch opens; fall through
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		// Opened only after handler is assigned, so getHandler never returns the null it held
		// before; loop() then blocks until the quit message arrives.
		handlerReady.countDown();
		Looper.loop();
	}
}
