/*
 * Turns a HorizontalScrollView into a pager whose stops sit at whole multiples of the view width
 * past the content's left padding. Touch events arrive through onTouch: a fast swipe moves one
 * page, and any other release snaps to the nearest page. Each move is animated by a Scroller,
 * driven by a runnable that reposts itself on the view. Separately, a java.util.Timer samples the
 * scroll position every 25 ms on its own thread and reports scroll start and finish to the
 * listener from there; stop() ends that sampling.
 */
package com.evdarix.api.view.scroll;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HorizontalScrollPager extends ScrollPager {
    private static final String             TAG             = "MLKit";

    /**
     * Scroller for animated transition
     */
    private Scroller                        mScroller;

    /**
     * Scroll per page
     */
    private HorizontalScrollView            mScrollView;

    /**
     * Scroll view content
     */
    private ViewGroup                       mContentView;

    /**
     * Polls the scroll position
     */
    private Timer                           mTimer;

    /**
     * Scroll animation step
     */
    private Runnable                        mTask;

    /**
     * Scroller is started
     */
    private boolean                         mScrolling      = false;

    /**
     * Recent scroll X positions
     */
    private ArrayList<Float>                mXs             = new ArrayList<Float>();

    /**
     * Current page
     */
    private int                             mCurrPage       = 0;

    /**
     * Gesture detector
     */
    private GestureDetector                 mGestureDetector;

    /**
     * Message listener
     */
    private IScrollListener                 mListener       = null;

    /**
     * Constructor
     *
     * @param scrollView
     *            The scroll view
     * @param contentView
     *            The scroll view content
     */
    public HorizontalScrollPager(HorizontalScrollView scrollView, ViewGroup contentView, boolean log) {
        // Variables
        mScrollView = scrollView;
        mContentView = contentView;

        // An overshoot tension of 0.5 lets a snap run slightly past its target and then settle
        // back.
        mScroller = new Scroller(mScrollView.getContext(), new OvershootInterpolator(0.5f));
        mTimer = new Timer();
        // This runs on the timer's own thread every 25 ms, so the listener callbacks below arrive
        // off the UI thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Thread.currentThread().setName("HorizontalScrollPager.TimerTask");

                // Remove first
                if (mXs.size() > 10) {
                    // Trimming happens before the add, so after warm-up the window holds 11
                    // samples, about a quarter second of positions.
                    mXs.remove(0);
                }

                // Stop on destroy
                if (((Activity) mScrollView.getContext()).isFinishing()) {
                    // The cast needs the scroll view's context to be an Activity. Once that
                    // Activity is finishing, this task cancels itself and no more samples are
                    // taken.
                    cancel();
                    return;
                }

                float x = mScrollView.getScrollX();
                mXs.add(x);

                int size = mXs.size();

                if (!mScrolling) {
                    // Two last with different X
                    if (size >= 2 && mXs.get(size - 1).equals(mXs.get(size - 2)) == false) {
                        // Scrolling is flagged as soon as the two newest samples differ, for
                        // example 120 followed by 135.
                        mScrolling = true;

                        // Scroll started
                        if (mListener != null) {
                            mListener.onScrollStarted();
                        }
                    }
                } else {
                    // All same X : scrolling stopped
                    if (size >= 2) {
                        // Finish is reported only when every sample in the window equals the
                        // oldest one, so the position must stay still for about a quarter second.
                        boolean scrolling = false;

                        float v = mXs.get(0);

                        for (int i = 1; i < size; ++i) {
                            if (v != mXs.get(i)) {
                                scrolling = true;
                                break;
                            }
                        }

                        if (!scrolling) {
                            mScrolling = false;

                            // Scroll finished
                            if (mListener != null) {
                                mListener.onScrollFinished();
                            }
                        }
                    }
                }
            }
        }, 0, 25);
        // Flings recognised by this detector move exactly one page; see onFling.
        mGestureDetector = new GestureDetector(new ScrollPagerGestureDetector());

        // Each run advances the Scroller, applies its X and reposts itself until the Scroller
        // finishes, giving one step per pass of the view's message queue.
        mTask = new Runnable() {
            @Override
            public void run() {
                mScroller.computeScrollOffset();
                mScrollView.scrollTo(mScroller.getCurrX(), 0);
                if (!mScroller.isFinished()) {
                    mScrollView.post(this);
                }
            }
        };
    }

    public HorizontalScrollPager(HorizontalScrollView scrollView, ViewGroup contentView) {
        this(scrollView, contentView, false);
    }

    /**
     * Scrolling started
     *
     * @return true if scrolling
     */
    public boolean isScrolling() {
        // This follows the timer's sampling, so it can lag real movement by one 25 ms tick on
        // start and by about a quarter second on finish.
        return mScrolling;
    }

    /**
     * @param listener
     *            The message listenet
     */
    public void setListener(IScrollListener listener) {
        mListener = listener;
    }

    /**
     * @return The scroll current page
     */
    public int getCurrentPage() {
        return mCurrPage;
    }

    /**
     * Set current page
     *
     * @param page
     *            The page number
     */
    public void setCurrentPage(int page) {
        setCurrentPage(page, mScrollView.getWidth());
    }

    /**
     * Set current page
     *
     * @param page
     *            The page number
     */
    public void setCurrentPage(int page, int displayWidth) {
        // Stop current scroll
        mScroller.forceFinished(true);
        // Stop any running animation and remove a pending step first, so that two chains of mTask
        // never fight over the position.
        mScrollView.removeCallbacks(mTask);

        // Seek page
        int left = mContentView.getPaddingLeft();
        int right = mContentView.getWidth() - mContentView.getPaddingRight();
        // leftMax is the last X that still shows content: with right at 1000 and a width of 400 it
        // is 600.
        int leftMax = right - displayWidth;
        int currX = mScrollView.getScrollX();
        int nextX = left + page * displayWidth;

        // Scroll
        mScroller.startScroll(currX, 0, Math.max(Math.min(leftMax, nextX), left) - currX, 0, 0);
        mScrollView.post(mTask);

        // Save page
        mCurrPage = page;

        // The stored page is the requested one even when the clamp moved the view elsewhere, and
        // the listener is told every time, whether or not the page changed.
        if (mListener != null) {
            mListener.onCurrentPageChange(mCurrPage);
        }
    }

    /**
     * Touch event
     *
     * @param view
     *            The view
     * @param event
     *            The motion event
     * @return true If event handled
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch event first stops any snap in flight, so a finger can catch the content
        // mid-animation; a fling then starts a fresh animation.
        mScroller.forceFinished(true);
        mScrollView.removeCallbacks(mTask);

        // A recognised fling has already started its scroll and updated the page, so the release
        // snap below is skipped.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            int width = mScrollView.getWidth();

            if (width == 0) {
                // Returning early before layout keeps the page computation below from dividing by
                // a zero width.
                return false;
            }

            // Seek page
            final int left = mContentView.getPaddingLeft();
            final int right = mContentView.getWidth() - mContentView.getPaddingRight();
            final int leftMax = right - width;
            final int currX = mScrollView.getScrollX();
            // Adding half a width rounds to the nearest page: with width 400, left 0 and currX
            // 650, (650 + 200) / 400 = 2.
            final int currPage = (currX + width / 2 - left) / width;
            final int nextX = left + currPage * width;

            // The listener hears only real page changes here; the else branch just reassigns the
            // same value.
            if (mCurrPage != currPage) {
                mCurrPage = currPage;

                if (mListener != null) {
                    mListener.onCurrentPageChange(mCurrPage);
                }
            } else {
                mCurrPage = currPage;
            }

            // Scroll
            mScroller.startScroll(currX, 0, Math.max(Math.min(leftMax, nextX), left) - currX, 0, 500);
            mScrollView.post(mTask);

            // Consuming the release keeps the HorizontalScrollView from running its own fling once
            // the snap has begun.
            return true;
        }

        // Other events pass through to the scroll view, which drags the content itself.
        return false;
    }

    /**
     * Stop scrollpager
     */
    public void stop() {
        // Stop timer
        if (mTimer != null) {
            // Cancelling the Timer ends its thread and the sampling for good. Setting the field to
            // null makes a second stop() or finalize() do nothing.
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Stop timer
        if (mTimer != null) {
            // Same shutdown as stop(), for a pager that is collected without stop() having been
            // called.
            mTimer.cancel();
            mTimer = null;
        }

        super.finalize();
    }

    /**
     * Scroll pager gesture detector
     */
    protected class ScrollPagerGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum swipe distance in pixel
         */
        private static final int SWIPE_MIN_DISTANCE         = 5;

        /**
         * Minimum swipe displacement speed
         */
        private static final int SWIPE_THRESHOLD_VELOCITY   = 300;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Targets come from mCurrPage, not from the scroll position, so an accepted fling
            // moves exactly one page from the stored page.
            try {
                // Constants
                int width = mScrollView.getWidth();
                int left = mContentView.getPaddingLeft();
                int right = mContentView.getWidth() - mContentView.getPaddingRight();
                int leftMax = right - width;
                int nextX = left + (mCurrPage + 1) * width;
                int prevX = left + (mCurrPage - 1) * width;
                int currX = mScrollView.getScrollX();

                // Right to left : next page
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Ensure page number is correct
                    if (nextX <= leftMax + width / 2) {
                        // The next page is allowed while its start lies at most half a width past
                        // leftMax. With leftMax 600 and width 400, page 2 (800) passes and page 3
                        // (1200) does not.
                        mCurrPage++;

                        if (mListener != null) {
                            mListener.onCurrentPageChange(mCurrPage);
                        }

                        // Scroll
                        mScroller.startScroll(currX, 0, Math.max(Math.min(leftMax, nextX), left) - currX, 0, 500);
                        mScrollView.post(mTask);

                        return true;
                    }
                }

                // Left to right : prev page
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Ensure page number is correct
                    if (prevX >= left) {
                        // prevX >= left holds only when mCurrPage is at least 1, so a backward
                        // fling from page 0 is refused.
                        mCurrPage--;

                        if (mListener != null) {
                            mListener.onCurrentPageChange(mCurrPage);
                        }

                        // Scroll
                        mScroller.startScroll(currX, 0, Math.max(Math.min(leftMax, prevX), left) - currX, 0, 500);
                        mScrollView.post(mTask);

                        return true;
                    }
                }
            } catch (Exception e) {
                // nothing
            }

            // This is reached for slow or short swipes, for refused page moves and after any
            // exception caught above; onTouch may then snap on release instead.
            return false;
        }

    }
}
