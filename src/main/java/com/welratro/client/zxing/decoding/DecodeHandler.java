/*
 * Decodes one NV21 preview frame per decode message, using a MultiFormatReader configured with
 * DecodeThread's hints; a quit message ends the decode thread's looper instead. Each frame is
 * tried as delivered and, failing that, turned by 90 degrees. The answer goes to the activity's
 * current handler, which asks for the next frame after a failure, so frames are handled one at a
 * time.
 */
package com.welratro.client.zxing.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.welratro.client.R;
import com.welratro.client.zxing.CaptureActivity;

import java.util.Map;

/**
 * Decodes preview frames (NV21, arg1 = width, arg2 = height) on the decode thread and reports
 * decode_succeeded with the Result or decode_failed to the activity's handler.
 */
final class DecodeHandler extends Handler {

	private final CaptureActivity activity;
	private final MultiFormatReader reader = new MultiFormatReader();

	DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
		this.activity = activity;
		reader.setHints(hints);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == R.id.quit) {
			Looper.myLooper().quit();
		}
	}

	private void decode(byte[] data, int width, int height) {
		Result result = null;
		// The luminance plane is the first width*height bytes of an NV21 frame; missing or short
		// data skips decoding and is reported as a failure.
		if (data != null && width > 0 && height > 0 && data.length >= width * height) {
			result = decodeLuminance(data, width, height);
			if (result == null) {
				// the barcode may be held across the landscape frame: try it turned by 90 degrees
				byte[] rotated = new byte[width * height];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						// Pixel (x, y) goes to row x, column height-1-y of a frame that is height
						// wide, which is a clockwise turn; for a 4x2 frame, (0,0) lands at index
						// 0*2+2-1-0 = 1, the top right.
						rotated[x * height + height - 1 - y] = data[y * width + x];
					}
				}
				result = decodeLuminance(rotated, height, width);
			}
		}
		Handler target = activity.getHandler();
		// The activity clears its handler in onPause, so a frame finished after pausing is dropped
		// rather than reported.
		if (target == null) {
			return;
		}
		if (result != null) {
			Message.obtain(target, R.id.decode_succeeded, result).sendToTarget();
		} else {
			Message.obtain(target, R.id.decode_failed).sendToTarget();
		}
	}

	private Result decodeLuminance(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			// Reset runs after a failed attempt too, so the rotated retry and the next frame start
			// from a clean reader.
			reader.reset();
		}
	}
}
