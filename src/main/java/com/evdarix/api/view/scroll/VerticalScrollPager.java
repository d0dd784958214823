/*
 * Turns a ScrollView into a pager whose stops sit at whole multiples of the view height below the
 * content's top padding. onTouch receives the touch events: a fast vertical swipe moves one page,
 * and any other release snaps to the nearest page. A Scroller, stepped by a self-reposting
 * runnable, animates each move. Separately, a java.util.Timer samples scrollY every 25 ms on its
 * own thread and tells the listener, from that thread, when scrolling starts and stops; stop()
 * ends that sampling.
 */
package com.evdarix.api.view.scroll;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalScrollPager extends ScrollPager {
    private static final String             TAG             = "MLKit";

    /**
     * Scroller for animated transition
     */
    private Scroller                        mScroller;

    /**
     * Scroll per page
     */
    private ScrollView                      mScrollView;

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
     * Recent scroll Y positions
     */
    private ArrayList<Float>                mYs             = new ArrayList<Float>();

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
    public VerticalScrollPager(ScrollView scrollView, ViewGroup contentView, boolean log) {
        // Variables
        mScrollView = scrollView;
        mContentView = contentView;

        // With an overshoot tension of 0.5, a snap passes its target slightly before settling.
        mScroller = new Scroller(mScrollView.getContext(), new OvershootInterpolator(0.5f));
        mTimer = new Timer();
        // The task starts at once and repeats every 25 ms on the timer thread, which is also where
        // the listener callbacks below run.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Thread.currentThread().setName("VerticalScrollPager.TimerTask");

                // Remove first
                if (mYs.size() > 10) {
                    // The oldest sample is removed before the newest is added, so the window
                    // settles at 11 samples, about 250 ms.
                    mYs.remove(0);
                }

                // Stop on destroy
                if (((Activity) mScrollView.getContext()).isFinishing()) {
                    // The scroll view's context must be an Activity for this cast. Once it is
                    // finishing, the task cancels itself.
                    cancel();
                    return;
                }

                float y = mScrollView.getScrollY();
                mYs.add(y);

                int size = mYs.size();

                if (!mScrolling) {
                    // Two last with different Y
                    if (size >= 2 && mYs.get(size - 1).equals(mYs.get(size - 2)) == false) {
                        // Movement is detected from just the two newest samples, for example 300
                        // followed by 340.
                        mScrolling = true;

                        // Scroll started
                        if (mListener != null) {
                            mListener.onScrollStarted();
                        }
                    }
                } else {
                    // All same Y : scrolling stopped
                    if (size >= 2) {
                        // Stopping needs the whole window equal to its oldest sample, so the
                        // content must rest for roughly a quarter second before the finish is
                        // reported.
                        boolean scrolling = false;

                        float v = mYs.get(0);

                        for (int i = 1; i < size; ++i) {
                            if (v != mYs.get(i)) {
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
        // Flings go through onFling below and move one page each.
        mGestureDetector = new GestureDetector(new ScrollPagerGestureDetector());

        mTask = new Runnable() {
            @Override
            public void run() {
                mScroller.computeScrollOffset();
                // startScroll is given the Y values in its X slots, so getCurrX() carries the
                // vertical position here.
                mScrollView.scrollTo(0, mScroller.getCurrX());
                if (!mScroller.isFinished()) {
                    mScrollView.post(this);
                }
            }
        };
    }

    public VerticalScrollPager(ScrollView scrollView, ViewGroup contentView) {
        this(scrollView, contentView, false);
    }

    /**
     * Scrolling started
     *
     * @return true if scrolling
     */
    public boolean isScrolling() {
        // This is the timer's view of motion, so it trails the real start by up to 25 ms and the
        // real stop by about a quarter second.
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
        // The page size defaults to the scroll view's current height.
        setCurrentPage(page, mScrollView.getHeight());
    }

    /**
     * Set current page
     *
     * @param page
     *            The page number
     */
    public void setCurrentPage(int page, int pageHeight) {
        // Stop current scroll
        mScroller.forceFinished(true);
        // Ending the current animation and its pending step first prevents two runnable chains
        // from scrolling at once.
        mScrollView.removeCallbacks(mTask);

        // Seek page
        int top = mContentView.getPaddingTop();
        int bottom = mContentView.getHeight() - mContentView.getPaddingBottom();
        // topMax is the last scrollY that still shows content: with bottom 2000 and a page height
        // of 800 it is 1200.
        int topMax = bottom - pageHeight;
        int currY = mScrollView.getScrollY();
        int nextY = top + page * pageHeight;

        // Scroll
        mScroller.startScroll(currY, 0, Math.max(Math.min(topMax, nextY), top) - currY, 0, 0);
        mScrollView.post(mTask);

        // Save page
        mCurrPage = page;

        // mCurrPage keeps the requested page even if clamping stopped short, and the listener is
        // called unconditionally.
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
        // Any touch stops a snap in progress so the user can grab the content; a fling detected
        // next starts its own animation.
        mScroller.forceFinished(true);
        mScrollView.removeCallbacks(mTask);

        if (mGestureDetector.onTouchEvent(event)) {
            // The fling handler has already scrolled and updated the page, so no release snap is
            // needed.
            return true;
        }

        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            int height = mScrollView.getHeight();

            // Seek page
            final int top = mContentView.getPaddingTop();
            final int bottom = mContentView.getHeight() - mContentView.getPaddingBottom();
            final int topMax = bottom - height;
            final int currY = mScrollView.getScrollY();
            // Half a height is added so the division rounds to the nearest page: with height 800,
            // top 0 and currY 1300, (1300 + 400) / 800 = 2.
            final int currPage = (currY + height / 2 - top) / height;
            final int nextY = top + currPage * height;

            // The listener is called only when the rounded page differs from the stored one.
            if (mCurrPage != currPage) {
                mCurrPage = currPage;

                if (mListener != null) {
                    mListener.onCurrentPageChange(mCurrPage);
                }
            } else {
                mCurrPage = currPage;
            }

            // Scroll
            mScroller.startScroll(currY, 0, Math.max(Math.min(topMax, nextY), top) - currY, 0, 500);
            mScrollView.post(mTask);

            // Consuming the release stops the ScrollView from starting its own fling over the
            // snap.
            return true;
        }

        // Unhandled events fall through to the ScrollView's own dragging.
        return false;
    }

    /**
     * Stop scrollpager
     */
    public void stop() {
        // Stop timer
        if (mTimer != null) {
            // Timer.cancel stops its thread permanently. The null check and reset make repeated
            // calls, including from finalize(), harmless.
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Stop timer
        if (mTimer != null) {
            // Repeats stop()'s shutdown for a pager that is collected while its timer is still
            // running.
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
            // Targets come from the stored page rather than the scroll position, so an accepted
            // fling shifts exactly one page.
            try {
                // Constants
                int height = mScrollView.getHeight();
                int top = mContentView.getPaddingTop();
                int bottom = mContentView.getHeight() - mContentView.getPaddingBottom();
                int topMax = bottom - height;
                int nextY = top + (mCurrPage + 1) * height;
                int prevY = top + (mCurrPage - 1) * height;
                int currY = mScrollView.getScrollY();

                // Bottom to top : next page
                if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    // Ensure page number is correct
                    if (nextY <= topMax + height / 2) {
                        // Moving down is allowed while the next page starts no more than half a
                        // height past topMax. With topMax 1200 and height 800, page 2 (1600) is
                        // accepted and page 3 (2400) is not.
                        mCurrPage++;

                        if (mListener != null) {
                            mListener.onCurrentPageChange(mCurrPage);
                        }

                        // Scroll
                        mScroller.startScroll(currY, 0, Math.max(Math.min(topMax, nextY), top) - currY, 0, 500);
                        mScrollView.post(mTask);

                        return true;
                    }
                }

                // Top to bottom : prev page
                else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    // Ensure page number is correct
                    if (prevY >= top) {
                        // prevY >= top requires mCurrPage to be at least 1, so an upward fling
                        // from page 0 is ignored.
                        mCurrPage--;

                        if (mListener != null) {
                            mListener.onCurrentPageChange(mCurrPage);
                        }

                        // Scroll
                        mScroller.startScroll(currY, 0, Math.max(Math.min(topMax, prevY), top) - currY, 0, 500);
                        mScrollView.post(mTask);

                        return true;
                    }
                }
            } catch (Exception e) {
                // nothing
            }

            // Slow or short swipes, refused moves and exceptions caught above all end here;
            // onTouch can then fall back to snapping on release.
            return false;
        }

    }
}
