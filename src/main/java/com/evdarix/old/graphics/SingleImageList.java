/*
 * Wraps one image as a list whose only valid index is 0 and whose removal calls never succeed. The
 * public constructor builds the image from a Uri. Bucket ids are taken from that Uri's path, with
 * no query.
 */
package com.evdarix.old.graphics;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.HashMap;

/**
 * A list of exactly one image. Its bucket is the folder of the image.
 */
public class SingleImageList implements IImageList {

	protected Uri mUri;
	protected IImage mSingleImage;

	/**
	 * For subclasses, which set mUri and mSingleImage themselves.
	 */
	public SingleImageList() {
	}

	public SingleImageList(ContentResolver resolver, Uri uri) {
		mUri = uri;
		mSingleImage = new UriImage(this, resolver, uri);
	}

	@Override
	public void close() {
	}

	@Override
	public HashMap<String, String> getBucketIds() {
		HashMap<String, String> buckets = new HashMap<String, String>();
		String path = mUri.getPath();
		// Example: the path /a/b/c.jpg gives folder /a/b named b. A path whose only slash is its
		// first character, such as /c.jpg, leaves the map empty.
		if (path != null && path.lastIndexOf('/') > 0) {
			String folder = path.substring(0, path.lastIndexOf('/'));
			buckets.put(folder, folder.substring(folder.lastIndexOf('/') + 1));
		}
		return buckets;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public IImage getImageAt(int i) {
		return i == 0 ? mSingleImage : null;
	}

	@Override
	public IImage getImageForUri(Uri uri) {
		// Uses Uri equality, so only the exact Uri the list was built with matches.
		return mUri.equals(uri) ? mSingleImage : null;
	}

	@Override
	public int getImageIndex(IImage image) {
		// This is an identity test, so a different IImage object for the same Uri is not found.
		return image == mSingleImage ? 0 : -1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * The one image of the list stays.
	 */
	@Override
	public boolean removeImage(IImage image) {
		return false;
	}

	@Override
	public boolean removeImageAt(int i) {
		return false;
	}
}
