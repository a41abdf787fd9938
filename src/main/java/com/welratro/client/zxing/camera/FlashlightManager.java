/*
 * Sets the torch of the camera CameraManager has open by reading, changing and writing back its
 * parameters; if the manager was never initialised or no camera is open, the call does nothing.
 */
package com.welratro.client.zxing.camera;

import android.hardware.Camera;

/**
 * Switches the torch of the open camera.
 */
public final class FlashlightManager {

	private FlashlightManager() {
	}

	public static void switchFlashlight(boolean on) {
		CameraManager manager = CameraManager.get();
		Camera camera = manager == null ? null : manager.getCamera();
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}
}
