package com.evdarix.api.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.evdarix.plugin.core.Plugin;

/**
 * This class is the implementation of Gallery View
 * with internal behaviours
 *
 */
public class GalleryViewBase extends Gallery
{

	/** The m position on down. */
	private int mPositionOnDown = -1;

	private Plugin mOwner;
	
	/** The m on touch listener. */
	private View.OnTouchListener mTouchListener = null;
	
	/**
	 * Instantiates a new gallery view base.
	 * 
	 * @param context
	 *            the context
	 * @param owner
	 *            the owner
	 */
	public GalleryViewBase(Context context, Plugin owner)
	{
		super(context);

		mOwner = owner;
		
		this.setSoundEffectsEnabled(false);
		this.setAnimationDuration(300);
		this.setUnselectedAlpha(1.0f);

		// The internal listener goes through super. The overridden setOnTouchListener only stores
		// the caller's listener, which gets each event first. If that listener consumes an event,
		// the scrolling state is not updated.
		super.setOnTouchListener(new View.OnTouchListener()
		{
			private int mNotScrollingIndex = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (mTouchListener != null && mTouchListener.onTouch(v, event)) 
					return true;
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mScrolling = true;
					// Each down bumps a counter. The clear posted on up or cancel is skipped if
					// another down came in within 300 ms. Example: captured 3, then a new down
					// makes it 4, so the stale runnable returns.
					mNotScrollingIndex++;
				}
				else 
					if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP)
				{
					final int index = mNotScrollingIndex;
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (mNotScrollingIndex > index) return;
								mScrolling = false;
						}
					}, 300);
				}
				// Returns false so the gallery still handles the touch itself.
				return false;
			}
		});
		
	}
	
	/** The m scrolling. */
	private boolean mScrolling = false;
	
	/**
	 * Checks if is scrolling.
	 * 
	 * @return true, if is scrolling
	 */
	public boolean isScrolling()
	{
		return mScrolling;
	}

	/**
	 * Sets the on touch listener.
	 * 
	 * @param listener
	 *            the new on touch listener
	 */
	@Override
	public void setOnTouchListener(View.OnTouchListener listener)
	{
		mTouchListener = listener;
	}

	/**
	 * On down.
	 * 
	 * @param e
	 *            the e
	 * @return true, if successful
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		// Records the selection at touch-down so onFling can tell whether scrolling already
		// changed the item.
		mPositionOnDown = this.getSelectedItemPosition();
		clearAnimation();
		return super.onDown(e);
	}

	/** The m last scroll event. */
	private long mLastScrollEvent;

	/**
	 * On layout.
	 * 
	 * @param changed
	 *            the changed
	 * @param l
	 *            the l
	 * @param t
	 *            the t
	 * @param r
	 *            the r
	 * @param b
	 *            the b
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		long time = SystemClock.uptimeMillis();
		// Layout is skipped within 250 ms of the last scroll and retried 251 ms later, just past
		// that window. Continuous scrolling keeps deferring it.
		if (Math.abs(time - mLastScrollEvent) > 250)
			super.onLayout(changed, l, t, r, b);
		else
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					requestLayout();
				}
			}, 251);
	}

	/**
	 * On fling.
	 * 
	 * @param e1
	 *            the e1
	 * @param e2
	 *            the e2
	 * @param velocityX
	 *            the velocity x
	 * @param velocityY
	 *            the velocity y
	 * @return true, if successful
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// A fling moves at most one item, and only if the selection has not changed since
		// touch-down. A rightward swipe selects the previous item. Always returns true, so the
		// gallery's own fling never runs.
		if (mPositionOnDown == this.getSelectedItemPosition())
			if (e2.getX() > e1.getX())
				onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			else
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}

	/**
	 * On scroll.
	 * 
	 * @param e1
	 *            the e1
	 * @param e2
	 *            the e2
	 * @param distanceX
	 *            the distance x
	 * @param distanceY
	 *            the distance y
	 * @return true, if successful
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{

		mLastScrollEvent = SystemClock.uptimeMillis();
		boolean scrolled = false;
		try
		{
			// Any throwable from the gallery's scroll is swallowed and reported as not scrolled.
			scrolled = super.onScroll(e1, e2, distanceX, distanceY);
		}
		catch (Throwable e)
		{
		}
		return scrolled;
	}

	public Plugin getOwner()
	{
		return mOwner;
	}
}
