/*
 * Shows a bitmap decoded from the "spinner.png" asset and turns it in twelve steps on a timer. A
 * Timer thread runs RotateTask, which posts to a Handler so the step counter and image matrix
 * change on the view's thread. getImageViewMatrix rotates the bitmap about its centre by step
 * times 30 degrees, then applies the base and supplementary matrices. The timer starts when a
 * bitmap with non-null contents is set and stops in clear().
 */
package com.evdarix.old.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

import com.evdarix.api.util.log.MLLog;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SpinnerViewBase extends ImageViewTouchBase {

	private static final String					TAG	= "MLReader";

	protected class RotateTask extends TimerTask {

		protected Runnable	mRunnable	= new Runnable() {

											public void run() {
												// Wraps 11 back to 0, so the angle stays between 0
												// and 330 degrees.
												mRotateStep = ( mRotateStep + 1 ) % 12;
												setImageMatrix( getImageViewMatrix() );
											}
										};

		public void run() {
			// Posting moves the matrix update off the Timer thread onto the Handler's thread.
			mHandler.post( mRunnable );
		}

	}

	public SpinnerViewBase( Context context ) {
		super( context );
		InputStream is = readResource( "spinner.png" );
		Bitmap b = BitmapFactory.decodeStream( is );
		mRotateTask = new RotateTask();
		setImageBitmapResetBase( b, true );
	}

	private int			mRotateStep	= 0;
	private Handler		mHandler	= new Handler();
	private RotateTask	mRotateTask;
	private Timer		mTimer;

	@Override
	public void setImageRotateBitmapResetBase( RotateBitmap bitmap, boolean resetSupp ) {
		if ( mTimer == null && bitmap.getBitmap() != null ) {
			mTimer = new Timer( );
			// The period is 1000 / 12 = 83 ms with integer division, so twelve steps make about
			// one turn per second. The null check starts the timer only once; a task cancelled by
			// clear() cannot be scheduled again, so each new timer gets a new one.
			mRotateTask = new RotateTask( );
			mTimer.schedule( mRotateTask, 0, 1000 / 12 );
		}
		super.setImageRotateBitmapResetBase( bitmap, resetSupp );
	}

	@Override
	protected void getProperBaseMatrix( RotateBitmap bitmap, Matrix matrix ) {
		float viewWidth = getWidth( );
		float viewHeight = getHeight( );

		float w = bitmap.getWidth( );
		float h = bitmap.getHeight( );

		matrix.reset( );
		// Capping at 0.75 keeps the spinner at most three quarters of the view; a 100x100 bitmap
		// in a 400x200 view gets scale 0.75 and offsets 162.5 and 62.5.
		float widthScale = Math.min( viewWidth / w, 0.75f );
		float heightScale = Math.min( viewHeight / h, 0.75f );
		float scale = Math.min( widthScale, heightScale );
		matrix.postConcat( bitmap.getRotateMatrix( ) );
		matrix.postScale( scale, scale );
		matrix.postTranslate( ( viewWidth - w * scale ) / 2F, ( viewHeight - h * scale ) / 2F );
	}

	@Override
	public void clear( ) {
		if ( mTimer != null ) {
			mTimer.cancel( );
			mTimer = null;
		}
		super.clear( );
	}

	protected InputStream readResource( String href ) {
		InputStream is = null;
		try {
			is = getContext( ).getAssets( ).open( href );
		} catch ( Exception e ) {
			MLLog.e( TAG, e.toString( ) );
		}
		return is;
	}

	@Override
	protected Matrix getImageViewMatrix() {
		// Starting from identity keeps rotations from piling up across calls.
		mDisplayMatrix.set( new Matrix() );
		if ( mBitmapDisplayed != null && mBitmapDisplayed.getBitmap() != null ) {
			float bitmapWidth = mBitmapDisplayed.getBitmap().getWidth();
			float bitmapHeight = mBitmapDisplayed.getBitmap().getHeight();
			mDisplayMatrix.postRotate( ( mRotateStep * 360 ) / 12, bitmapWidth / 2F, bitmapHeight / 2F );
		}
		mDisplayMatrix.postConcat( mBaseMatrix );
		mDisplayMatrix.postConcat( mSuppMatrix );
		return mDisplayMatrix;
	}

}
