package com.evdarix.old.graphics.interactions;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.old.reader.ReaderV1;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class can manage the transition of multitouch-gesture on the various cases:
 * - Juste Down at first coordinate
 * - Down pressure
 * - Double taps
 * - Long press
 *
 */
public class MultitouchGestureAdapter extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener
{
	/**
	 * Tag passed to MLLog for the zoom-in ratio trace.
	 */
	private final String TAG = "MLReader";

	private IMovable mMovable;
	private IResizable mResizable;
	private ITouchListener mTouchListener;
	private GestureDetector mGestureDetector;
	
	private SpeedChecker mSpeedChecker;
	private long mLastGestureTime;
	private Timer mSpeedCheckTimer;
	/**
	 * Public flags that are not read anywhere in this class.
	 */
	public final int GROW = 0x2;
	public final int SHRINK = 0x1;

	// Generated information after a touchEvent.
	private float mPrevX0, mPrevY0, mPrevX1, mPrevY1;
	private float mPrevXc, mPrevYc;
	private float mPrevDist;
	private int mPrevAction = -1, mPrevPCount = -1;
	private int mAction, mPCount;
	private float mX0, mY0, mX1, mY1, mXc, mYc;
	private float mDist;

	private View mView = null;
	private float mSpeedX = 0;
	private float mSpeedY = 0;
	private float mSpeedForFlip = 10f;
	private boolean mPauseMovable = false;
	private boolean mPauseResizable = false;
	private boolean mPauseTouchListener = false;

    /**
     * Sequence of letters that pushKey matches. Flips push U, D, L and R, a double tap pushes B
     * and a confirmed single tap pushes A.
     */
    private String mCode = "UUDDLRLRBABA";
    private String mTouchStack = "";
    private Context mContext;
	
	/**
	 * Set by resetTouchContext and cleared at the start of every onTouch. It is not read in this
	 * class.
	 */
	private Boolean mReset;

	/**
	 * Creates a new MultitouchGestureAdapter to handles passively the gestures on the multi-touch screen.
	 * Caused to instantiation of the GestureDetector.
	 * @param context Context used by the GestureDetector.
	 * @param movable refers a Movable to manage the translation.
	 *            If {@code null} no on-translation management will be performed.
	 * @param resizable refers a Resizable to manage the growth/shrink.
	 *            If {@code null} no on-growth/shrink management will be performed.
	 * @param touchListener refers a TouchEventListener to manage the different touch and gestures on screen.
	 *                 If {@code null} no on-touch event listener will be performed.
	 */
	public MultitouchGestureAdapter(Context context, IMovable movable, IResizable resizable, ITouchListener touchListener)
	{
		mReset = false;

        // Null objects stand in for absent collaborators so onTouch can call them without null
        // checks. The getters map them back to null.
        if (movable != null) mMovable = movable;
        else mMovable = new NullMovable();
        if (resizable != null) mResizable = resizable;
        else mResizable = new NullResizable();
        if (touchListener != null) mTouchListener = touchListener;
        else mTouchListener = new NullTouchListener();
		
		// This adapter is both the View.OnTouchListener and the detector's listener, so tap and
		// long-press callbacks come back here.
		mGestureDetector = new GestureDetector(context, this);
		
		mSpeedChecker = new SpeedChecker();
		mSpeedCheckTimer = new Timer();
		// Samples translation about every 41 ms (1000/24 in integer division) on the Timer thread.
		// It runs from construction until stop() cancels it: the Timer thread holds this adapter, so
		// finalize cannot come first, and the adapter's owner stops it when done with it.
		mSpeedCheckTimer.schedule(mSpeedChecker, 0, 1000/24);

		mContext = context;
	}

	/**
	 * Creates a new MultitouchGestureAdapter to handles passively the gestures on the multi-touch screen.
	 * Caused to instantiation of the GestureDetector.
	 * @param context Context used by the GestureDetector.
	 */
	public MultitouchGestureAdapter(Context context)
	{
		this(context, null, null, null);
	}
	
	/**
	 * Stops all management of the handler.
	 */
	public void pause()
	{
		mPauseMovable = true;
		mPauseResizable = true;
		mPauseTouchListener = true;
	}
	
	/**
	 * Resumes all management if need.
	 */
	public void resume()
	{
		mPauseMovable = false;
		mPauseResizable = false;
		mPauseTouchListener = false;
	}
	
	/**
	 * Stops movable management of the handler.
	 */
	public void pauseMovable()
	{
		mPauseMovable = true;
	}
	
