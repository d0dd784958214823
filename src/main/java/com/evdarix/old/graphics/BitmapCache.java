/*
 * Keeps bitmaps by integer key in an access-ordered LinkedHashMap, so every get moves its entry to
 * the end and put evicts from the front. All public methods lock the cache, and recycle checks
 * membership under the same lock, so a bitmap that another thread has put back is not recycled
 * while the cache holds it.
 */
package com.evdarix.old.graphics;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the last bitmaps decoded, by key (a page or tile index), up to its capacity; the least
 * recently used entry goes first. Views may still show a bitmap the cache forgets, so the cache
 * never recycles what it drops: as the Recycler of those views, it recycles a bitmap they let go
 * of only when it no longer holds it.
 */
public class BitmapCache implements ImageViewTouchBase.Recycler {

	private final int mCapacity;
	/**
	 * The true flag switches on access order, which is what makes iteration run from least
	 * recently used to most recently used.
	 */
	private final LinkedHashMap<Integer, Bitmap> mEntries = new LinkedHashMap<Integer, Bitmap>(16, 0.75f, true);

	public BitmapCache(int capacity) {
		mCapacity = capacity;
	}

	/**
	 * @return the bitmap kept for that key, or null
	 */
	public synchronized Bitmap getBitmap(int key) {
		// In an access-ordered map even a lookup changes the order, which is another reason every
		// method is synchronized.
		return mEntries.get(key);
	}

	public synchronized boolean hasBitmap(int key) {
		return mEntries.containsKey(key);
	}

	public synchronized void put(int key, Bitmap bitmap) {
		mEntries.put(key, bitmap);
		Iterator<Integer> keys = mEntries.keySet().iterator();
		// Removes entries from the eldest end until the size fits: with capacity 3, a fourth put
		// drops the entry used least recently.
		while (mEntries.size() > mCapacity && keys.hasNext()) {
			keys.next();
			keys.remove();
		}
	}

	/**
	 * Forgets every entry, recycling nothing.
	 */
	public synchronized void clear() {
		mEntries.clear();
	}

	/**
	 * Forgets the entries holding that bitmap.
	 */
	public synchronized void clear(Bitmap bitmap) {
		Iterator<Map.Entry<Integer, Bitmap>> entries = mEntries.entrySet().iterator();
		while (entries.hasNext()) {
			// Values are compared by identity, so every key mapped to this same bitmap object is
			// dropped.
			if (entries.next().getValue() == bitmap) {
				entries.remove();
			}
		}
	}

	private boolean holds(Bitmap bitmap) {
		// A linear identity scan over the values. It runs inside recycle's lock, so it needs no
		// lock of its own.
		for (Bitmap b : mEntries.values()) {
			if (b == bitmap) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void recycle(Bitmap bitmap) {
		if (bitmap != null && !holds(bitmap)) {
			bitmap.recycle();
		}
	}
}
