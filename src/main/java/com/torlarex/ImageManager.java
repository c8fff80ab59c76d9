/*
 * Caches ad images at two levels. getBitmap looks in memory first, then decodes the hash-named
 * file in dir and keeps the result in memory. loadImage fills the disk level from a new thread
 * when both levels miss.
 */
package com.torlarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Image cache of the ads: bitmaps in memory, and their files in one folder, each under
 * the hash of its url.
 */
public class ImageManager {
	private final Context context;
	private final File dir;
	/**
	 * Concurrent because loadImage threads write it while other threads read it; release empties
	 * it but leaves the files on disk.
	 */
	private final Map<String, Bitmap> memory = new ConcurrentHashMap<String, Bitmap>();

	public ImageManager(Context context, File dir) {
		this.context = context;
		this.dir = dir;
	}

	public File getCacheFileDirs() {
		return dir;
	}

	/** The cached bitmap of the url, from memory or from its file; null when neither has it. */
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = memory.get(url);
		if (bitmap == null) {
			File file = new File(dir, fileName(url));
			bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
			if (bitmap != null)
				memory.put(url, bitmap);
		}
		return bitmap;
	}

	/** Fetches the url into the cache in the background, then calls the callback, if any. */
	public void loadImage(final String url, final int tag, final ImageDownloaderCallback callback) {
		new Thread("ImageManager") {
			public void run() {
				Bitmap bitmap = getBitmap(url);
				// A successful download writes the very file that the second getBitmap call
				// decodes; a failed one leaves bitmap null for the callback.
				if (bitmap == null && Tools.downloadFile(context, url, dir, fileName(url)))
					bitmap = getBitmap(url);
				if (callback != null)
					callback.onImageLoaded(bitmap, url, tag);
			}
		}.start();
	}

	private static String fileName(String url) {
		return String.valueOf(url.hashCode());
	}

	public void release() {
		memory.clear();
	}
}
