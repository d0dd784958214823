/*
 * An indexed list of IImage that allows removal and lookup by Uri or by image; ImageGetter reads
 * only getCount and getImageAt.
 */
package com.evdarix.old.graphics;

import android.net.Uri;

import java.util.HashMap;

/**
 * An ordered list of images.
 */
public interface IImageList {

	public void close();

	public HashMap<String, String> getBucketIds();

	public int getCount();

	public IImage getImageAt(int i);

	public IImage getImageForUri(Uri uri);

	/**
	 * @return the position of the image, or -1
	 */
	public int getImageIndex(IImage image);

	public boolean isEmpty();

	public boolean removeImage(IImage image);

	public boolean removeImageAt(int i);
}
