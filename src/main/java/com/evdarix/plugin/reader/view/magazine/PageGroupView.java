/*
 * Lays out one or more page views side by side in a fixed box and zooms and pans the whole group
 * by running a scale-plus-translate view animation on it. setBoxSize gives each page an equal
 * share of the box width, and onLayout places the pages in list order. Zoom and translation live
 * in mZoom, mTranslateX and mTranslateY. setZoom, toggleZoom and setTranslate change them,
 * translateAfterZoom and fixTranslate correct them against the box and the page paddings, and
 * applyZoomAndTranslate turns them into an animation that starts from the last applied values. At
 * zoom 1, taps and long presses go to the page under the x coordinate.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.content.res.Configuration;
import android.os.Build;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.evdarix.plugin.reader.model.material.Page;

import java.util.ArrayList;

public class PageGroupView extends FrameLayout {
    private static final String TAG = "MLReader";

    // Pages
    private ArrayList<PageView> mPageViews = new ArrayList<PageView>();

    // Box size
    private int mBoxWidth = 0;
    /**
     * Size of the whole group in pixels. setBoxSize splits it evenly across the pages, and it is
     * the unzoomed reference in all zoom and translate math.
     */
    private int mBoxHeight = 0;

    // Zoom and translate
    private float mZoom = 1;
    /**
     * Current zoom and translation in box pixels, where zoom 1 fits the box. setZoom, toggleZoom
     * and setTranslate write them, and so does the end of a timed animation.
     */
    private float mTranslateX = 0;
    private float mTranslateY = 0;
    private float mStartZoom = 1;
    /**
     * Values last handed to an animation. Each new animation starts from them, so it continues
     * from where the previous one left the view.
     */
    private float mStartTranslateX = 0;
    private float mStartTranslateY = 0;

    // Animating
    private boolean mAnimating = false;

    // Parent
    private MagazineViewController mMagazineView;

    /**
     * Constructor
     *
     * @param magazineView
     */
    protected PageGroupView(MagazineViewController magazineView) {
        super(magazineView.getContext());

        mMagazineView = magazineView;
    }

    /**
     * Get corresponding first page
     *
     * @return
     */
    protected Page getFirstPage() {
        return getFirstPageView().getPage();
    }

    /**
     * Get corresponding last page
     *
     * @return
     */
    protected Page getLastPage() {
        return getLastPageView().getPage();
    }

    /**
     * Get corresponding first page view
     *
     * @return
     */
    protected PageView getFirstPageView() {
        // Throws if no page view has been added yet; getLastPageView does the same.
        return mPageViews.get(0);
    }

    /**
     * Get corresponding last page view
     *
     * @return
     */
    protected PageView getLastPageView() {
        return mPageViews.get(mPageViews.size() - 1);
    }

    /**
     * Get parent view
     *
     * @return
     */
    protected MagazineViewController getMagazineView() {
        return mMagazineView;
    }

    /**
     * Add page
     *
     * @param page
     */
    protected void addPage(Page page) {
        addPageView(new PageView(this, page));
    }

    /**
     * Add page view
     *
     * @param pageView
     */
    protected void addPageView(PageView pageView) {
        // The back link is set before the view is added, because the page's padding, tile set and
        // image manager are reached through the group.
        pageView.setGroupView(this);
        mPageViews.add(pageView);
        addView(pageView);
    }

    /**
     * Remove all page views
     */
    protected void removePageViews() {
        // Each view is detached from the layout and its group link cleared, then the list is
        // emptied, so the group can be refilled with addPageView.
        for (PageView pageView : mPageViews) {
            removeView(pageView);
            pageView.setGroupView(null);
        }
        mPageViews.clear();
    }

    protected ArrayList<PageView> getPageViews() {
        return mPageViews;
    }

    /**
     * Set box size
     *
     * @param width
     * @param height
     */
    protected void setBoxSize(int width, int height) {
        mBoxWidth = width;
        mBoxHeight = height;
        int len = mPageViews.size();
        for (PageView pageView : mPageViews) {
            // Each page gets an equal integer share of the width and the full height; e.g. a
            // 1000x800 box with two pages gives 500x800 each. At least one page view must be
            // present, since the width is divided by their count.
            pageView.setBoxSize(width / len, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs; the size always comes from setBoxSize.
        setMeasuredDimension(mBoxWidth, mBoxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int len = mPageViews.size();
        int i = 0;
        for (PageView pageView : mPageViews) {
            // Page i spans from W*i/len - i to W*i/len + W/len - i. Each page is shifted left by i
            // pixels, so neighbours overlap by one pixel; e.g. W 1000 with two pages gives 0..500
            // and 499..999.
            pageView.layout(mBoxWidth * i / len - i,
                    0,
                    mBoxWidth * i / len + mBoxWidth / len - i,
                    mBoxHeight);
            i++;
        }
    }

    /**
     * Get zoom
     *
     * @return
     */
    protected float getZoom() {
        return mZoom;
    }

    /**
     * Get translate x
     *
     * @return
     */
    protected float getTranslateX() {
        return mTranslateX;
    }

    /**
     * Get translate y
     *
     * @return
     */
    protected float getTranslateY() {
        return mTranslateY;
    }

    /**
     * Set zoom
     *
     * @param zoom
     * @param x
     * @param y
     */
    protected synchronized void setZoom(float zoom, float x, float y) {
        // Not pinchable in landscape before Honeycomb
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                || mMagazineView.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
            // Check value
            if (zoom < 1f) {
                // Zoom is clamped between 1 and the maximum below.
                zoom = 1f;
            } else if (mZoom > zoom && zoom < 1.05f) {
                // When zooming out below 1.05, the zoom snaps to 1, so a pinch that ends close to
                // the fitting size resets the view.
                zoom = 1f;
            } else if (zoom > getFullPagesWidth() * 1.8f / getStretchedPagesWidth()) {
                // The maximum is 1.8 times the ratio of the pages' model width to their drawn
                // width; e.g. two 1200-wide pages drawn 600 wide in total allow 2400*1.8/600 =
                // 7.2.
                zoom = getFullPagesWidth() * 1.8f / getStretchedPagesWidth();
            }

            // Update zoom
            float prevZoom = mZoom;
            // The previous zoom is kept because translateAfterZoom needs both values.
            mZoom = zoom;

            // Update translate
            translateAfterZoom(prevZoom, x, y);

            // Apply zoom and translate
            applyZoomAndTranslate(mZoom, mTranslateX, mTranslateY);
        }
    }

    /**
     * Translate after zoom
     *
     * @param prevZoom
     * @param x
     * @param y
     */
    protected void translateAfterZoom(float prevZoom, float x, float y) {
        // At zoom 1 the group returns to the origin.
        if (mZoom == 1) {
            // Center group
            mTranslateX = 0;
            mTranslateY = 0;
        } else {
            if (mZoom >= prevZoom) {
                // Zooming in moves the translation by the zoom growth times the touch point. E.g.
                // from zoom 1 with translation 0 to zoom 2 at x 300 gives -300, so the content
                // under x 300 stays under x 300.
                mTranslateX += (mBoxWidth * prevZoom - mBoxWidth * mZoom) * x / mBoxWidth;
                mTranslateY += (mBoxHeight * prevZoom - mBoxHeight * mZoom) * y / mBoxHeight;
            } else {
                // Zooming out shrinks the translation in proportion to the zoom drop over the zoom
                // left above 1; e.g. W 1000, zoom 3 to 2, translation -1000 gives -1000 - (-1000)
                // = 0. mZoom is above 1 here, so the divisor W*zoom - W is non-zero for a non-zero
                // box.
                mTranslateX -= (mBoxWidth * prevZoom - mBoxWidth * mZoom) * mBoxWidth * (mTranslateX / (mBoxWidth * mZoom - mBoxWidth)) / mBoxWidth;
                mTranslateY -= (mBoxHeight * prevZoom - mBoxHeight * mZoom) * mBoxHeight * (mTranslateY / (mBoxHeight * mZoom - mBoxHeight)) / mBoxHeight;
            }
        }

        // The final clamp runs on every path, so the zoomed group keeps covering the box.
        fixTranslate();
    }

    /**
     * Toggle zoom
     *
     * @param x
     * @param y
     */
    protected void toggleZoom(float x, float y) {
        // Not pinchable in landscape before Honeycomb
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                || mMagazineView.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
            float prevZoom = mZoom;

            // A double tap cycles through three steps. Below half the maximum it goes to half,
            // below 95% of the maximum it goes to the maximum, and otherwise it goes back to 1;
            // with a maximum of 4, zoom 1 becomes 2, 2 becomes 4 and 4 becomes 1.
            final float maxZoom = getFullPagesWidth() * 1.8f / getStretchedPagesWidth();
            if (mZoom < maxZoom / 2) {
                mZoom = maxZoom / 2;
            } else if (mZoom < maxZoom * 0.95) {
                mZoom = maxZoom;
            } else {
                mZoom = 1f;
            }

            translateAfterZoom(prevZoom, x, y);
            // This animates over 250 ms. mZoom and the translation already hold the final values
            // while the view still shows the old state.
            applyZoomAndTranslate(mZoom, mTranslateX, mTranslateY, 250);
        }
    }

    /**
     * Get the full width of the pages introduced in the layout
     *
     * @return
     */
    protected int getFullPagesWidth() {
        int width = 0;
        for (PageView pageView : mPageViews) {
            // Sum of each page's model width, independent of how the page is drawn.
            width += pageView.getPage().getWidth();
        }
        return width;
    }

    /**
     * Get the current displayed width of the pages
     *
     * @return
     */
    protected int getStretchedPagesWidth() {
        int width = 0;
        for (PageView pageView : mPageViews) {
            // Sum of the widths at which each page image is actually drawn in its box.
            width += pageView.getLdPageView().getDisplayedImageWidth();
        }
        return width;
    }

    /**
     * Set translation
     *
     * @param x
     * @param y
     * @return
     */
    protected boolean setTranslate(float x, float y) {
        // Set when the requested translation cannot be used as given.
        boolean doubleHandled = false;

        synchronized (this) {
            float prevTranslateX = mTranslateX;
            mTranslateX = x;
            mTranslateY = y;

            // Check bounds
            if (fixTranslate()) {
                // A clamp against the bounds counts as handled, so the caller gets false.
                doubleHandled = true;
            } else {
                // If the renderer is scrolling then give hand to renderer
                if (mMagazineView.isScrolling()) {
                    // While the magazine view is scrolling, only the horizontal move is undone;
                    // the vertical pan still applies.
                    mTranslateX = prevTranslateX;
                    doubleHandled = true;
                }
            }
        }

        // Applied outside the lock, at once and without animation, whether or not the values were
        // corrected.
        applyZoomAndTranslate(mZoom, mTranslateX, mTranslateY);

        // True only when the translation went through unchanged and no scroll was in progress.
        return !doubleHandled;
    }

    /**
     * Fix the translation to keep the page group in the box
     *
     * @return
     */
    protected synchronized boolean fixTranslate() {
        float prevTranslateX = mTranslateX;
        float prevTranslateY = mTranslateY;

        // Check bounds
        if (mZoom <= 1) {
            // At zoom 1 or less the group stays at the origin.
            mTranslateX = 0;
            mTranslateY = 0;
        } else {
            // Translate X
            if (mTranslateX > -(getFirstPageView().getLdPageView().getDisplayedImagePaddingLeft()
                    * mZoom - getFirstPageView().getLdPageView().getDisplayedImagePaddingLeft())) {
                // X is kept between W - W*zoom + padRight*(zoom-1) and -padLeft*(zoom-1), using
                // the first page's left padding and the last page's right padding; e.g. W 1000,
                // zoom 2 and paddings 100 allow -900 to -100. At the upper bound the first image's
                // left edge stays at its unzoomed spot, padLeft.
                mTranslateX = -(getFirstPageView().getLdPageView().getDisplayedImagePaddingLeft()
                        * mZoom - getFirstPageView().getLdPageView().getDisplayedImagePaddingLeft());
            } else if (mTranslateX < mBoxWidth
                    - mBoxWidth * mZoom + (getLastPageView().getLdPageView().getDisplayedImagePaddingRight()
                    * mZoom - getLastPageView().getLdPageView().getDisplayedImagePaddingRight())) {
                // At the lower bound the last image's right edge lands at its unzoomed spot, W
                // minus the right padding.
                mTranslateX = mBoxWidth
                        - mBoxWidth * mZoom + (getLastPageView().getLdPageView().getDisplayedImagePaddingRight()
                        * mZoom - getLastPageView().getLdPageView().getDisplayedImagePaddingRight());
            }

            // Translate Y
            if (mTranslateY > -(getFirstPageView().getLdPageView().getDisplayedImagePaddingTop()
                    * mZoom - getFirstPageView().getLdPageView().getDisplayedImagePaddingTop())) {
                // Y is clamped the same way, but both of its bounds use the first page's top and
                // bottom padding.
                mTranslateY = -(getFirstPageView().getLdPageView().getDisplayedImagePaddingTop()
                        * mZoom - getFirstPageView().getLdPageView().getDisplayedImagePaddingTop());
            } else if (mTranslateY < mBoxHeight - mBoxHeight * mZoom + (getFirstPageView().getLdPageView()
                    .getDisplayedImagePaddingBottom() * mZoom - getFirstPageView().getLdPageView().getDisplayedImagePaddingBottom())) {
                mTranslateY = mBoxHeight - mBoxHeight * mZoom + (getFirstPageView().getLdPageView()
                        .getDisplayedImagePaddingBottom() * mZoom - getFirstPageView().getLdPageView().getDisplayedImagePaddingBottom());
            }
        }

        // Reports whether either value was moved by the clamp.
        return prevTranslateX != mTranslateX || prevTranslateY != mTranslateY;
    }

    /**
     * Apply zoom and translate
     *
     * @param zoom
     * @param translateX
     * @param translateY
     */
    protected void applyZoomAndTranslate(final float zoom, final float translateX, final float translateY) {
        // Zero duration means the transform is applied at once.
        applyZoomAndTranslate(zoom, translateX, translateY, 0);
    }

    /**
     * Apply zoom and translate with duration
     *
     * @param zoom
     * @param translateX
     * @param translateY
     * @param duration
     */
    protected void applyZoomAndTranslate(final float zoom, final float translateX, final float translateY, int duration) {
        synchronized (this) {
            // Ignore while an animation is running
            if (mAnimating) {
                // While a timed animation is pending or running, every call is dropped, untimed
                // ones included.
                return;
            }

            // If animating then prevent others animation
            if (duration > 0) {
                mAnimating = true;
            }

            // Animation
            ScaleAnimation scaleAnimation = new ScaleAnimation(mStartZoom, zoom, mStartZoom, zoom, 0f, 0f);
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, mStartTranslateX, Animation.ABSOLUTE, translateX,
                    Animation.ABSOLUTE, mStartTranslateY, Animation.ABSOLUTE, translateY);

            scaleAnimation.setDuration(duration);
            translateAnimation.setDuration(duration);

            // An untimed animation takes effect now, so it becomes the next start point right
            // away. A timed one updates these values only in onAnimationEnd.
            if (duration == 0) {
                mStartTranslateX = translateX;
                mStartTranslateY = translateY;
                mStartZoom = zoom;
            }

            final AnimationSet set = new AnimationSet(true);
            if (duration > 0) {
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // mStartZoom still holds the zoom this animation started from, since it is
                        // overwritten only below.
                        boolean zoomChanged = mStartZoom != zoom;

                        // Update values
                        mTranslateX = translateX;
                        // The final values are copied into the live fields, because the animation
                        // only changed what is drawn.
                        mTranslateY = translateY;
                        mZoom = zoom;
                        mStartTranslateX = translateX;
                        mStartTranslateY = translateY;
                        mStartZoom = zoom;

                        // Liberate animation
                        mAnimating = false;

                        // If the zoom changed then update the tile sets
                        if (zoomChanged) {
                            // Tile sets are updated only when the scale changed; a pure pan leaves
                            // them as they were.
                            updateTileSets();
                        }
                    }
                });
            }
            set.setDuration(duration);
            set.addAnimation(scaleAnimation);
            set.addAnimation(translateAnimation);
            // The transform is kept after the animation only above zoom 1. At zoom 1 the view
            // falls back to its plain layout, which matches zoom 1 and translation 0.
            set.setFillAfter(zoom > 1);

            // Apply animation
            if (duration == 0) {
                startAnimation(set);
            } else {
                // Timed animations start 100 ms later on the magazine view's handler. mAnimating
                // is already set, so calls in between are dropped.
                mMagazineView.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAnimation(set);
                    }
                }, 100);
            }
        }
    }

    /**
     * Handle tap
     *
     * @param x
     * @param y
     * @return
     */
    protected boolean onSingleTapConfirmed(float x, float y) {
        if (mZoom != 1) {
            // Taps are not routed while zoomed.
            return false;
        }

        int len = mPageViews.size();
        int i = 0;
        for (PageView pageView : mPageViews) {
            // The slot edges match onLayout: the first page whose right edge lies beyond x takes
            // the tap, with x made relative to its slot. E.g. W 1000, two pages and x 600 go to
            // page 1 as 100.
            if (x < mBoxWidth * i / len + mBoxWidth / len - i) {
                return pageView.onSingleTapConfirmed(x - mBoxWidth * i / len, y);
            }
            i++;
        }

        return false;
    }

    /**
     * Handle long click
     *
     * @param x
     * @param y
     * @return
     */
    protected boolean onLongPress(float x, float y) {
        if (mZoom != 1) {
            return false;
        }

        int len = mPageViews.size();
        int i = 0;
        for (PageView pageView : mPageViews) {
            if (x < mBoxWidth * i / len + mBoxWidth / len - i) {
                // Same routing as onSingleTapConfirmed, for long presses.
                return pageView.onLongPress(x - mBoxWidth * i / len, y);
            }
            i++;
        }

        return false;
    }

    /**
     * Dispose the boxes
     */
    protected void disposeBoxes() {
        for (PageView pageView : mPageViews) {
            // Each page forwards this to its box layer, if it has one.
            pageView.disposeBoxes();
        }
    }

    /**
     * Update the tile set views of each page view
     */
    protected void updateTileSets() {
        for (PageView pageView : mPageViews) {
            // Runs after a timed zoom animation changes the scale; pages without a tile set skip
            // it.
            pageView.updateTileSet();
        }
    }
}
