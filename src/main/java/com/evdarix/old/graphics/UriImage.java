/*
 * Reads an image on demand from a Uri, opening a fresh stream through the ContentResolver for each
 * read. The size comes from one bounds-only decode and is then cached. Bitmaps are decoded by
 * Util.makeBitmap, which reopens the stream through getInputStream. Failures to open or decode are
 * logged and returned as null instead of thrown.
 */
package com.evdarix.old.graphics;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.evdarix.api.util.log.MLLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image read from a Uri through the ContentResolver. Its thumbnail is the image decoded within
 * the pixel budget given by setThumbnailNumPixels.
 */
public class UriImage implements IImage {

	private static final String TAG = "MLReader";

	protected final IImageList mContainer;
	protected final ContentResolver mContentResolver;
	protected final Uri mUri;

	private int mThumbnailNumPixels = 0;
	/**
	 * -1 marks a size not yet read; readSize fills both fields together.
	 */
	private int mWidth = -1;
	private int mHeight = -1;

	public UriImage(IImageList container, ContentResolver cr, Uri uri) {
		mContainer = container;
		mContentResolver = cr;
		mUri = uri;
	}

	/**
	 * @return a new stream of the image's bytes, or null
	 */
	protected InputStream getInputStream() {
		try {
			return mContentResolver.openInputStream(mUri);
		} catch (Exception ex) {
			MLLog.e(TAG, "cannot open " + mUri + ": " + ex.toString());
			return null;
		}
	}

	/**
	 * @param numPixels most pixels of the thumbnail; 0 or less means no limit
	 */
	public void setThumbnailNumPixels(int numPixels) {
		mThumbnailNumPixels = numPixels;
	}

	private void readSize() {
		// Checking the width alone is enough because both fields are set together. If the stream
		// cannot be opened, both stay -1 and the next call tries again.
		if (mWidth != -1) {
			return;
		}
		InputStream in = getInputStream();
		if (in == null) {
			return;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			mWidth = options.outWidth;
			mHeight = options.outHeight;
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
	}

	@Override
	public int getWidth() {
		readSize();
		// Turns the -1 of an unread size into 0.
		return Math.max(mWidth, 0);
	}

	@Override
	public int getHeight() {
		readSize();
		return Math.max(mHeight, 0);
	}

	@Override
	public int getDegreesRotated() {
		return 0;
	}

	@Override
	public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded, boolean useNative) {
		try {
			return Util.makeBitmap(minSideLength, maxNumberOfPixels, this, null);
		} catch (Exception ex) {
			MLLog.e(TAG, "cannot decode " + mUri + ": " + ex.toString());
			return null;
		}
	}

	@Override
	public Bitmap thumbBitmap(boolean rotateAsNeeded) {
		// A side length of -1 means no minimum, so only the pixel budget limits the thumbnail.
		return fullSizeBitmap(-1, mThumbnailNumPixels, rotateAsNeeded, false);
	}
}
