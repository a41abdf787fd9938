/*
 * Loads an image from a URL into an ImageView found inside a given view, downloading on a shared
 * pool of five threads. Decoded drawables are kept in a static map of soft references keyed by
 * URL, which the garbage collector may clear under memory pressure.
 */
package com.welratro.client.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	private static Map imageCache = Collections.synchronizedMap(new HashMap());
	
	//Max 5 asynchronous downloads
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	
	public static void asyncLoadImage(final String imageUrl, final int imageResourceId, final View view){
		// A cached, still-live drawable is shown at once, but the download below runs anyway and
		// replaces it.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = (SoftReference<Drawable>) imageCache.get(imageUrl);		
			if(softReference.get() != null)
				((ImageView) view.findViewById(imageResourceId)).setImageDrawable(softReference.get());
		}
		
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
				    InputStream inputStream = new URL(imageUrl).openStream();		    		
				    final Drawable drawable = Drawable.createFromStream(inputStream, "image.png");
				    inputStream.close();
				   //Add the drawable image to the cache using soft reference
				    imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				    // views are touched on the UI thread only
				    view.post(new Runnable() {
				    	public void run() {
				    		((ImageView) view.findViewById(imageResourceId)).setImageDrawable(drawable);
				    	}
				    });
				} catch (Exception ioex) {
				    // Because the task is given to submit, this exception is held in the returned
				    // Future rather than ending the pool thread.
				    throw new RuntimeException(ioex);
				}
			}
		});
	}
}
