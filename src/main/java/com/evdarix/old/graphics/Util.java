/*
 * Decodes a UriImage in two passes over two separately opened streams. The first pass reads only
 * the bounds. The second pass decodes with the sample size worked out from those bounds.
 */
package com.evdarix.old.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding helpers.
 */
public class Util {

	/**
	 * Decodes the image shrunk by a power of two: enough to hold at most maxNumOfPixels pixels (no
	 * limit when 0 or less), and, when minSideLength is set, as much as keeps its smaller side at
	 * least that long.
	 *
	 * @param options decoding options to start from, or null
	 * @return the bitmap, or null when the image cannot be read
	 */
	public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, UriImage image, BitmapFactory.Options options) {
		if (options == null) {
			options = new BitmapFactory.Options();
		}

		InputStream in = image.getInputStream();
		if (in == null) {
			return null;
		}
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			close(in);
		}
		int width = options.outWidth;
		int height = options.outHeight;
		if (width <= 0 || height <= 0) {
			return null;
		}

		int sampleSize = 1;
		if (maxNumOfPixels > 0) {
			// Example: a 4000x3000 image with a budget of 1000000 pixels gives 12000000 at sample
			// 1 and 3000000 at sample 2. Sample 4 gives 1000x750 = 750000, so the loop stops
			// there. The long cast keeps the product from overflowing for large images.
			while ((long) (width / sampleSize) * (height / sampleSize) > maxNumOfPixels) {
				sampleSize *= 2;
			}
		}
		if (minSideLength > 0) {
			int sideSampleSize = 1;
			// The sample grows while halving once more still leaves the smaller side at least
			// minSideLength. The larger of the two sample sizes wins, so the pixel budget still
			// holds.
			while (Math.min(width, height) / (sideSampleSize * 2) >= minSideLength) {
				sideSampleSize *= 2;
			}
			sampleSize = Math.max(sampleSize, sideSampleSize);
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		in = image.getInputStream();
		// A second stream is needed because the bounds pass consumed and closed the first.
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			close(in);
		}
	}

	private static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException ex) {
		}
	}
}
