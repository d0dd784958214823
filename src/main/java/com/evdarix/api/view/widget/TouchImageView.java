/*
 * Adds pinch zoom and one-finger panning to an image view through its own Matrix; this is enabled
 * only when the view is built with multitouch, and otherwise touches go to the superclass. A
 * ScaleGestureDetector sees every event and calls zoom. zoom clamps the scale, switches the view
 * to the MATRIX scale type on the first zoom, and calls fixTranslation to keep the image in bounds
 * and refresh the edge flags. onTouchEvent pans while zoomed. Once isDraggable is cleared from
 * outside, it forwards the rest of the gesture to the enclosing Gallery through handToGallery,
 * which first synthesises a down event for it.
 */
package com.evdarix.api.view.widget;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.Gallery;

import com.evdarix.plugin.core.Plugin;

/**
 * Image view that, when multitouch, zooms with a pinch (from 1 up to MAX_SCALE) and pans the
 * zoomed image with one finger. isLeft / isRight tell that the image's left / right edge has been
 * reached. When the gallery holding it clears isDraggable (a pan past such an edge), the rest of
 * the gesture goes to the gallery, which swipes to the next image.
 */
public class TouchImageView extends ImageViewBase
{
	private static final float MAX_SCALE = 3f;

	/**
	 * Set true on every ACTION_DOWN. Nothing in this class clears it, so panning continues until
	 * the holder clears it.
	 */
	public boolean isDraggable = false;
	/**
	 * Both edge flags start true because the unzoomed image is fully visible; fixTranslation and
	 * forceScale keep them current.
	 */
	public boolean isLeft = true;
	public boolean isRight = true;

	/** Current zoom; 1 means not zoomed (the image shows with its own scale type). */
	public float saveScale = 1f;

	private boolean mMultitouch;
	/**
	 * The scale type given at construction, restored when the zoom resets; zoom replaces the
	 * view's own scale type with MATRIX.
	 */
	private ScaleType mScaleType;
	private Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private PointF mLast = new PointF();
	/**
	 * True from the first event handed to the gallery until the gesture ends, so the later moves
	 * of the same gesture also go to the gallery.
	 */
	private boolean mGalleryTookOver = false;

