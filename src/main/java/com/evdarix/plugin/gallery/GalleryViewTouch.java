/*
 * Gallery that inspects touches before its pages do, to decide whether the zoomable image on the
 * selected page or the gallery itself takes a drag.
 */
package com.evdarix.plugin.gallery;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.evdarix.api.view.widget.GalleryViewBase;
import com.evdarix.api.view.widget.TouchImageView;
import com.evdarix.plugin.core.Plugin;

public class GalleryViewTouch extends GalleryViewBase
{
	private TouchImageView imageView;
	private PointF mStart = new PointF();

	public GalleryViewTouch(Context context, Plugin owner)
	{
		super(context, owner);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// get the current view
		SpinnerImageView selected = (SpinnerImageView) this.getSelectedView();
		// no image, nothing selected
		if (selected == null) return super.onInterceptTouchEvent(ev);
		// Child 1 of a SpinnerImageView is its TouchImageView; child 0 is the loading spinner.
		imageView = (TouchImageView) selected.getChildAt(1);

		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			mStart.set(ev.getX(), ev.getY());
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			imageView.isDraggable = true;
			break;

		case MotionEvent.ACTION_MOVE:
			// Dragging left while isRight is set, or right while isLeft is set, clears
			// isDraggable.
			if ((ev.getX() - mStart.x < 0 && imageView.isRight)
					|| (ev.getX() - mStart.x > 0 && imageView.isLeft))
				imageView.isDraggable = false;
			break;
		}
		// When saveScale equals 1 the gallery also handles the event itself through onTouchEvent.
		if (imageView.saveScale == 1) onTouchEvent(ev);

		return super.onInterceptTouchEvent(ev);
	}
}
