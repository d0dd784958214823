/*
 * Describes an image by its rotation and size, and decodes it to a Bitmap on request: either full
 * size within side and pixel limits, or as a thumbnail. ImageGetter calls both with rotation
 * turned off.
 */
package com.evdarix.old.graphics;

import android.graphics.Bitmap;

/**
 * An image of an IImageList, decoded on demand.
 */
public interface IImage {

	/**
	 * The rotation in degrees that ImageGetter passes to RotateBitmap along with each bitmap.
	 */
	public int getDegreesRotated();

	public int getWidth();

	public int getHeight();

	/**
	 * @param minSideLength smallest side the bitmap may be shrunk to, or -1
	 * @param maxNumberOfPixels most pixels the bitmap may have, or 0 or less for no limit
	 * @return the bitmap, or null when it cannot be decoded
	 */
	public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded, boolean useNative);

	/**
	 * @return the bitmap at the image's thumbnail size, or null when it cannot be decoded
	 */
	public Bitmap thumbBitmap(boolean rotateAsNeeded);
}