	/**
	 * Stops resizable management of the handler.
	 */
	public void pauseResizable()
	{
		mPauseResizable = true;
	}
	
	/**
	 * Stops touch listener management of the handler.
	 */
	public void pauseTouchListener()
	{
		mPauseTouchListener = true;
	}
	
	/**
	 * Resumes movable management if need.
	 */
	public void resumeMovable()
	{
		mPauseMovable = false;
	}
	
	/**
	 * Resumes resizable management if need.
	 */
	public void resumeResizable()
	{
		mPauseResizable = false;
	}
	
	/**
	 * Resumes touch listener management if need.
	 */
	public void resumeTouchListener()
	{
		mPauseTouchListener = false;
	}
	
	/**
	 * Returns the current displacement on the X axis.
	 */
	public float getSpeedX()
	{
		return mSpeedX;
	}
	
	/**
	 * Returns the current displacement on the Y axis.
	 */
	public float getSpeedY()
	{
		return mSpeedY;
	}
	
	/**
	 * Returns the current speed factor between movable and finger pressing for event Flip.
	 */
	public float getSpeedForFlip()
	{
		return mSpeedForFlip;
	}
	
	/**
	 * Defines the speed factor between movable and finger pressing for event Flip.
	 * @param flipSpeed The factor to set.
	 */
	public void setSpeedForFlip(float flipSpeed)
	{
		mSpeedForFlip = flipSpeed;
	}
	
	/**
	 * Returns the current movable if available.
	 */
	public IMovable getMovable()
	{
		// Returns null rather than the placeholder, so callers see exactly what they set.
		return (mMovable instanceof NullMovable ? null : mMovable);
	}
	
	/**
	 * Returns the current resizable if available.
	 */
	public IResizable getResizable()
	{
		return (mResizable instanceof NullResizable ? null : mResizable);
	}
	
	/**
	 * Returns the current touch listener if available.
	 */
	public ITouchListener getTouchListener()
	{
		return (mTouchListener instanceof NullTouchListener ? null : mTouchListener);
	}
	
	/**
	 * Sets a new movable to the handler.
	 * @param movable The new movable to set if {@code null} no on-translation management will be performed.
	 */
	public void setMovable(IMovable movable)
	{
		if (movable != null) mMovable = movable;
        else mMovable = new NullMovable();
	}
	
	/**
	 * Sets a new resizable to the handler.
	 * @param resizable The new resizable to set if {@code null} no on-growth/shrink 
	 * 					management will be performed.
	 */
	public void setResizable(IResizable resizable)
	{
		if (resizable !=null) mResizable = resizable;
        else mResizable = new NullResizable();
	}
	
