/*
 * Pairs a possibly null bitmap with a display rotation, and reports the sizes and a placement
 * matrix for the bitmap as it looks once turned. The constructor reduces the rotation modulo 360.
 * Every size query treats a null bitmap as 0 by 0.
 */
package com.evdarix.old.graphics;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap, possibly null, with the rotation (in degrees) it must be shown with. Sizes are those
 * of the bitmap once rotated.
 */
public class RotateBitmap {

	private Bitmap mBitmap;
	private int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		mRotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * A quarter or three quarters of a turn swaps width and height.
	 */
	private boolean isOrientationChanged() {
		// Example: 90 and 270 give the odd quotients 1 and 3, and 180 gives 2.
		return (mRotation / 90) % 2 != 0;
	}

	public int getWidth() {
		if (mBitmap == null) {
			return 0;
		}
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	public int getHeight() {
		if (mBitmap == null) {
			return 0;
		}
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}

	/**
	 * Turns the bitmap about its centre and puts the turned bitmap back at the origin, so it
	 * covers 0..getWidth() by 0..getHeight().
	 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (mBitmap != null && mRotation != 0) {
			// Example: a 100x50 bitmap turned 90 degrees is moved so its centre is at the origin,
			// then rotated to span -25..25 by -50..50. The shift by (25, 50) puts it at 0..50 by
			// 0..100.
			matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
			matrix.postRotate(mRotation);
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return matrix;
	}

	public void recycle() {
		if (mBitmap != null) {
			mBitmap.recycle();
			// Set to null so later size queries return 0 instead of reading a recycled bitmap.
			mBitmap = null;
		}
	}
}
