/*
 * Runs a one-dimensional tween: start builds a Tween, whose constructor reports onStart with the
 * start value and starts a countdown ticking about every 41 ms. Each tick maps elapsed time
 * through the interpolator to a value for onUpdate; the countdown's end sets the target value and
 * calls onFinish, while stop cancels a running tween and calls onInterrupted instead.
 */
package com.evdarix.old.graphics.interactions;

import android.os.CountDownTimer;
import android.view.animation.Interpolator;

/**
 * Handles one dimensional tween animations.
 *
 */
public class Tweener 
{
	public static Tween start(float start, float stop, int duration, Interpolator interpolator, ITweenListener tweensListener)
	{
		return new Tween(start, stop, duration, interpolator, tweensListener);
	}
	
	public static void stop(Tween tween)
	{
		tween.stop();
	}
	
	public static class Tween
	{
		private float mFrom, mTo, mCurrent;
		private int mDuration, mFPS;
		private TweenTimer mTimer;
		private Interpolator mInterpolator;
		private ITweenListener mListener;
		private Boolean mRunning;
		
		private Tween(float from, float to, int duration, Interpolator interpolator, ITweenListener listener)
		{
			if (listener != null) mListener = listener;
            else mListener = new NullTweenListener();
			mFrom = from;
			mTo = to;
			mDuration = duration;
			mInterpolator = interpolator;
			mCurrent = from;			
			mFPS = 24;
			
			mTimer = new TweenTimer(mDuration, 1000/mFPS);
			mRunning = true;
			
			mListener.onStart(mCurrent);
			mTimer.start();
		}
		
		private void stop()
		{
			// Both stop and the countdown's end clear mRunning, so onInterrupted fires at most
			// once and never after onFinish.
			if (mRunning)
			{
				mTimer.cancel();
				mRunning = false;
				mListener.onInterrupted(mCurrent);
			}
		}
		
		public Boolean isRunning()
		{
			return mRunning;
		}
		
		public float getValue()
		{
			return mCurrent;
		}
		
		private class TweenTimer extends CountDownTimer
		{
			public TweenTimer(long millisInFuture, long countDownInterval)
			{
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish()
			{
				mRunning = false;
				mCurrent = mTo;
				mListener.onFinish(mCurrent);
			}

			@Override
			public void onTick(long time)
			{
				// The tick passes the milliseconds left, so the elapsed fraction is (duration -
				// time)/duration: with duration 1000, 750 ms left and a linear interpolator from 0
				// to 100, the value is 25.
				mCurrent = mFrom + ((mTo-mFrom)*mInterpolator.getInterpolation(((float)(mDuration-time))/mDuration));
				mListener.onUpdate(mCurrent);
			}
		}
	}
	
	
	private static class NullTweenListener implements ITweenListener
	{

		@Override
		public void onFinish(float amount)
		{}

		@Override
		public void onInterrupted(float amount)
		{}

		@Override
		public void onStart(float amount)
		{}

		@Override
		public void onUpdate(float amount)
		{}
	}
}