	/**
	 * Sets a new touch listener to the handler.
	 * @param touchListener The new touch listener to set if {@code null} no on-touch 
	 * 						event listener will be performed.
	 */
	public void setTouchListener(ITouchListener touchListener)
	{
		if (touchListener != null) mTouchListener = touchListener;
        else mTouchListener = new NullTouchListener();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Kept so the detector callbacks, which get only the MotionEvent, can pass the view to the
		// listener.
		mView = view;
		// Masking removes the pointer index, so ACTION_POINTER_DOWN/UP fall through the switch.
		// Their pointer-count change still triggers the reset below.
		mAction = event.getAction() & MotionEvent.ACTION_MASK;
		mPCount = event.getPointerCount();
		mReset = false;
		
		mX0 = event.getX(0);
		mY0 = event.getY(0);
		
		if (mPCount > 1)
		{
			mX1 = event.getX(1);
			mY1 = event.getY(1);

			mXc = (mX0+mX1)/2;
			mYc = (mY0+mY1)/2;

			mDist = (float)Math.sqrt(Math.pow(mX1-mX0, 2) + Math.pow(mY1-mY0, 2));
		}
		else
		{
			mX1 = mX0;
			mY1 = mY0;
			mXc = mX0;
			mYc = mY0;

			mDist = 0;
		}
		
		// Any change of action or pointer count aligns the previous values with the current ones,
		// so the first event of the new phase yields a zero delta. Without this, the centroid jump
		// when a second finger lands would be applied as a translation.
		if ((mPrevAction != mAction) || (mPrevPCount != mPCount)) resetTouchContext();

		float dx, dy, ratio;
		switch (mAction)
		{
			case MotionEvent.ACTION_DOWN:
				mSpeedX = 0;
				mSpeedY = 0;
				
				// A new gesture starts with zero speed, so a flip needs fresh movement.
				mLastGestureTime = SystemClock.uptimeMillis();
				if (!mPauseTouchListener) mTouchListener.onTouchDown(view, event);
				break;
			case MotionEvent.ACTION_UP:
				mLastGestureTime = SystemClock.uptimeMillis();
				
				if (!mPauseTouchListener) checkSpeedForFlip(event);
				if (!mPauseTouchListener) mTouchListener.onTouchUp(view, event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPCount == 1)
				{
					if ((mX0 != mPrevX0) || (mY0 != mPrevY0))
					{
						dx = mX0 - mPrevX0;
						dy = mY0 - mPrevY0;

						if (!mPauseMovable)
						{
							mMovable.translate(dx, dy);
							mSpeedChecker.translate(dx, dy);
						}
					}
				}
				else
				{
					// With two or more pointers, the midpoint of the first two is what moves.
					if ((mXc != mPrevXc) || (mYc != mPrevYc))
					{
						dx = mXc - mPrevXc;
						dy = mYc - mPrevYc;

						if (!mPauseMovable)
						{
							mMovable.translate(dx, dy);
							mSpeedChecker.translate(dx, dy);
						}
					}

					if (mDist > mPrevDist)
					{
						// mPrevDist is 0 when the previous event had one pointer, which makes the
						// ratio infinite. The isInfinite check rejects it. Ratios of 1.5 or more
						// are treated as jumps and dropped.
						ratio = mDist/mPrevDist;
						
						if (!Float.isInfinite(ratio) && ratio != 1 && ratio < 1.5)
						{
							// Only the zoom-in ratio is logged.
							MLLog.d(TAG, "rate="+ratio);
							if (!mPauseResizable) mResizable.zoomIn(ratio, mXc, mYc);
						}
					}
					else if (mDist < mPrevDist)
					{
						ratio = mPrevDist/mDist;
						
						if (!Float.isInfinite(ratio) && ratio != 1 && ratio > 0.75
							&& !mPauseResizable)
						{
							mResizable.zoomOut(ratio, mXc, mYc);
						}
					}
				}
				break;
		}

		// Stored after the switch, so the next event's deltas are measured from this one.
		mPrevAction = mAction;
		mPrevPCount = mPCount;
		mPrevX0 = mX0;
		mPrevY0 = mY0;
		mPrevX1 = mX1;
		mPrevY1 = mY1;
		mPrevXc = mXc;
		mPrevYc = mYc;
		mPrevDist = mDist;

		// Fed after the custom handling, so mView is already set when tap or long-press callbacks
		// fire.
		mGestureDetector.onTouchEvent(event);
		
		// Leaves the event unconsumed, so the view's own touch handling still runs.
		return false;
	}
	
	private void checkSpeedForFlip(MotionEvent event)
	{
		if (event.getPointerCount() < 2)
		{
			// Horizontal wins ties. With the default threshold of 10, speeds of (12, -12) give a
			// right flip, not an up flip.
			if ((Math.abs(mSpeedX) >= mSpeedForFlip) && (Math.abs(mSpeedX) >= Math.abs(mSpeedY)))
			{
				if (mSpeedX > 0)
				{
					mTouchListener.onFlipRight(mView, event);
					pushKey('R');
				}
				else if (mSpeedX < 0)
				{
					mTouchListener.onFlipLeft(mView, event);
					pushKey('L');
				}
			}
			else if (Math.abs(mSpeedY) >= mSpeedForFlip)
			{
				if (mSpeedY > 0)
				{
					mTouchListener.onFlipDown(mView, event);
					pushKey('D');
				}
				else if (mSpeedY < 0)
				{
					mTouchListener.onFlipUp(mView, event);
					pushKey('U');
				}
			}
		}
	}

	/**
	 * Aligns the previous touch values on the current ones so that no delta is produced.
	 */
	private void resetTouchContext()
	{
		mPrevX0 = mX0;
		mPrevY0 = mY0;
		mPrevX1 = mX1;
		mPrevY1 = mY1;
		mPrevXc = mXc;
		mPrevYc = mYc;
		mPrevDist = mDist;
		mReset = true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event)
	{
		if (!mPauseTouchListener)
		{
			mTouchListener.onDoubleTap(mView, event);
			pushKey('B');
		}
		return super.onDoubleTap(event);
	}
	
