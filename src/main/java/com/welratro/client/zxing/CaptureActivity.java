package com.welratro.client.zxing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welratro.client.zxing.camera.CameraManager;
import com.welratro.client.zxing.decoding.CaptureActivityHandler;

import java.util.Vector;

/**
 * Base of a barcode scanning screen. The subclass names its layout and views in
 * setResourceId(), opens the camera in initCamera() once the preview surface exists, and gets
 * each decoded barcode in handleDecode().
 */
public abstract class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Filled in by setResourceId(), which onCreate calls before setContentView.
	 */
	protected int layout_id;
	protected int viewfinder_id;
	protected int preview_id;

	protected CaptureActivityHandler handler;
	/** formats to look for; null means the usual product barcodes and QR codes */
	protected Vector<BarcodeFormat> decodeFormats;
	protected String characterSet;

	private boolean hasSurface = false;

	protected abstract void setResourceId();

	protected abstract void initCamera(SurfaceHolder surfaceHolder);

	public abstract void handleDecode(Result result, Bitmap barcode);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before anything calls CameraManager.get(). Later calls keep the first instance.
		CameraManager.init(getApplication());
		setResourceId();
		setContentView(layout_id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// preview_id must name a SurfaceView in the layout.
		SurfaceView surfaceView = (SurfaceView) findViewById(preview_id);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// After a pause the surface may still exist. If it does not, wait for surfaceCreated
		// before opening the camera.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// Quit the decode loop before closeDriver, so no frame is requested from a released
			// camera.
			handler.quitSynchronously();
			// Cleared so getHandler() returns null, and DecodeHandler then drops late results.
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	public Handler getHandler() {
		return handler;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera once per surface, even if the callback was added on several resumes.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for a new surface.
		hasSurface = false;
	}
}
