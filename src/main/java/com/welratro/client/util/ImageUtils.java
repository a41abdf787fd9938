package com.welratro.client.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image paths from picked URIs, thumbnails and resized copies for upload.
 */
public class ImageUtils {

	/** The path of a file:// URI, or of a scheme-less URI naming an existing file; else null. */
	public static String getAbsolutePathFromNoStandardUri(Uri mUri) {
		if (mUri == null) {
			return null;
		}
		String scheme = mUri.getScheme();
		String path = mUri.getPath();
		if ("file".equals(scheme)) {
			return path;
		}
		// A URI without a scheme counts as a plain path only if that file exists.
		if (scheme == null && path != null && new File(path).isFile()) {
			return path;
		}
		return null;
	}

	/** The file path the media store records for a content URI; null when it cannot tell. */
	public static String getAbsoluteImagePath(Activity context, Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// A provider without the DATA column throws here, and the catch turns that into
				// null.
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The media store thumbnail (kind as in MediaStore.Images.Thumbnails) of the image with the
	 * given display name; null when there is none.
	 */
	public static Bitmap loadImgThumbnail(Activity context, String imgName, int kind) {
		ContentResolver cr = context.getContentResolver();
		String[] proj = { MediaStore.Images.Media._ID };
		Cursor cursor = null;
		try {
			// Only the display name is matched; if several images share it, the first row is used.
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] { imgName }, null);
			if (cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(0);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// kind selects which thumbnail size the media store returns.
				return MediaStore.Images.Thumbnails.getThumbnail(cr, id, kind, options);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/** The image at filePath scaled to fit w x h (aspect kept); null if it cannot be decoded. */
	public static Bitmap loadImgThumbnail(String filePath, int w, int h) {
		// Sampling against the larger of w and h keeps the decoded image at least as big as needed
		// before the exact scaling.
		Bitmap bitmap = decodeSampled(filePath, Math.max(w, h));
		if (bitmap == null) {
			return null;
		}
		// For example, 400x300 into 100x100 gives a scale of min(0.25, 0.333) = 0.25, so 100x75.
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		// max(1, ...) keeps a very thin image from rounding to a zero edge, which
		// createScaledBitmap rejects.
		int dw = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int dh = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, dw, dh, true);
	}

	/**
	 * Writes a JPEG copy of largeImagePath to thumbfilePath whose longer edge is at most
	 * square_size pixels.
	 */
	public static void createImageThumbnail(Context context, String largeImagePath, String thumbfilePath,
			int square_size, int quality) throws IOException {
		Bitmap bitmap = decodeSampled(largeImagePath, square_size);
		if (bitmap == null) {
			throw new IOException("cannot decode " + largeImagePath);
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// For example, 1200x900 with square_size 400: sampling 2 gives 600x450, and scale 0.667
		// then gives 400x300.
		if (longer > square_size) {
			float scale = (float) square_size / longer;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		File out = new File(thumbfilePath);
		File dir = out.getParentFile();
		// Creates missing parent directories of the thumbnail path.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(out);
		try {
			// compress reports failure by returning false, so the false is turned into an
			// IOException.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
				throw new IOException("cannot write " + thumbfilePath);
			}
		} finally {
			fos.close();
		}
	}

	/** Decodes with the largest power-of-two sampling that keeps the longer edge at least edge. */
	private static Bitmap decodeSampled(String path, int edge) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return null;
		}
		int longer = Math.max(o.outWidth, o.outHeight);
		int sample = 1;
		// An edge of 0 or less keeps the full size. With a longer edge of 3000 and an edge of 400,
		// sample is 4 (3000/8 = 375 < 400), so the longer edge is 750.
		while (edge > 0 && longer / (sample * 2) >= edge) {
			sample *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, o2);
	}
}
