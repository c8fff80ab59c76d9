/*
 * The tag comes back unchanged, and the call runs on the loading thread, not the main one.
 */
package com.torlarex;

import android.graphics.Bitmap;

/**
 * Called by ImageManager.loadImage when the image has been fetched; the bitmap is null on failure.
 */
public interface ImageDownloaderCallback {
	void onImageLoaded(Bitmap imageBitmap, String imageUrl, int tag);
}