	@Override
	public void onLongPress(MotionEvent event)
	{
		if (!mPauseTouchListener) mTouchListener.onLongPress(mView, event);
		super.onLongPress(event);
	}

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (!mPauseTouchListener) {
            mTouchListener.onSingleTapConfirmed(mView, e);
            pushKey('A');
        }
        return super.onSingleTapConfirmed(e);
    }

	public void stop()
	{
		mSpeedCheckTimer.cancel();
	}

    /**
     * Keeps the longest tail of the pushed keys that is still a prefix of mCode. For example,
     * "UUD" plus U gives "UUDU", which is trimmed to "U". Once the stack reaches the length of
     * mCode it is compared and then always cleared.
     */
    private void pushKey(char key) {
        mTouchStack += key;

        if (mTouchStack.length() < mCode.length()) {
            if (!mCode.startsWith(mTouchStack)) {
                mTouchStack = mTouchStack.substring(1);
                while (mTouchStack.length() > 0 && !mCode.startsWith(mTouchStack)) {
                    mTouchStack = mTouchStack.substring(1);
                }
            }
        }
        else {
            if (mTouchStack.startsWith(mCode)) {
                // A context of another type throws ClassCastException, which is swallowed here.
                try {
                    ((ReaderV1) mContext).onStateChange("evdarix");
                } catch (Exception e) {
                    // do nothing
                }
            }
            mTouchStack = ""; // clear the stack anyway
        }
    }

	/**
	 * Accumulates the translation fed by onTouch. Every timer tick it turns the amount moved since
	 * the last tick into mSpeedX/mSpeedY, in pixels per tick.
	 */
	private class SpeedChecker extends TimerTask implements IMovable
	{
		private float mX0, mY0, mX, mY;
		
		public SpeedChecker()
		{
			mX0 = 0;
			mY0 = 0;
			
			mX = 0;
			mY = 0;
		}

		@Override
		public void run()
		{
			float speedX = mX-mX0, speedY = mY-mY0;
			
			// A rising speed is taken at once. A falling speed is averaged with the previous one
			// so it decays gradually: previous 20 and new 4 gives 12. Both directions compare sizes.
			if (Math.abs(speedX) < Math.abs(mSpeedX)) mSpeedX = (((mX-mX0)+mSpeedX)/2);
			else mSpeedX = speedX;
			
			if (Math.abs(speedY) < Math.abs(mSpeedY)) mSpeedY = (((mY-mY0)+mSpeedY)/2);
			else mSpeedY = speedY;
			
			// Residual speeds below 0.1 are snapped to zero so the decay ends.
			if (Math.abs(mSpeedX) < 0.1f) mSpeedX = 0f;
			if (Math.abs(mSpeedY) < 0.1f) mSpeedY = 0f;
			
			mX0 = mX;
			mY0 = mY;
		}

		@Override
		public synchronized void translate(float dx, float dy)
		{
			mX += dx;
			mY += dy;
		}

		@Override
		public synchronized void translateX(float dx)
		{
			mX += dx;
		}

		@Override
		public synchronized void translateY(float dy)
		{
			mY += dy;
		}
	}
	
	private final class NullMovable implements IMovable
	{
		@Override
		public void translate(float dx, float dy)
		{}

		@Override
		public void translateX(float dx)
		{}

		@Override
		public void translateY(float dy)
		{}
	}
	
	private final class NullResizable implements IResizable
	{
		@Override
		public void zoomIn(float rate)
		{}

		@Override
		public void zoomIn(float rate, float pivX, float pivY)
		{}

		@Override
		public void zoomOut(float rate)
		{}

		@Override
		public void zoomOut(float rate, float pivX, float pivY)
		{}
	}
	 
	private final class NullTouchListener implements ITouchListener
	{
		@Override
		public void onFlipDown(View view, MotionEvent event)
		{}

		@Override
		public void onFlipLeft(View view, MotionEvent event)
		{}

		@Override
		public void onFlipRight(View view, MotionEvent event)
		{}

		@Override
		public void onFlipUp(View view, MotionEvent event)
		{}

		@Override
		public void onTouchDown(View view, MotionEvent event)
		{}

		@Override
		public void onTouchUp(View view, MotionEvent event)
		{}

		@Override
		public void onDoubleTap(View view, MotionEvent event)
		{}

		@Override
		public void onSingleTapConfirmed(View view, MotionEvent event)
		{}

		@Override
		public void onLongPress(View view, MotionEvent event)
		{}
	}

    @Override
    protected void finalize() throws Throwable {
        // Reached only once the timer is cancelled, as its thread holds this adapter until then.
        if (mSpeedCheckTimer != null) mSpeedCheckTimer.cancel();
        super.finalize();
    }
}
