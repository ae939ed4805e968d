/*
 * Keeps one shared loader that caches decoded bitmaps by name in memory and puts them on image
 * views. A cache hit is set at once on the calling thread. A miss starts a thread that downloads
 * and decodes the URL, caches the bitmap and posts the view update to the main looper.
 */
package com.dalrotec.control.center;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Fetches images off the main thread, keeps each by name and sets it on its view on the main
 * thread. A failed fetch leaves the view as it was.
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";

	private static AsyncImageLoader mInstance = null;

	private final HashMap<String, Bitmap> mImages = new HashMap<String, Bitmap>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized AsyncImageLoader getInstance() {
		if (mInstance == null) {
			mInstance = new AsyncImageLoader();
		}
		return mInstance;
	}

	public void loadDrawable(final String name, final String url, final ImageView imageView) {
		// mImages is shared with the download threads, so every access to it holds its lock.
		synchronized (mImages) {
			if (mImages.containsKey(name)) {
				imageView.setImageBitmap(mImages.get(name));
				return;
			}
		}
		// Two calls for the same name before the first one finishes each start a download, and the
		// later one replaces the cached bitmap.
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// A stream that does not decode yields null and is not cached, so a later call
					// for the name tries again.
					if (bitmap == null) {
						return;
					}
					synchronized (mImages) {
						mImages.put(name, bitmap);
					}
					mHandler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "load " + url + " failed : " + e.toString());
				}
			}
		}.start();
	}
}
