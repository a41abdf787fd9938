package com.welratro.client.zxing.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welratro.client.R;
import com.welratro.client.zxing.CaptureActivity;
import com.welratro.client.zxing.camera.CameraManager;

import java.util.Vector;

/**
 * Runs the scan loop on the UI thread: preview frames go to the decode thread one at a time
 * until one decodes, and the result goes to the activity.
 */
public final class CaptureActivityHandler extends Handler {

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;

	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		// Bound to the main looper, so handleDecode runs on the UI thread whichever thread builds
		// this.
		super(Looper.getMainLooper());
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, characterSet);
		decodeThread.start();
		// The preview must run first, because requestPreviewFrame ignores requests while it is not
		// previewing.
		CameraManager.get().startPreview();
		// getHandler() blocks until the decode thread has its handler.
		CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode_succeeded) {
			// No new frame is requested after a success, so scanning stops here.
			activity.handleDecode((Result) message.obj, null);
		} else if (message.what == R.id.decode_failed) {
			// try again with the next frame
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		}
	}

	/** Stops the preview and the decode thread; no more results arrive afterwards. */
	public void quitSynchronously() {
		// Stopping the preview clears any pending frame request, so no frame reaches the decode
		// thread after quit.
		CameraManager.get().stopPreview();
		Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
		try {
			// Waits at most 500 ms. A decode still running may post results meanwhile, and the
			// lines below drop them.
			decodeThread.join(500);
		} catch (InterruptedException e) {
			// go on and drop what is queued
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}
}
