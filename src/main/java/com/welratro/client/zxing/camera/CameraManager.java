package com.welratro.client.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the camera: opens it on the preview surface, runs the preview and hands single preview
 * frames to a handler on request.
 */
public final class CameraManager {

	/**
	 * One instance per process. get() returns null until init() has run.
	 */
	private static CameraManager cameraManager;

	private Camera camera;
	private boolean previewing;
	private int previewWidth;
	private int previewHeight;

	/** where the next requested frame goes; cleared once it is sent */
	private Handler previewHandler;
	private int previewMessage;

	/**
	 * The handler is taken and cleared under the lock, so each request yields at most one message.
	 * A frame arriving after stopPreview or closeDriver is dropped.
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler target;
			int what;
			synchronized (CameraManager.this) {
				target = previewHandler;
				what = previewMessage;
				previewHandler = null;
			}
			if (target != null) {
				Message.obtain(target, what, previewWidth, previewHeight, data).sendToTarget();
			}
		}
	};

	/**
	 * Later calls keep the first instance.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager() {
	}

	/** Opens the camera (if not open yet) and shows its preview on holder. */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// While the camera is open, a different holder is ignored.
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				// Camera.open() gives null on a device without a back-facing camera.
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			// The size is read once at open. Every frame is tagged with it, so it must match the
			// size the camera delivers.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			// the torch starts on, as the scanner's light button expects (it first switches it off)
			FlashlightManager.switchFlashlight(true);
		}
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			// Reset so a reopened camera can start its preview again.
			previewing = false;
			previewHandler = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
		// Cleared even when not previewing, so a pending frame request never fires later.
		previewHandler = null;
	}

	/**
	 * Sends the next preview frame to handler as message: obj is the NV21 byte[], arg1 the
	 * width and arg2 the height.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int message) {
		// Ignored while not previewing. The scan loop then stops, since no decode message is sent.
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/** The open camera, or null. */
	public synchronized Camera getCamera() {
		return camera;
	}
}