	public TouchImageView(Plugin owner, String source, ScaleType scaleType, boolean multitouch)
	{
		super(owner, source, scaleType);
		mScaleType = scaleType;
		mMultitouch = multitouch;
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// The detector's factor is relative to the previous onScale call, so multiplying
				// keeps saveScale cumulative: at a zoom of 2, a factor of 1.1 asks for 2.2.
				zoom(saveScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * Zooms to the scale about the view's centre. 1 or less (0 included) resets the zoom.
	 */
	public void forceScale(float scale)
	{
		// Resets to the image's own scale type with a fresh matrix, so the next zoom starts again
		// from the image matrix that scale type draws.
		if (scale <= 1f)
		{
			saveScale = 1f;
			mMatrix.reset();
			setScaleType(mScaleType);
			isLeft = true;
			isRight = true;
			return;
		}
		zoom(scale, getWidth() / 2f, getHeight() / 2f);
	}

	private void zoom(float scale, float focusX, float focusY)
	{
		// Without a drawable there is no size to bound the matrix by, and fixTranslation reads the
		// drawable, so the zoom is ignored.
		if (getDrawable() == null)
			return;
		// Scales above the cap are clamped. Pinching down to 1 or below resets the zoom through
		// forceScale(0) instead of shrinking the image under its fitted size.
		scale = Math.min(scale, MAX_SCALE);
		if (scale <= 1f)
		{
			forceScale(0);
			return;
		}
		if (saveScale == 1f)
		{
			// Start from where the own scale type draws the image.
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		// postScale multiplies onto the current matrix, so only the ratio to the current zoom is
		// applied: going from 2 to 3 scales by 1.5 about the focus.
		float factor = scale / saveScale;
		mMatrix.postScale(factor, factor, focusX, focusY);
		saveScale = scale;
		fixTranslation();
	}

	/**
	 * Keeps the view covered on each axis where the image is larger than the view, centres it
	 * where it is smaller, and updates isLeft / isRight.
	 */
	private void fixTranslation()
	{
		Drawable drawable = getDrawable();
		// Mapping the drawable's intrinsic bounds through the matrix gives where the image sits on
		// screen right now.
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		float dx = getFixTranslation(rect.left, rect.right, getWidth());
		float dy = getFixTranslation(rect.top, rect.bottom, getHeight());
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
		// The half-pixel tolerance absorbs float rounding, so an edge that sits at 0, or at the
		// view width, after the correction still counts as reached.
		isLeft = rect.left + dx > -0.5f;
		isRight = rect.right + dx < getWidth() + 0.5f;
	}

	private static float getFixTranslation(float start, float end, float size)
	{
		// When the image is no larger than the view, it is centred. For a size of 100 and an image
		// spanning 10 to 70 (60 wide), this returns (100 - 60) / 2 - 10 = 10, which moves the
		// image to 20..80.
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		// When the image is larger than the view, a gap on the start side is closed first, then a
		// gap on the end side; with no gap, nothing moves. For an image spanning 20..320 in a 300
		// view, the result is -20.
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!mMultitouch)
			return super.onTouchEvent(event);

		// The detector is fed every event, including those of a pan, so it can notice a second
		// finger at any time.
		mScaleDetector.onTouchEvent(event);

		// Masking removes the pointer-index bits that ACTION_POINTER_UP and similar actions carry.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			mLast.set(event.getX(), event.getY());
			isDraggable = true;
			mGalleryTookOver = false;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Follow the finger that stays down.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLast.set(event.getX(index), event.getY(index));
			break;

		case MotionEvent.ACTION_MOVE:
			// Panning and handing off happen only while zoomed and not during a pinch, so the
			// scale gesture and the drag never both move the image.
			if (saveScale > 1f && !mScaleDetector.isInProgress())
			{
				if (isDraggable && !mGalleryTookOver)
				{
					// The move is the distance since the previous event; fixTranslation then
					// undoes any part of it that would uncover the view.
					mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
					fixTranslation();
				}
				else
					handToGallery(event);
			}
			// Updated on every move, even when unzoomed or while pinching, so a later pan starts
			// from the finger's current position.
			mLast.set(event.getX(), event.getY());
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The gallery gets the up or cancel only if it has already taken over, which ends the
			// gesture it started.
			if (mGalleryTookOver)
				handToGallery(event);
			mGalleryTookOver = false;
			break;
		}
		return true;
	}

	/**
	 * Gives the event to the enclosing gallery, in its coordinates. Not zoomed, the gallery gets
	 * the events on its own (GalleryViewTouch), so nothing is handed on then.
	 */
	private void handToGallery(MotionEvent event)
	{
		if (saveScale == 1f)
			return;
		float dx = 0;
		float dy = 0;
		View view = this;
		ViewParent parent = getParent();
		// Walks up the parents until it finds a Gallery. Each step adds the view's position in its
		// parent minus the parent's scroll, so (dx, dy) converts this view's coordinates into the
		// gallery's.
		while (parent instanceof View && !(view instanceof Gallery))
		{
			dx += view.getLeft() - ((View) parent).getScrollX();
			dy += view.getTop() - ((View) parent).getScrollY();
			view = (View) parent;
			parent = parent.getParent();
		}
		// When no ancestor is a Gallery, the event is dropped.
		if (!(view instanceof Gallery))
			return;
		// A copy is offset so the caller's event stays untouched; every copy made here is recycled
		// after use.
		MotionEvent moved = MotionEvent.obtain(event);
		moved.offsetLocation(dx, dy);
		if (!mGalleryTookOver)
		{
			// The gallery's swipe starts where the image edge was reached.
			mGalleryTookOver = true;
			// The gallery has seen no down for this gesture, so one is made from the current event
			// and sent before it.
			MotionEvent down = MotionEvent.obtain(moved);
			down.setAction(MotionEvent.ACTION_DOWN);
			view.onTouchEvent(down);
			down.recycle();
		}
		view.onTouchEvent(moved);
		moved.recycle();
	}
}
