package com.welratro.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.welratro.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images by URL. Bitmaps are loaded off the UI thread, kept in memory and on disk
 * (FileCache), and set on the view only if the view still waits for that URL (its tag).
 */
public class ImageLoaderCached {
	private static final int DEFAULT_IMAGE = R.drawable.default_img_without_border_150_150;

	// one per loader: a memory hit then always means the file is in this app's FileCache
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * The pool is static, so at most three downloads run at once across all loaders. Daemon
	 * threads do not keep the process alive.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "image-loader");
			t.setDaemon(true);
			return t;
		}
	});

	private FileCache fileCache;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public ImageLoaderCached(Context context) {
		fileCache = new FileCache(context);
	}

	/**
	 * Shows the image at url in view, decoded to about size pixels (0 keeps the original size).
	 */
	public void DisplayImage(String url, ImageView view, int size) {
		if (url == null || url.length() == 0) {
			view.setImageResource(DEFAULT_IMAGE);
			return;
		}
		if (view.getTag() == null) {
			view.setTag(url);
		}
		// The key includes size because one URL decoded at two sizes gives two bitmaps, e.g.
		// "150|" + url.
		Bitmap cached = memoryCache.get(size + "|" + url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		// The placeholder covers the load, so a reused view does not keep showing its earlier
		// image.
		view.setImageResource(DEFAULT_IMAGE);
		executor.submit(new Loader(url, view, size));
	}

	public void display(String url, ImageView view, int size) {
		DisplayImage(url, view, size);
	}

	private class Loader implements Runnable {
		private final String url;
		private final ImageView view;
		private final int size;

		Loader(String url, ImageView view, int size) {
			this.url = url;
			this.view = view;
			this.size = size;
		}

		public void run() {
			final Bitmap bitmap = getBitmap(url, size);
			if (bitmap != null) {
				// Only successes are cached; a failed URL is tried again on the next call.
				memoryCache.put(size + "|" + url, bitmap);
			}
			// The view may only be changed on the main thread.
			uiHandler.post(new Runnable() {
				public void run() {
					// a recycled row may meanwhile show another URL
					Object tag = view.getTag();
					// A null tag accepts any result.
					if (tag != null && !url.equals(tag)) {
						return;
					}
					if (bitmap != null) {
						view.setImageBitmap(bitmap);
					} else {
						view.setImageResource(DEFAULT_IMAGE);
					}
				}
			});
		}
	}

	/** From the disk cache, else downloaded into it; null on failure. */
	private Bitmap getBitmap(String url, int size) {
		File f = fileCache.getFile(url);
		// A cached file that no longer decodes falls through to a fresh download over it.
		if (f.exists()) {
			Bitmap b = decodeFile(f, size);
			if (b != null) {
				return b;
			}
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			// A non-200 answer returns before the file is opened, so nothing is written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(f);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			Bitmap b = decodeFile(f, size);
			if (b == null) {
				// A download that is not an image is removed, so the next call fetches it again.
				f.delete();
			}
			return b;
		} catch (Exception e) {
			// This removes a partly written file after a network or I/O error.
			f.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Decodes with the largest power-of-two sampling that keeps both edges at least size. */
	private Bitmap decodeFile(File f, int size) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		// A file that is not an image gives no bounds.
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return null;
		}
		int scale = 1;
		if (size > 0) {
			// For example, 1000x800 with size 150 passes at 500x400 and 250x200, and 125x100
			// fails. Scale is 4, decoding 250x200.
			while (o.outWidth / (scale * 2) >= size && o.outHeight / (scale * 2) >= size) {
				scale *= 2;
			}
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
	}
}
