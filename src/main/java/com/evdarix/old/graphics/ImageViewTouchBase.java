/*
 * Keeps a bitmap fitted to the view as the view's size changes. A bitmap change made before the
 * view has a width is stored as a runnable and replayed from onLayout. Every layout then
 * recomputes the base fit for the current size, while the supplementary zoom is kept. Each change
 * updates the shown matrix through getImageViewMatrix, which reuses one display matrix object.
 */
package com.evdarix.old.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Image view placed by matrices: the base matrix fits the bitmap in the view, the supplementary
 * matrix holds the user's zoom and pan on top of it, and the display matrix is the two combined.
 * A bitmap it lets go of is handed to its Recycler, if any.
 */
public class ImageViewTouchBase extends ImageView {

	/**
	 * Takes the bitmaps a view no longer shows.
	 */
	public interface Recycler {
		public void recycle(Bitmap b);
	}

	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	protected final Matrix mDisplayMatrix = new Matrix();
	protected RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);

	/**
	 * A scratch buffer shared by every getValue call, so reading one matrix entry does not
	 * allocate.
	 */
	private final float[] mMatrixValues = new float[9];
	private Recycler mRecycler;
	/**
	 * Holds at most one deferred change; a second call before the first layout replaces the first.
	 */
	private Runnable mOnLayoutRunnable;

	public ImageViewTouchBase(Context context) {
		super(context);
		// The MATRIX scale type makes the view draw through setImageMatrix instead of fitting the
		// image itself.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setRecycler(Recycler recycler) {
		mRecycler = recycler;
	}

	/**
	 * Runs the bitmap change that waited for the first layout, then fits the bitmap to the new
	 * size.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			// Cleared before running, because the run may store a new deferred change if the width
			// is still zero.
			mOnLayoutRunnable = null;
			r.run();
		}
		if (mBitmapDisplayed.getBitmap() != null) {
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	public void clear() {
		setImageBitmapResetBase(null, true);
	}

	public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp) {
		setImageRotateBitmapResetBase(new RotateBitmap(bitmap, 0), resetSupp);
	}

	/**
	 * Shows the bitmap fitted to the view; until the view has a size the change waits for the
	 * first layout. The bitmap shown before goes to the Recycler.
	 */
	public void setImageRotateBitmapResetBase(final RotateBitmap bitmap, final boolean resetSupp) {
		// With no width yet, the fit would produce a scale of zero, so the call is replayed later
		// with the same arguments.
		if (getWidth() <= 0) {
			mOnLayoutRunnable = new Runnable() {
				public void run() {
					setImageRotateBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}

		Bitmap old = mBitmapDisplayed.getBitmap();
		mBitmapDisplayed = bitmap;
		setImageBitmap(bitmap.getBitmap());
		if (bitmap.getBitmap() != null) {
			getProperBaseMatrix(bitmap, mBaseMatrix);
		} else {
			mBaseMatrix.reset();
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());

		// The old bitmap goes to the Recycler only when it differs from the new one, so re-showing
		// the same bitmap never hands over the bitmap on screen.
		if (old != null && old != bitmap.getBitmap() && mRecycler != null) {
			mRecycler.recycle(old);
		}
	}

	/**
	 * Fits the bitmap inside the view, keeping its aspect ratio, and centres it.
	 */
	protected void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();

		matrix.reset();
		// Example: a 200x100 view and a 400x400 bitmap give min(0.5, 0.25) = 0.25, which makes the
		// image 100x100; the translation of (50, 0) then centres it horizontally.
		float scale = Math.min(viewWidth / w, viewHeight / h);
		// Rotation comes first, so the scale applies to the rotated size that getWidth and
		// getHeight report.
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// Post-concatenating applies the user's zoom after the fit, in view coordinates.
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	/**
	 * The user's zoom: 1 when the bitmap just fits the view.
	 */
	public float getScale() {
		// Reads only the x scale of the zoom, which matches the zoom while scaling stays uniform,
		// as it does in zoomIn.
		return getValue(mSuppMatrix, Matrix.MSCALE_X);
	}

	/**
	 * Zooms about the centre of the view.
	 */
	protected void zoomIn(float rate) {
		// Pivoting on the view centre keeps the point under the centre fixed while zooming.
		mSuppMatrix.postScale(rate, rate, getWidth() / 2F, getHeight() / 2F);
		setImageMatrix(getImageViewMatrix());
	}
}
