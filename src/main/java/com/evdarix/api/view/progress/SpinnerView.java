/*
 * Shows a spinner bitmap and turns it in twelve 30-degree steps. Once the bitmap has loaded, a
 * java.util.Timer fires about every 83 ms. Each tick only posts a runnable to a Handler, so the
 * step counter changes on the Handler's thread. The image matrix override prepends a rotation for
 * the current step to whatever matrix it is given. If the bitmap becomes null, the runnable
 * cancels the timer and the spin ends.
 */
package com.evdarix.api.view.progress;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;

import com.evdarix.api.util.asset.AssetReader;
import com.evdarix.api.view.image.ImageViewBase;

import java.util.Timer;
import java.util.TimerTask;

public class SpinnerView extends ImageViewBase {
    private static final String TAG = "MLKit";

    /**
     * Spinner 12 steps
     */
    private int             mRotateStep = 0;

    /**
     * Rotate timer
     */
    private Timer           mTimer;

    /**
     * Animation task
     */
    private RotateTask      mRotateTask;

    /**
     * Spinner is running
     */
    private boolean         mRunning    = false;

    /**
     * Synchronized updates from timer
     */
    private Handler         mHandler    = new Handler();

    /**
     * Construct a new image view
     *
     * @param context
     *            The context
     */
    public SpinnerView(Context context) {
        this(context, Color.BLACK);
    }

    /**
     * Construct a new image view
     *
     * @param context
     *            The context
     */
    public SpinnerView(Context context, int color) {
        super(context);

        // Disable auto update. Image is definitive
        setAutoUpdate(false);

        // Initialize rotate
        mRotateTask = new RotateTask();
        mTimer = new Timer();

        // Only an exact Color.WHITE picks the white asset; every other colour, the default black
        // included, gets the black one.
        if (color == Color.WHITE) {
            setImageBitmap(AssetReader.getBitmap(getContext(), "evdarix/spinner-white.png"));
        } else {
            setImageBitmap(AssetReader.getBitmap(getContext(), "evdarix/spinner-black.png"));
        }
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        Matrix m = new Matrix();
        if (getBitmap() != null) {
            float w = getBitmap().getWidth();
            float h = getBitmap().getHeight();
            // Integer math gives whole degrees: step 5 turns 5 * 360 / 12 = 150 degrees around the
            // bitmap centre.
            m.postRotate(mRotateStep * 360 / 12, w / 2, h / 2);
        }
        // postConcat applies the given matrix after the rotation, so the spin happens in bitmap
        // coordinates before any scaling or placement.
        m.postConcat(matrix);
        super.setImageMatrix(m);
    }

    @Override
    protected void onBitmapLoaded(boolean fixed) {
        super.onBitmapLoaded(fixed);

        // Start animation
        if (!mRunning && getBitmap() != null) {
            // The first tick comes with no delay, then every 1000 / 12 = 83 ms in integer math, so
            // twelve steps make roughly one turn per second.
            mTimer.schedule(mRotateTask, 0, 1000 / 12);
        }
    }

    protected class RotateTask extends TimerTask {
        /**
         * Rotation runnable
         */
        protected Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // Destroy ?
                if (getBitmap() == null) {
                    mRunning = false;
                    mTimer.cancel();
                } else {
                    // Rotate one step
                    mRotateStep = (mRotateStep + 1) % 12;

                    // Apply transformation
                    computeMatrix();
                }
            }
        };

        @Override
        public void run() {
            // This runs on the timer thread. The Handler was created while the view was being
            // constructed, so the posted step runs on that thread's looper.
            mHandler.post(mRunnable);
        }
    }
}
