/*
 * Lets Volley's ImageLoader keep decoded bitmaps in an LruCache keyed by URL. Because sizeOf
 * returns each bitmap's byte count, the constructor's limit is a budget in bytes, not a number of
 * entries.
 */
package com.lanvevex;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's in-memory image cache: bitmaps by URL, sized by their bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
	public BitmapLruImageCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String url, Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
