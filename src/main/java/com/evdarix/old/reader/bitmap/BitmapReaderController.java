/*
 * Runs a paged bitmap reader built from a ring of five PageView slots: the middle slot shows the
 * current page and up to two neighbours sit on each side. The slots are chained into a tree rooted
 * at the center, so positioning the center places the rest. setPage feeds low-resolution page
 * images from an ImageGetter into the slots through a small BitmapCache, and tile loaders add
 * sharper tiles once a page is zoomed past its tile threshold. Touches, flip taps, double taps and
 * the page slider end either in tweens or in one-step slot rotations (moveOneStepLeft/Right), each
 * of which reruns renumbering, tree setup, tile loading and setPage. Odd pages pair as left pages
 * with the following even page, and page 0 stands alone.
 */
package com.evdarix.old.reader.bitmap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.foundation.Product;
import com.evdarix.old.graphics.BitmapCache;
import com.evdarix.old.graphics.FloatPoint;
import com.evdarix.old.graphics.IImage;
import com.evdarix.old.graphics.IImageList;
import com.evdarix.old.graphics.ImageGetter;
import com.evdarix.old.graphics.ImageListUber;
import com.evdarix.old.graphics.RotateBitmap;
import com.evdarix.old.graphics.SingleImageList;
import com.evdarix.old.graphics.TiledView;
import com.evdarix.old.graphics.UriImage;
import com.evdarix.old.graphics.interactions.ITweenListener;
import com.evdarix.old.graphics.interactions.MultitouchGestureAdapter;
import com.evdarix.old.graphics.interactions.Tweener;
import com.evdarix.old.reader.BaseReaderController;
import com.evdarix.old.reader.IReaderListener;
import com.evdarix.old.reader.ReaderV1;
import com.evdarix.old.reader.summary.Summary;
import com.evdarix.old.reader.summary.SummaryViewBase;
import com.evdarix.plugin.reader.model.material.Page;

import java.util.ArrayList;

/**
 * Owns the five slot views, the image pipeline and the gesture, tween and slider state that all
 * inner classes read and write.
 */
public class BitmapReaderController extends BaseReaderController {

    /**
     * Relative Y that pages are held to when a view is unset, when it is zoomed back to 1, or when
     * a child slot sits at its minimum scale.
     */
    private static final float DEFAULT_RELATIVE_Y = 0;
    /**
     * Duration passed to every Tweener.start call here, for translate and scale tweens alike.
     */
    private static final int DEFAULT_TWEEN_DURATION = 400;

    private MultitouchGestureAdapter mGestureAdapter;

    private String mKey;

    private String mUsr;

    private String mApp;

    private ImageGetter mGetter;

    /**
     * Shared by every ImageGetter.setPosition call; onStop removes its pending callbacks.
     */
    private ImageGetter.BaseGetterHandler mGetterHandler = new ImageGetter.BaseGetterHandler();


    /**
     * Offsets from the current page in the order the getter loads them. init builds this as 0, 1,
     * -1, 2, -2: the current page first, then the next and previous pages in turn, moving outward.
     */
    private int[] mOrderAdjacents;

    /**
     * Written alongside mCurrentPosition in setPage.
     */
    private int mNewPosition;
    /**
     * Internal index of the page in the center slot. For inverted material it counts from the
     * other end and is mapped before it reaches the listener. Each slot's page is mCurrentPosition
     * + slot - mCenterIndex.
     */
    private int mCurrentPosition;
    /**
     * Last position reported to the listener. It starts at -1 so the first setPage always reports;
     * later calls report only when the position changed.
     */
    private int mListenerPosition;

    /**
     * Fixed at 5 in init, with mCenterIndex 2.
     */
    private int mPageViewCount;
    private int mCenterIndex;
    private int mPageCount;

    /**
     * Center slot moved by translate tweens. postTranslateTween sets it; onDoubleTap nulls it so X
     * tween frames stop moving anything.
     */
    private PageView mPageViewForTranslateTween;
    private PageView mOtherPageViewForTranslateTween;
    private PageView[] mPageViews;
    private PageViewListener mPageViewListener;

    /**
     * Thumbnail cache keyed by page index and sized to the slot count; it is also the recycler for
     * every slot background.
     */
    private BitmapCache mLdCache;
    /**
     * One single-image list per page merged into one list, so getter positions and setPage lookups
     * use plain page indices.
     */
    private IImageList mLdList;

    private SummaryView mSummaryView;
    private int mUpdatingViewTree = 0;
    private PageView mPageViewForScaleTween;

    private PageTranslateXTweenListener mTranslateXTweenListener;
    private PageTranslateYTweenListener mTranslateYTweenListener;
    private PageScaleTweenListener mScaleTweenListener;

    private DecelerateInterpolator mTranslateInterpolator;
    private Tweener.Tween mCurrentTranslateXTween;
    private Tweener.Tween mCurrentTranslateYTween;

    private DecelerateInterpolator mScaleInterpolator;
    private Tweener.Tween mCurrentScaleTween;
    /**
     * Screen point of the double tap, used as the zoom center for every scale tween frame.
     */
    private float mScaleTweenX;
    private float mScaleTweenY;

    private IReaderListener mListener;
    /**
     * While true, non-forced postTranslateTween calls, touch-down drags, touch-up handling and
     * flips are ignored. tweenToPage sets it for double-page flips and the X tween's onFinish
     * clears it.
     */
    private boolean mTranslateTweenLocked = false;

    /**
     * True only between an accepted onTouchDown and the next handled onTouchUp; PageView.translate
     * moves nothing while it is false.
     */
    private boolean mTouchDown = false;

    /**
     * Set at the end of init so the first onBackgroundReady that finds the center and its facing
     * page ready centres the view once and reveals the container.
     */
    private boolean mHasToCenter = false;

    /**
     * Set by cancelTouchUp when a tap flips the page, so the following onTouchUp is consumed
     * instead of snapping the drag. That touch-up or onSingleTapConfirmed clears it.
     */
    private boolean mCancelTouchUp;

    private TextView mSliderItemLabel;
    /**
     * Latest progress from onSliderProgressChanged, read when slider tracking stops.
     */
    private float mSliderPosition;

    /**
     * True while a double-tap scale tween runs; updateViewTree does nothing until the scale
     * tween's onFinish clears it.
     */
    private boolean mZoomingAfterDoubleTap = false;

    /**
     * Set by every PageView zoom method and cleared on each touch down and up. While it is set,
     * flips are refused, so a pinch is not read as a page flip.
     */
    private boolean mWithZoom = false;

    /**
     * Takes a zero-based page position, maps it for inverted material, lets saved state override
     * it, then builds the slots around it.
     */
    public BitmapReaderController(
            ReaderV1 reader,
            Bundle savedInstanceState,
            int position,
            IReaderListener listener) {
        super(reader);

        // Any position below 1, negative ones included, becomes 0.
        if (position < 1) {
            position = 0;
        }

        // For inverted material
        if (mMaterial.isInverted()) {
            // Example with 10 pages: a requested position of 0 maps to internal index 9, and 9
            // maps to 0.
            mCurrentPosition = mMaterial.getPages().length - 1 - position;
        } else {
            mCurrentPosition = position;
        }

        mListener = listener;
        mListenerPosition = -1;

        if (null != savedInstanceState) {
            // Saved state holds the internal index written by onSaveInstanceState, so it replaces
            // the mapped value without being mapped again.
            mCurrentPosition = savedInstanceState.getInt(CURRENT_POSITION, mCurrentPosition);
        }

        // init needs the final mCurrentPosition, since it builds the slots around it and calls
        // setPage.
        init();

        if (null != savedInstanceState) {
            // The summary is restored only after init, because showSummary uses the gesture
            // adapter created there.
            if (savedInstanceState.getBoolean(SHOW_SUMMARY)) {
                showSummary();
            }
        }
    }

    /**
     * Builds the per-page image lists, the five slot views, the load order and the slot tree, then
     * loads images for the current page and attaches gestures. It runs once, from the constructor.
     */
    private void init() {

        mPageViewCount = 5;
        // (5 - 1) / 2 is integer division, so the center index is 2.
        mCenterIndex = Math.round((mPageViewCount - 1) / 2);
        mPageCount = mMaterial.getPages().length;
        mLdCache = new BitmapCache(mPageViewCount);
        mPageViews = new PageView[mPageViewCount];
        mGetter = new ImageGetter(mReader.getContentResolver());

        ArrayList<SingleImageList> ldLists = new ArrayList<SingleImageList>();

        for (int i = 0; i < mPageCount; ++i) {
            Page page = mMaterial.getPage(i);

            // The thumbnail pixel budget is 1.1 times the root view area; for example 1080 × 1920
            // gives 2,280,960 pixels. The root view must already have its size here.
            SingleImageList image = new SingleImageList(mReader.getContentResolver(), page.getLdUri());
            ((UriImage)(image.getImageAt(0))).setThumbnailNumPixels(
                    Math.round(mContainer.getRootView().getWidth() * mContainer.getRootView().getHeight() * 1.1f));

            ldLists.add(image);
        }

        // A slot whose page exists gets a view sized from the page and its tile grid; any other
        // slot gets an empty view that initUnsetPageViews can size later.
        for (int i = 0; i < mPageViewCount; ++i) {
            int pageIndex = (mCurrentPosition - mCenterIndex) + i;

            // At the ends the index is shifted by one. With 10 pages and current 0, slot i gets i
            // - 1, so slot 0 is empty and slots 1–4 hold pages 0–3. With current 9, slot i gets 6
            // + i, so slot 4 (index 10) is empty.
            if (mCurrentPosition == mPageCount - 1) {
                --pageIndex;
            } else if (mCurrentPosition == 0) {
                ++pageIndex;
            }

            PageView pageView;

            MLLog.d("MLDebug", "build view p=" + pageIndex + " v=" + i);
            if (pageIndex >= 0 && pageIndex < mPageCount) {
                MLLog.d("MLDebug", "  with tileset");
                Page page = mMaterial.getPage(pageIndex);
                pageView = new PageView(mReader, page.getWidth(), page.getHeight(), page.getTileSet().getXCount(), page.getTileSet().getYCount());
            } else {
                MLLog.d("MLDebug", "  empty");
                pageView = new PageView(mReader);
            }

            // The slot number drives getPageIndex and the facing-page lookups; it is renumbered
            // after each rotation.
            pageView.setNumber(i);
            mPageViews[i] = pageView;
            // Every background returns its bitmaps to the shared LD cache.
            pageView.getBackgroundView().setRecycler(mLdCache);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            MLLog.d("MLDebug", "mContainer.addView(mPageViews[" + i + "]");
            mContainer.addView(pageView, params);
        }

        mLdList = new ImageListUber(ldLists.toArray(new SingleImageList[mPageCount]), 1);

        // Trace: i=1 gives floor(1.0)=1; i=2 gives floor(1.5)=1, negated to -1; i=3 gives 2; i=4
        // gives floor(2.5)=2, negated to -2.
        mOrderAdjacents = new int[mPageViewCount];
        mOrderAdjacents[0] = 0;
        for (int i = 1; i < mPageViewCount; ++i) {
            mOrderAdjacents[i] = (int) Math.floor((i + 1) * 0.5f);
            if (i % 2 == 0) {
                mOrderAdjacents[i] *= -1;
            }
        }

        for (int i = 0; i < mOrderAdjacents.length; ++i) {
            MLLog.d("MLDebug", "order[" + i + "] = " + mOrderAdjacents[i]);
        }

        mPageViewListener = new PageViewListener();
        for (int i = 0; i < mPageViewCount; ++i) {
            mPageViews[i].setListener(mPageViewListener);
        }

        // Tree links must exist before setPage, because image callbacks reposition the slots
        // through the center's children.
        setupPageViewTree();
        setPage(mCurrentPosition);

        mTranslateXTweenListener = new PageTranslateXTweenListener();
        mTranslateYTweenListener = new PageTranslateYTweenListener();
        mTranslateInterpolator = new DecelerateInterpolator(1f);

        mScaleTweenListener = new PageScaleTweenListener();
        mScaleInterpolator = new DecelerateInterpolator(1f);

        mGestureAdapter = new MultitouchGestureAdapter(mReader);
        // The touch listener sits on the center slot's root view; updateGestureAdapter chooses
        // which view the adapter drives.
        mPageViews[mCenterIndex].getRootView().setOnTouchListener(mGestureAdapter);

        updateAllTileLoaders();
        updateGestureAdapter();

        mHasToCenter = true;

        MLLog.d("MLReader", "mPageViews.length = " + mPageViews.length);
        MLLog.d("MLReader", "mLdList.getCount() = " + mLdList.getCount());
    }

    /**
     * Makes each view's number equal its array slot after a rotation, which getPageIndex and the
     * facing-page lookups rely on.
     */
    private void setupPageNumbers() {
        for (int i = 0, len = mPageViews.length; i < len; ++i) {
            mPageViews[i].setNumber(i);
        }
    }

    protected void updateAllTileLoaders() {
        updateAllTileLoaders(true);
    }

    /**
     * Walks outward from the center on each side and clears the tiles of any set slot at or below
     * its tile threshold whose tiles are on. imageLoaded passes false when the tree has just
     * moved, because the step already refreshed the main loaders.
     */
    protected void updateAllTileLoaders(boolean updateMainLoader) {
        MLLog.i("MLReader", "updateAllTileLoaders()");

        for (int i = mCenterIndex + 1, len = mPageViews.length; i < len; ++i) {
            if (mPageViews[i].isSet() && tilesLoaderForbidden(i) && mPageViews[i].tilesEnabled(false)) {
                mPageViews[i].getTilesLoader().clear();
            }
        }
        for (int i = mCenterIndex - 1; i >= 0; --i) {
            if (mPageViews[i].isSet() && tilesLoaderForbidden(i) && mPageViews[i].tilesEnabled(false)) {
                mPageViews[i].getTilesLoader().clear();
            }
        }
        if (updateMainLoader) {
            updateMainTileLoaders();
        }
    }

    /**
     * A scale equal to the threshold also counts as forbidden.
     */
    protected boolean tilesLoaderForbidden(int viewIndex) {
        return mPageViews[viewIndex].getScale() <= mPageViews[viewIndex].getMinZoomForTiles();
    }

    /**
     * Adds the summary on top only once. Page gestures stay detached while it shows.
     */
    protected void showSummary() {
        if (null == mSummaryView) {
            disableGestureAdapter();
            mSummaryView = new SummaryView(mReader, mProduct);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mContainer.addView(mSummaryView, params);
            mSummaryView.bringToFront();
            mSummaryView.load();
        }
    }

    /**
     * Blanks the web content and clears its history and cache before dropping the view, then
     * points the gestures back at the center slot.
     */
    protected void hideSummary() {
        if (null != mSummaryView) {
            mContainer.removeView(mSummaryView);
            mSummaryView.loadUrl("about:blank");
            mSummaryView.clearView();
            mSummaryView.clearHistory();
            mSummaryView.clearCache(true);
            mSummaryView = null;
            updateGestureAdapter();
        }
    }

    @Override
    protected boolean onBackPressed() {
        if (null != mSummaryView) {
            hideSummary();
            return true;
        }

        return false;
    }

    /**
     * The main loaders are the center and its facing page. A left (odd) page pairs with the next
     * slot unless it is the last page; a right (even) page pairs with the previous slot unless it
     * is page 0. Example: center page 3 pairs with slot 3 showing page 4, and page 0 has no
     * partner.
     */
    protected void updateMainTileLoaders() {
        PageView[] mainPageViews = new PageView[2];
        mainPageViews[0] = mPageViews[mCenterIndex];

        boolean isLeft = mainPageViews[0].isLeftPage();
        int pageIndex = mainPageViews[0].getPageIndex();

        if (isLeft && pageIndex < mPageCount - 1) {
            mainPageViews[1] = mPageViews[mCenterIndex + 1];
        } else if (!isLeft && pageIndex > 0) {
            mainPageViews[1] = mPageViews[mCenterIndex - 1];
        }

        for (PageView pageView : mainPageViews) {
            if (null != pageView && pageView.isSet()) {
                // At or below the threshold nothing loads here; clearing is left to
                // updateAllTileLoaders and onScaleUpdated.
                if (pageView.getScale() > pageView.getMinZoomForTiles()) {
                    // An existing loader is only updated when its tiles already match the current
                    // scale; otherwise the page's whole tile set is reloaded.
                    if (pageView.tilesEnabled() && pageView.tilesLoadedForCurrentScale()) {
                        pageView.getTilesLoader().update();
                    } else {
                        pageView.getTilesLoader().clear();
                        pageView.getTilesLoader().loadTiles(new TileImageList(
                                mReader.getContentResolver(),
                                mMaterial.getPage(pageView.getPageIndex()).getTileSet()));
                    }
                    // Records the scale so a later pass can tell whether the tiles still match it.
                    pageView.updateLastScale();
                }
            }
        }
    }

    /**
     * Needed after each rotation, because a different view then occupies the center slot.
     */
    protected void updateGestureAdapter() {
        mGestureAdapter.setMovable(mPageViews[mCenterIndex]);
        mGestureAdapter.setResizable(mPageViews[mCenterIndex]);
        mGestureAdapter.setTouchListener(mPageViews[mCenterIndex]);
    }

    protected void disableGestureAdapter() {
        mGestureAdapter.setMovable(null);
        mGestureAdapter.setResizable(null);
        mGestureAdapter.setTouchListener(null);
    }

    /**
     * Unlinks every view, then chains them with the center as root. Slot 3 becomes the center's
     * right child and slot 4 becomes slot 3's right child; slot 1 becomes the left child and slot
     * 0 becomes slot 1's left child. updateChildren walks this tree outward.
     */
    private synchronized void setupPageViewTree() {
        MLLog.d("MLReader", "setupPageViewTree()");
        for (PageView pageView : mPageViews) {
            pageView.detachFromParentPageView();
            pageView.setSubLeftPageView(null);
            pageView.setSubRightPageView(null);
        }
        for (int i = 1, len = mPageViews.length; mCenterIndex + i < len; ++i) {
            mPageViews[mCenterIndex + i - 1].setSubRightPageView(mPageViews[mCenterIndex + i]);
        }
        for (int i = 1; mCenterIndex - i >= 0; ++i) {
            mPageViews[mCenterIndex - i + 1].setSubLeftPageView(mPageViews[mCenterIndex - i]);
        }
    }

    /**
     * Lays out every slot from the center's current X through the tree.
     */
    private void updateViewsPosition() {
        mPageViews[mCenterIndex].updateChildren();
    }

    /**
     * Jumps without animation. Slots keep their numbers, so changing mCurrentPosition changes
     * every slot's page at once. Emptying the LD cache makes setPage request a fresh thumbnail for
     * every slot. Zoom is reset to 1 and the center is placed directly.
     */
    private void goToPage(int position) {
        MLLog.d("MLReader", "goToPage(" + position + ")");
        if (mLdCache != null) {
            mLdCache.clear();
        }
        setPage(position);
        updateAllTileLoaders();
        for (PageView p : mPageViews) {
            if (p != null) {
                p.zoomTo(1);
            }
        }
        mPageViews[mCenterIndex].postTranslateTween(false);
    }

    /**
     * Rotates the slots one step per page of distance, each step running the full refresh, then
     * animates the center into place. Example: going from 3 to 5 makes two moveOneStepRight calls.
     */
    private void tweenToPage(int position, boolean showDoublePage) {
        MLLog.d("MLReader", "tweenToPage(" + position + ")");
        final int previousPosition = mCurrentPosition;
        if (position != previousPosition) {
            if (position > previousPosition) {
                for (int i = previousPosition; i < position; ++i) {
                    moveOneStepRight();
                }
            } else if (position < previousPosition) {
                for (int i = previousPosition; i > position; --i) {
                    moveOneStepLeft();
                }
            }

            if (showDoublePage) {
                // The lock makes touches and other tween requests wait for this X tween, which is
                // why the following call passes forced=true.
                mTranslateTweenLocked = true;
            }

            mPageViews[mCenterIndex].postTranslateTween(true, true);
        }
    }

    /**
     * Makes pageNum current, reports it when it changed, fills the slots at once from cached
     * thumbnails, then asks the getter to load the missing ones in mOrderAdjacents order.
     */
    private void setPage(int pageNum) {
        mCurrentPosition = pageNum;
        mNewPosition = pageNum;
        if (mListenerPosition != mCurrentPosition) {
            mListenerPosition = mCurrentPosition;
            // for inverted material
            if (mMaterial.isInverted()) {
                // Example with 10 pages: internal 9 is reported as page 1 and internal 0 as page
                // 10. Non-inverted material reports index + 1.
                mListener.onChangePage(mMaterial.getPages().length - mCurrentPosition);
            } else {
                mListener.onChangePage(mCurrentPosition + 1);
            }
        }

        int len = mPageViews.length;
        Bitmap bitmap;
        for (int i = 0; i < len; ++i) {
            // Slot i shows page pageNum + i - 2; keys with no cached bitmap are skipped.
            bitmap = mLdCache.getBitmap(pageNum + i - mCenterIndex);
            if (null != bitmap) {
                IImage image = mLdList.getImageAt(pageNum + i - mCenterIndex);
                mPageViews[i].getBackgroundView().setImageRotateBitmapResetBase(
                        new RotateBitmap(bitmap, image.getDegreesRotated()),false);
            }
        }

        // The getter is null after onStop, so nothing loads then.
        if (null != mGetter) {
            ImageGetter.BaseImageGetterCallback callback = new ImageGetter.BaseImageGetterCallback() {

                @Override
                public void completed() {
                }

                @Override
                public boolean wantsThumbnail(int pos, int offset) {
                    // Only pages without a cached thumbnail are fetched.
                    return !mLdCache.hasBitmap(pos + offset);
                }

                @Override
                public boolean wantsFullImage(int pos, int offset) {
                    // Full images are never requested; only thumbnails are loaded.
                    return false;
                }

                @Override
                public int fullImageSizeToUse(int pos, int offset) {
                    return 2048;
                }

                @Override
                public int[] loadOrder() {
                    return mOrderAdjacents;
                }

                @Override
                public void imageLoaded(int pos, int offset, RotateBitmap rotateBitmap, boolean isThumb) {
                    // The slot is computed against mCurrentPosition at delivery time, so an image
                    // that arrives after the window moved lands in the slot its page now occupies.
                    // Example: with current 5, page 3 gives -2, which is slot 0; page 8 gives 3,
                    // which is outside the slots, so its bitmap is recycled.
                    final int slotOffset = pos + offset - mCurrentPosition;
                    final int len = mPageViews.length;

                    if (slotOffset != 0 && (mCenterIndex + slotOffset >= len || mCenterIndex + slotOffset < 0)) {
                        rotateBitmap.recycle();
                    } else {
                        if (isThumb) {
                            // Only thumbnails are cached.
                            mLdCache.put(pos + offset, rotateBitmap.getBitmap());
                        }
                        mPageViews[mCenterIndex + slotOffset].getBackgroundView().setImageRotateBitmapResetBase(rotateBitmap,false);
                        updateViewsPosition();
                        // When placing this image shifted the tree, the step already refreshed the
                        // main loaders, so only the side-slot clearing runs.
                        updateAllTileLoaders(!updateViewTree());
                    }
                }
            };

            MLLog.i("MLReader", "mGetter.setPosition(" + pageNum + ", ... )");
            mGetter.setPosition(pageNum, callback, mLdList, mGetterHandler);
        }
    }

    private synchronized boolean updateViewTree() {
        return updateViewTree(false);
    }

    /**
     * Moves the window at most one step toward the slot nearest the screen middle, and returns
     * whether it moved. It does nothing while an X tween or a double-tap zoom runs. Before
     * stepping left, a center left page is reset to zoom 1; before stepping right, a center right
     * page zooms to 1 while keeping its right edge.
     */
    private synchronized boolean updateViewTree(boolean force) {
        boolean updated = false;
        if ((mCurrentTranslateXTween == null || !mCurrentTranslateXTween.isRunning()) && ! mZoomingAfterDoubleTap) {
            ++mUpdatingViewTree;
            int closest = getClosestImageFromCenter();
            MLLog.d("MLReader", "closest = " + closest);

            // Example: if slot 1 is nearest and current is 4, the window steps to 3. At current 0
            // nothing moves, even if slot 1 is nearer.
            if (closest < mCenterIndex && mCurrentPosition > 0) {
                if (mPageViews[mCenterIndex].isLeftPage()) {
                    mPageViews[mCenterIndex].zoomTo(1f);
                }
                moveOneStepLeft();
                --mUpdatingViewTree;
                updated = true;
            } else if (closest > mCenterIndex && mCurrentPosition < (mPageCount - 1)) {
                if (mPageViews[mCenterIndex].isRightPage()) {
                    mPageViews[mCenterIndex].zoomToKeepRight(1f);
                }
                moveOneStepRight();
                --mUpdatingViewTree;
                updated = true;
            } else {
                --mUpdatingViewTree;
            }
        }
        return updated;
    }

    // Initializes page views that are not set yet
    protected void initUnsetPageViews() {
        MLLog.d("MLDebug", "initUnsetPageViews()");
        for (PageView pageView : mPageViews) {
            int index = pageView.getPageIndex();
            MLLog.d("MLDebug", "  index=" + index);

            // Only slots whose page exists but were built empty get sized from the page's
            // dimensions and tile grid; readiness is only logged.
            if (index >= 0 && index < mPageCount && ! pageView.isSet()) {
                MLLog.d("MLDebug", "  is not set : init()");
                Page page = mMaterial.getPage(index);
                pageView.init(page.getWidth(), page.getHeight(), page.getTileSet().getXCount(), page.getTileSet().getYCount());
            }

            if (pageView.isReady()) {
                MLLog.d("MLDebug", "page[" + index + "] is ready");
            } else {
                MLLog.d("MLDebug", "page[" + index + "] is NOT ready");
            }
        }
    }

    /**
     * Shows the previous page. The array rotates one place right, so the view in slot 4 is
     * recycled into slot 0 and reset, and every other view keeps its content one slot further
     * right. Tiles, numbers, tree, gesture targets and empty-slot sizing follow, then
     * setPage(current - 1) requests images and the slots are laid out again.
     */
    protected void moveOneStepLeft() {
        int len = mPageViews.length;
        PageView[] pageViewsTemp = new PageView[len];

        for (int i = 0; i < len; ++i) {
            pageViewsTemp[i] = mPageViews[i];
        }
        for (int i = 1; i < len; ++i) {
            mPageViews[i] = pageViewsTemp[i - 1];
        }
        mPageViews[0] = pageViewsTemp[len - 1];
        mPageViews[0].reset();
        updateAllTileLoaders();
        setupPageNumbers();
        setupPageViewTree();
        updateGestureAdapter();
        initUnsetPageViews();
        setPage(mCurrentPosition - 1);
        updateViewsPosition();
    }

    /**
     * Shows the next page. The view in slot 0 is recycled into slot 4 and reset, the others move
     * one slot left, and the same refresh sequence runs with setPage(current + 1).
     */
    protected void moveOneStepRight() {
        int len = mPageViews.length;
        PageView[] pageViewsTemp = new PageView[len];
        for (int i = 0; i < len; ++i) {
            pageViewsTemp[i] = mPageViews[i];
        }
        for (int i = 1; i < len; ++i) {
            mPageViews[i - 1] = pageViewsTemp[i];
        }
        mPageViews[len - 1] = pageViewsTemp[0];
        mPageViews[len - 1].reset();
        updateAllTileLoaders();
        setupPageNumbers();
        setupPageViewTree();
        updateGestureAdapter();
        initUnsetPageViews();
        setPage(mCurrentPosition + 1);
        updateViewsPosition();
    }

    /**
     * Picks the slot with the smallest getDistanceX from the screen middle. A view covering the
     * middle gives a negative value, so it beats any view beside it. Ties keep the lower slot.
     */
    public int getClosestImageFromCenter() {
        float xRef = ((float) mPageViews[mCenterIndex].getRootView().getWidth()) / 2;
        int closestIndex = mCenterIndex;
        float closestX = Integer.MAX_VALUE;
        float x;
        for (int i = 0, len = mPageViews.length; i < len; ++i) {
            x = mPageViews[i].getDistanceX(xRef);
            if (x < closestX) {
                closestIndex = i;
                closestX = x;
            }
        }
        return closestIndex;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != mSummaryView) {
            mSummaryView.loadUrl("about:blank");
            mSummaryView.clearView();
            mSummaryView.clearHistory();
            mSummaryView.clearCache(true);
            mSummaryView = null;
        }
        mGestureAdapter.stop();
        if (null != mGetter) {
            mGetter.cancelCurrent();
            mGetter.stop();
            mGetter = null;
        }
        if (null != mGetterHandler) {
            mGetterHandler.removeAllGetterCallbacks();
        }
        if (null != mLdList) {
            mLdList.close();
            mLdList = null;
        }
        for (PageView pageView : mPageViews) {
            pageView.clear();
        }
        if (null != mLdCache) {
            mLdCache.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the internal index, which the constructor restores without mapping it again, and
        // whether the summary is open.
        outState.putInt(CURRENT_POSITION, mCurrentPosition);
        outState.putBoolean(SHOW_SUMMARY, null != mSummaryView);
    }

    @Override
    protected boolean isMenuEnabled() {
        // The menu is available only until onStop drops the getter.
        return null != mGetter;
    }

    /**
     * Reacts to slot events: readiness triggers the first centering, center moves carry the facing
     * page's Y and lay out every slot, and center zoom is passed on to the facing page.
     */
    private class PageViewListener extends TiledView.BaseTiledViewListener {

        @Override
        public void onBackgroundReady(TiledView tiledView) {
            updateViewsPosition();
            // Runs once: mHasToCenter is cleared when the center and its facing page are ready,
            // the view is centred without a tween, and the container is shown.
            if (mHasToCenter
                    && mPageViews[mCenterIndex].isReady()
                    && mPageViews[mCenterIndex].isOtherPageReady()) {
                mHasToCenter = false;
                mPageViews[mCenterIndex].postTranslateTween(false);
                showContainer();
            }
        }

        @Override
        public void onPositionUpdated(TiledView tiledView) {
            PageView pageView = (PageView)tiledView;
            // Only the center's moves propagate; the other slots are placed by updateChildren.
            if (pageView.getNumber() == mCenterIndex) {
                pageView.updateDoublePageY();
                updateViewsPosition();
            }
        }

        @Override
        public void onScaleUpdated(TiledView tiledView) {
            PageView pageView = (PageView)tiledView;
            if (pageView.getNumber() == mCenterIndex) {
                pageView.updateDoublePageZoom();
                updateViewsPosition();
            }

            // Any slot zoomed strictly below its threshold drops its tiles.
            if (pageView.tilesEnabled(false) && pageView.getScale() < pageView.getMinZoomForTiles()) {
                pageView.getTilesLoader().clear();
            }
        }
    }

    /**
     * No-op defaults, so each listener below overrides only the callbacks it needs.
     */
    public class BaseTweenListener implements ITweenListener {

        @Override
        public void onStart(float value) {

        }

        @Override
        public void onFinish(float value) {

        }

        @Override
        public void onInterrupted(float value) {

        }

        @Override
        public void onUpdate(float value) {

        }
    }

    /**
     * Applies the tweened X to the target view on each frame. On finish it also unlocks translate
     * tweens and lets updateViewTree step if another page is now nearest the middle. With a null
     * target, finish only unlocks.
     */
    public class PageTranslateXTweenListener extends BaseTweenListener {

        @Override
        public void onFinish(float value) {
            mTranslateTweenLocked = false;
            if (null != mPageViewForTranslateTween) {
                mPageViewForTranslateTween.setAbsoluteX(value);
                updateViewTree();
            }
        }

        @Override
        public void onUpdate(float value) {
            if (null != mPageViewForTranslateTween) {
                mPageViewForTranslateTween.setAbsoluteX(value);
            }
        }
    }

    /**
     * Each Y frame is followed by fixPosition to stay within bounds; finish also refreshes the
     * tiles.
     */
    public class PageTranslateYTweenListener extends BaseTweenListener {

        @Override
        public void onFinish(float value) {
            mPageViewForTranslateTween.setAbsoluteY(value);
            mPageViewForTranslateTween.fixPosition();
            updateAllTileLoaders();
        }

        @Override
        public void onUpdate(float value) {
            mPageViewForTranslateTween.setAbsoluteY(value);
            mPageViewForTranslateTween.fixPosition();
        }
    }

    /**
     * Each frame zooms the center around the tap point and clamps its position. Finish clears the
     * double-tap flag first so updateViewTree can run, then re-centres and refreshes the tiles.
     */
    public class PageScaleTweenListener extends BaseTweenListener {

        @Override
        public void onFinish(float value) {
            mPageViewForScaleTween.zoomTo(value, mScaleTweenX, mScaleTweenY);
            mPageViewForScaleTween.fixPosition();
            mZoomingAfterDoubleTap = false;
            updateViewTree();
            mPageViewForScaleTween.postTranslateTween();
            updateAllTileLoaders();
        }

        @Override
        public void onUpdate(float value) {
            mPageViewForScaleTween.zoomTo(value, mScaleTweenX, mScaleTweenY);
            mPageViewForScaleTween.fixPosition();
        }
    }

    @Override
    protected void onShowSlider(final Dialog dialog, final SeekBar slider, final TextView itemLabel) {
        MLLog.d("MLReader", "onShowSlider()");
        float progress = getProgressFromPosition(mCurrentPosition);
        MLLog.d("MLReader", "progress = " + progress);

        if (progress >= 0f) {
            setSliderProgress(slider, progress);
            // Round trip: position 3 of 10 gives progress 0.3, which gives floor(3.0)=3 and the
            // label "Page 4".
            String text = "Page " + (getPositionFromProgress(progress) + 1);
            itemLabel.setText(text);
        }
        else {
            itemLabel.setText("");
        }

        mSliderItemLabel = itemLabel;
    }

    /**
     * Example with 10 pages: 0.35 gives floor(3.5)=3; 1.0 gives 10, which is clamped to 9.
     */
    protected int getPositionFromProgress(float progress) {
        int position = (int)Math.floor(mPageCount * progress);
        if (position == mPageCount) {
            --position;
        }
        return position;
    }

    protected float getProgressFromPosition(int position) {
        // Example: page 9 of 10 gives 0.9, so the last page never reaches 1.
        return ((float) position) / mPageCount;
    }

    @Override
    protected void onHideSlider() {
        MLLog.d("MLReader", "onHideSlider()");
        mSliderItemLabel = null;
    }

    @Override
    protected void onSliderProgressChanged(SeekBar slider, float value, boolean fromUser) {
        MLLog.d("MLReader", "onSliderProgressChanged(" + value + ")");
        mSliderPosition = value;
        if (null != mSliderItemLabel) {
            String text = "Page " + (getPositionFromProgress(value) + 1);
            mSliderItemLabel.setText(text);
        }
    }

    @Override
    protected void onStopSliderTrackingTouch(SeekBar seekBarSlider) {
        MLLog.d("MLReader", "onStopSliderTrackingTouch()");

        // Jumps to the page under the most recent value from onSliderProgressChanged.
        int position = getPositionFromProgress(mSliderPosition);
        goToPage(position);
    }

    /**
     * A slot view: a TiledView with tree links used for layout and a slot number that fixes its
     * page. It also caches positions returned when the base reports NaN, and handles touch, flip
     * and zoom through the controller's shared state.
     */
    public class PageView extends TiledView {

        protected PageView mParentView;
        protected PageView mSubLeftView;
        protected PageView mSubRightView;
        /**
         * Gaps to the neighbouring views, recomputed by updateMargins on each layout pass.
         */
        protected float mMarginLeft = 0;
        protected float mMarginTop = 0;
        protected float mMarginRight = 0;
        protected float mMarginBottom = 0;

        protected int mNumber;
        /**
         * Which side of the parent this view is on. POSITION_LEFT means the parent is on its left
         * (this view is the parent's right child); POSITION_RIGHT means the reverse.
         */
        protected int mParentViewPosition = 0;

        public static final int POSITION_NONE = 0;
        public static final int POSITION_LEFT = 1;
        public static final int POSITION_RIGHT = 2;

        /**
         * Last values set through the setters, returned when the base getters report NaN. Width
         * and height instead hold the last valid reading.
         */
        private float mAbsoluteX;
        private float mAbsoluteY;
        private float mAbsoluteWidth = 0;
        private float mAbsoluteHeight = 0;

        public PageView(Context context) {
            super(context);
        }

        public PageView(Context context, float w, float h, int tilesX, int tilesY) {
            super(context, w, h, tilesX, tilesY);
        }

        @Override
        public void translate(float dx, float dy) {
            // Drags only while an accepted touch is down. At minimum scale the drag's vertical
            // movement is discarded: dy becomes the negated background relative Y, or 0 for an
            // unset view.
            if (mTouchDown) {
                if (getScale() == mMinScale) {
                    if (isSet()) {
                        dy = -getBackgroundView().getRelativeY();
                    } else {
                        dy = DEFAULT_RELATIVE_Y;
                    }
                }
                super.translate(dx, dy);
            }
        }

        @Override
        public void fixPosition() {
            FloatPoint p = getIllegalPositionDiff();
            // Calls super.translate directly, so the correction applies even when no touch is
            // down, which the override would block.
            super.translate(p.x, p.y);
        }

        @Override
        protected FloatPoint getIllegalPositionDiff() {
            // Adds an edge rule for the first and last pages when they are wider than the screen.
            // Example with sw=1080: a last page at x=-1500 with w=2000 has its right edge at 500,
            // so tx += 580. A first page at x=120 gives tx -= 120.
            FloatPoint p = super.getIllegalPositionDiff();
            float tx = p.x;
            float ty = p.y;
            float sw = getRootView().getWidth();
            float x, w;
            for (PageView pageView : mPageViews) {
                if (pageView.getPageIndex() == 0) {
                    x = pageView.getAbsoluteX();
                    w = pageView.getAbsoluteWidth();
                    if (w > sw) {
                        if (x > 0) {
                            tx -= x;
                        }
                    }
                } else if (pageView.getPageIndex() == (mPageCount - 1)) {
                    x = pageView.getAbsoluteX();
                    w = pageView.getAbsoluteWidth();
                    if (w > sw) {
                        if (x + w < sw) {
                            tx += sw - (x + w);
                        }
                    }
                }
            }
            return new FloatPoint(tx, ty);
        }

        public boolean isLeftPage() {
            // Odd page indices are left pages, so page 0 is a right page on its own. Java's
            // remainder for a negative odd index is -1, so such an index is neither left nor
            // right.
            return (getPageIndex()) % 2 == 1;
        }

        public boolean isRightPage() {
            return (getPageIndex()) % 2 == 0;
        }

        public int getPageIndex() {
            // Example: current 7 and slot 4 give page 9. Near the ends the result may be negative
            // or past the last page.
            return (mCurrentPosition + mNumber) - mCenterIndex;
        }

        public int getNumber() {
            return mNumber;
        }

        public void setNumber(int number) {
            mNumber = number;
        }

        @Override
        public void onDoubleTap(View view, MotionEvent event) {
            MLLog.d("MLReader", "onDoubleTap()");

            float scaleBase = getScale();
            float scale = scaleBase;

            if (scale >= mMaxScale / 1.1f) {
                scale = 1;
            } else if (scale * 2 > mMaxScale) {
                scale = mMaxScale;
            } else {
                scale = scale * 2;
            }

            // A target within 10% of the minimum or maximum snaps to that limit.
            if (scale > mMinScale && scale < mMinScale * 1.1f) {
                scale = mMinScale;
            } else if (scale < mMaxScale && scale > mMaxScale / 1.1f) {
                scale = mMaxScale;
            }

            float tx = getAbsoluteX();
            float ty = getAbsoluteY();

            // Running tweens stop so only the scale tween drives the view; the translate target is
            // nulled so X listener frames change nothing.
            if (mCurrentScaleTween != null && mCurrentScaleTween.isRunning()) {
                Tweener.stop(mCurrentScaleTween);
            }
            if (mCurrentTranslateXTween != null && mCurrentTranslateXTween.isRunning()) {
                Tweener.stop(mCurrentTranslateXTween);
            }
            if (mCurrentTranslateYTween != null && mCurrentTranslateYTween.isRunning()) {
                Tweener.stop(mCurrentTranslateYTween);
            }

            mScaleTweenX = event.getX(0);
            mScaleTweenY = event.getY(0);
            // The center slot is zoomed, whichever view received the tap.
            mPageViewForScaleTween = mPageViews[mCenterIndex];
            mPageViewForTranslateTween = null;
            mZoomingAfterDoubleTap = true;

            mCurrentScaleTween = Tweener.start(
                    scaleBase,
                    scale,
                    DEFAULT_TWEEN_DURATION,
                    mScaleInterpolator,
                    mScaleTweenListener);
        }

        @Override
        public void onTouchDown(View view, MotionEvent event) {
            mWithZoom = false;
            if (! mTranslateTweenLocked
                    && mPageViews[mCenterIndex].isReady()
                    && mPageViews[mCenterIndex].isOtherPageReady()) {
                mTouchDown = true;
                if (mCurrentTranslateXTween != null && mCurrentTranslateXTween.isRunning()) {
                    Tweener.stop(mCurrentTranslateXTween);
                }
            }
        }

        @Override
        synchronized public void onTouchUp(View view, MotionEvent event) {
            mWithZoom = false;
            // A tap flip has already started its own tween, so this touch-up is consumed.
            if (mCancelTouchUp) {
                mCancelTouchUp = false;
            } else if (! mTranslateTweenLocked && mTouchDown) {
                mTouchDown = false;
                MLLog.d("MLReader", "onTouchUp()");
                // While a scale tween runs, touch-up changes nothing; the tween's onFinish
                // re-centres the view.
                if (mCurrentScaleTween != null && mCurrentScaleTween.isRunning()) {
                    // nop
                } else {
                    if (mCurrentTranslateXTween != null && mCurrentTranslateXTween.isRunning()) {
                        Tweener.stop(mCurrentTranslateXTween);
                    }

                    super.onTouchUp(view, event);

                    float scale = getScale();

                    // A scale equal to the threshold clears tiles rather than loading them.
                    if (! tilesEnabled() && scale > getMinZoomForTiles()) {
                        getTilesLoader().clear();
                        getTilesLoader().loadTiles(new TileImageList(
                                mReader.getContentResolver(),
                                mMaterial.getPage(getPageIndex()).getTileSet()));
                    } else if (tilesEnabled(false) && scale <= getMinZoomForTiles()) {
                        getTilesLoader().clear();
                    }

                    // Captured to detect a rotation, since every rotation renumbers every view.
                    int number = getNumber();

                    updateViewTree();
                    updateViewTree(); // each call moves the tree by at most one step

                    if (number != getNumber()) {
                        // After a rotation the new center may need tiles; it is compared using
                        // this view's scale.
                        if (! mPageViews[mCenterIndex].tilesEnabled() && scale > mPageViews[mCenterIndex].getMinZoomForTiles()) {
                            mPageViews[mCenterIndex].getTilesLoader().clear();
                            mPageViews[mCenterIndex].getTilesLoader().loadTiles(new TileImageList(
                                    mReader.getContentResolver(),
                                    mMaterial.getPage(mPageViews[mCenterIndex].getPageIndex()).getTileSet()));
                        }
                    }

                    // Snaps the center into place unless translate tweens are locked.
                    postTranslateTween();
                }
            }
        }

        @Override
        public void updateTilesLoader() {
            super.updateTilesLoader();

            PageView otherPageView;
            final boolean isLeft = isLeftPage();
            final int index = getPageIndex();

            if (mNumber == mCenterIndex) {
                otherPageView = null;
                if (isLeft && index < mPageCount - 1) {
                    otherPageView = mPageViews[mCenterIndex + 1];
                } else if (! isLeft && index > 0) {
                    otherPageView = mPageViews[mCenterIndex - 1];
                }
                if (null != otherPageView && otherPageView.isSet()) {
                    otherPageView.updateTilesLoader();
                }
            }
        }

        /**
         * Animates unless translate tweens are locked.
         */
        public void postTranslateTween() {
            if (! mTranslateTweenLocked) {
                postTranslateTween(true);
            }
        }

        /**
         * forced bypasses the lock; tweenToPage uses it right after locking.
         */
        public void postTranslateTween(boolean tween, boolean forced) {
            if (! mTranslateTweenLocked || forced) {
                postTranslateTween(tween);
            }
        }

        public boolean isShowingDoublePage() {
            // Example: 500 + 500 fits within 1081, so the pair is a double page. Without a facing
            // page, only this view's width is checked.
            float w = getAbsoluteWidth();
            PageView otherPageView = getOtherPage();
            if (null != otherPageView) {
                w += otherPageView.getAbsoluteWidth();
            }
            boolean doublePage = w <= getRootView().getWidth() + 1;
            MLLog.d("MLReader", "isShowingDoublePage = " + (doublePage ? "YES" : "NO"));
            return doublePage;
        }

        /**
         * Always acts on the center slot, not on this view. It stops both tweens and picks the
         * facing page with the same pairing as updateMainTileLoaders. When the page is wider than
         * the screen plus 1, X is left alone for dragging and fixPosition to decide.
         */
        public void postTranslateTween(boolean tween) {
            if (mCurrentTranslateXTween != null && mCurrentTranslateXTween.isRunning()) {
                Tweener.stop(mCurrentTranslateXTween);
            }
            if (mCurrentTranslateYTween != null && mCurrentTranslateYTween.isRunning()) {
                Tweener.stop(mCurrentTranslateYTween);
            }

            mPageViewForTranslateTween = mPageViews[mCenterIndex];

            float w = mPageViewForTranslateTween.getAbsoluteWidth();
            float sw = getRootView().getWidth();
            float otherWidth;

            mOtherPageViewForTranslateTween = null;
            if (mPageViewForTranslateTween.isLeftPage() && mPageViewForTranslateTween.getPageIndex() < mPageCount - 1) {
                mOtherPageViewForTranslateTween = mPageViews[mCenterIndex + 1];
            } else if (mPageViewForTranslateTween.isRightPage() && mPageViewForTranslateTween.getPageIndex() > 0) {
                mOtherPageViewForTranslateTween = mPageViews[mCenterIndex - 1];
            }

            otherWidth = 0;
            if (null != mOtherPageViewForTranslateTween) {
                otherWidth = mOtherPageViewForTranslateTween.getAbsoluteWidth();
            }

            // The pair counts as a double page when both widths fit the root width, with 1px of
            // tolerance for rounding. A left page starts so the pair is centred; a right page
            // starts at mid-screen, with its facing left page placed to its left. Example: sw=1080
            // and w=otherWidth=500 give x=40 for a left page and x=540 for a right page.
            if (null != mOtherPageViewForTranslateTween && w + otherWidth <= sw + 1) {
                MLLog.d("MLReader", "Tween DOUBLE PAGE");
                float x;
                if (mPageViewForTranslateTween.isLeftPage()) {
                    x = ((sw / 2) - ((w + otherWidth) / 2));
                } else {
                    x = sw / 2;
                }

                if (tween) {
                    mCurrentTranslateXTween = Tweener.start(mPageViewForTranslateTween.getAbsoluteX(),
                            x,
                            DEFAULT_TWEEN_DURATION,
                            mTranslateInterpolator,
                            mTranslateXTweenListener);
                } else {
                    mPageViewForTranslateTween.setAbsoluteX(x);
                }
            } else if (w <= sw + 1) {
                MLLog.d("MLReader", "Tween SINGLE PAGE");
                if (tween) {
                    mCurrentTranslateXTween = Tweener.start(mPageViewForTranslateTween.getAbsoluteX(),
                            (sw / 2) - (w / 2),
                            DEFAULT_TWEEN_DURATION,
                            mTranslateInterpolator,
                            mTranslateXTweenListener);
                } else {
                    mPageViewForTranslateTween.setAbsoluteX((sw / 2) - (w / 2));
                }
            }
        }

        public float getDefaultAbsoluteX() {
            // The root width is halved in integer arithmetic before the float subtraction, so 1081
            // gives 540.
            return getRootView().getWidth() / 2 - getAbsoluteWidth() / 2;
        }

        public PageView getParentPageView() {
            return mParentView;
        }

        /**
         * Clears the parent's link to this view on the recorded side, then this view's own link.
         */
        public void detachFromParentPageView() {
            if (null != mParentView) {
                if (mParentViewPosition == POSITION_LEFT) {
                    mParentView.mSubRightView = null;
                } else if (mParentViewPosition == POSITION_RIGHT) {
                    mParentView.mSubLeftView = null;
                }
            }
            mParentView = null;
            mParentViewPosition = POSITION_NONE;
        }

        public int getParentPageViewPosition() {
            return mParentViewPosition;
        }

        public PageView getSubLeftPageView() {
            return mSubLeftView;
        }

        /**
         * A left child records POSITION_RIGHT because its parent is on its right. Passing null
         * unlinks the previous left child.
         */
        public void setSubLeftPageView(PageView pageView) {
            if (null != pageView) {
                pageView.mParentView = this;
                pageView.mParentViewPosition = POSITION_RIGHT;
            } else if (null != mSubLeftView) {
                mSubLeftView.mParentView = null;
                mSubLeftView.mParentViewPosition = POSITION_NONE;
            }

            mSubLeftView = pageView;
        }

        public PageView getSubRightPageView() {
            return mSubRightView;
        }

        /**
         * A right child records POSITION_LEFT because its parent is on its left. Passing null
         * unlinks the previous right child.
         */
        public void setSubRightPageView(PageView pageView) {
            if (null != pageView) {
                pageView.mParentView = this;
                pageView.mParentViewPosition = POSITION_LEFT;
            } else if (null != mSubRightView) {
                mSubRightView.mParentView = null;
                mSubRightView.mParentViewPosition = POSITION_NONE;
            }

            mSubRightView = pageView;
        }

        /**
         * A left page gets a left gap of at least 50 plus 1, and a right margin of minus the
         * scale, so it overlaps its facing page by that amount; right pages mirror this. Example
         * with root 1080 and scale 1: base width 400 gives (1080-800)/2+1=141, so 142; base width
         * 500 gives 41, raised to 50, so 51.
         */
        public void updateMargins() {
            final float scale = getScale();

            if (isLeftPage()) {
                mMarginLeft = Math.max(50, (getRootView().getWidth() - getBackgroundView().getBaseWidth() * 2f) / 2f + scale) + 1;
                mMarginRight = -1 * (scale);
            } else {
                mMarginLeft = -1 * (scale);
                mMarginRight = Math.max(50, (getRootView().getWidth() - getBackgroundView().getBaseWidth() * 2f) / 2f + scale) + 1;
            }
        }

        @Override
        public void zoomIn(float ratio, float centerX, float centerY) {
            // Every zoom override sets mWithZoom, so flips are refused until the next touch down
            // or up.
            mWithZoom = true;
            super.zoomIn(ratio, centerX, centerY);
        }

        @Override
        public void zoomIn(float ratio) {
            mWithZoom = true;
            super.zoomIn(ratio);
        }

        @Override
        public void zoomOut(float ratio, float centerX, float centerY) {
            mWithZoom = true;
            super.zoomOut(ratio, centerX, centerY);
        }

        @Override
        public void zoomOut(float ratio) {
            mWithZoom = true;
            super.zoomOut(ratio);
        }

        @Override
        public void zoomTo(float scale, float centerX, float centerY) {
            mWithZoom = true;
            super.zoomTo(scale, centerX, centerY);
        }

        @Override
        public void zoomToHeight(float height) {
            mWithZoom = true;
            super.zoomToHeight(height);
        }

        @Override
        public void zoomToWidth(float width) {
            mWithZoom = true;
            super.zoomToWidth(width);
        }

        @Override
        public void zoomTo(float scale) {
            mWithZoom = true;
            super.zoomTo(scale);
            // Back at zoom 1, the page returns to relative Y 0.
            if (scale == 1) {
                setRelativeY(DEFAULT_RELATIVE_Y);
            }
        }

        /**
         * Zooms while keeping the right edge fixed. Example: x=100 and w=800 shrinking to a width
         * of 500 give x=400, so the right edge stays at 900.
         */
        public void zoomToKeepRight(float scale) {
            mWithZoom = true;
            float x = getAbsoluteX();
            float w = getAbsoluteWidth();
            super.zoomTo(scale);
            if (scale == 1) {
                setRelativeY(DEFAULT_RELATIVE_Y);
            }
            float newWidth = getAbsoluteWidth();
            setAbsoluteX(x + w - newWidth);
        }

        @Override
        public boolean tilesEnabled() {
            return tilesEnabled(true);
        }

        @Override
        public boolean tilesEnabled(boolean requireMinZoom) {
            // Without requireMinZoom only the base state is checked. With it, the scale must also
            // be above the tile threshold.
            boolean enabled = super.tilesEnabled(requireMinZoom);
            return enabled && (! requireMinZoom || getScale() > getMinZoomForTiles());
        }

        /**
         * Gives the distance from xRef to this view's horizontal span. Example with xRef 540: a
         * view at x=0, w=1000 gives a=-540 and b=-460, so -460. A view at x=1000, w=500 gives
         * a=460 and b=-960; b is replaced by MAX, so 460.
         */
        public float getDistanceX(float xRef) {
            float x = getAbsoluteX();
            float w = getAbsoluteWidth();
            float a = x - xRef;
            float b = xRef - x - w;

            // Outside the span, the negative term is replaced so min returns the gap. Inside,
            // max(a, b) is minus the distance to the nearer edge.
            if (a > 0 || b > 0) {
                if (a < 0) {
                    a = Integer.MAX_VALUE;
                } else if (b < 0) {
                    b = Integer.MAX_VALUE;
                }
                return Math.min(a, b);
            } else {
                return Math.max(a, b);
            }
        }

        /**
         * Gives the facing slot this view's zoom and Y. The slot bounds keep the index inside the
         * array.
         */
        public void updateDoublePageZoom() {
            if (isLeftPage() && mNumber < mPageViewCount - 1) {
                mPageViews[mNumber + 1].zoomTo(getScale());
                mPageViews[mNumber + 1].setAbsoluteY(getAbsoluteY());
            } else if (isRightPage() && mNumber > 0) {
                mPageViews[mNumber - 1].zoomTo(getScale());
                mPageViews[mNumber - 1].setAbsoluteY(getAbsoluteY());
            }
        }

        public void updateDoublePageY() {
            if (isLeftPage() && mNumber < mPageViewCount - 1) {
                mPageViews[mNumber + 1].setAbsoluteY(getAbsoluteY());
            } else if (isRightPage() && mNumber > 0) {
                mPageViews[mNumber - 1].setAbsoluteY(getAbsoluteY());
            }
        }

        /**
         * Returns the facing slot, or null for page 0, for slots at the array ends, and for
         * indices that are neither left nor right.
         */
        public PageView getOtherPage() {
            if (isLeftPage() && mNumber < mPageViewCount - 1) {
                return mPageViews[mNumber + 1];
            } else if (isRightPage() && mNumber > 0) {
                return mPageViews[mNumber - 1];
            }
            return null;
        }

        /**
         * True when there is no facing page: the last page as a left page, page 0, a slot at the
         * array end, or an index that is neither left nor right.
         */
        public boolean isOtherPageReady() {
            boolean isReady;
            int pageIndex = getPageIndex();
            if (isLeftPage() && mNumber < mPageViewCount - 1) {
                if (pageIndex == mPageCount - 1) {
                    isReady = true;
                } else {
                    isReady = mPageViews[mNumber + 1].isReady();
                }
            } else if (isRightPage() && mNumber > 0) {
                if (pageIndex == 0) {
                    isReady = true;
                } else {
                    isReady = mPageViews[mNumber - 1].isReady();
                }
            } else {
                isReady = true;
            }
            return isReady;
        }

        @Override
        public boolean isReady() {
            return super.isReady();
        }

        /**
         * Recomputes margins, then places the children on each side and recurses down the tree.
         * Children at their minimum scale are reset to relative Y 0.
         */
        public void updateChildren() {
            updateMargins();

            if (null != mSubLeftView || null != mSubRightView) {
                final float x = getAbsoluteX();
                final float w = getAbsoluteWidth();

                if (null != mSubLeftView) {
                    // The left child's right edge sits marginLeft left of this view's left edge.
                    mSubLeftView.setAbsoluteX(x - mMarginLeft - mSubLeftView.getAbsoluteWidth());
                    if (mSubLeftView.isSet() && mSubLeftView.getScale() == mSubLeftView.mMinScale) {
                        mSubLeftView.setRelativeY(DEFAULT_RELATIVE_Y);
                    }
                    mSubLeftView.updateChildren();
                }
                if (null != mSubRightView) {
                    // The right child starts marginRight past this view's right edge.
                    mSubRightView.setAbsoluteX(x + w + mMarginRight);
                    if (mSubRightView.isSet() && mSubRightView.getScale() == mSubRightView.mMinScale) {
                        mSubRightView.setRelativeY(DEFAULT_RELATIVE_Y);
                    }
                    mSubRightView.updateChildren();
                }
            }
        }

        @Override
        public float getScale() {
            // NaN becomes 1, so scale comparisons and tween start values stay numeric.
            float v = super.getScale();
            if (Float.isNaN(v)) {
                v = 1;
            }
            return v;
        }

        @Override
        public float getAbsoluteX() {
            float v = super.getAbsoluteX();
            // NaN falls back to the last value set here.
            if (Float.isNaN(v)) {
                v = mAbsoluteX;
            }
            return v;
        }

        @Override
        public void setAbsoluteX(float absoluteX) {
            mAbsoluteX = absoluteX;
            super.setAbsoluteX(absoluteX);
        }

        @Override
        public float getAbsoluteY() {
            float v = super.getAbsoluteY();
            if (Float.isNaN(v)) {
                v = mAbsoluteY;
            }
            return v;
        }

        @Override
        public void setAbsoluteY(float absoluteY) {
            mAbsoluteY = absoluteY;
            super.setAbsoluteY(absoluteY);
        }

        @Override
        public float getAbsoluteWidth() {
            float v = super.getAbsoluteWidth();
            // NaN or 0 falls back to the last good width; any other value refreshes the cache.
            if (Float.isNaN(v) || v == 0) {
                v = mAbsoluteWidth;
            } else {
                mAbsoluteWidth = v;
            }
            return v;
        }

        @Override
        public float getAbsoluteHeight() {
            float v = super.getAbsoluteHeight();
            if (Float.isNaN(v) || v == 0) {
                v = mAbsoluteHeight;
            } else {
                mAbsoluteHeight = v;
            }
            return v;
        }

        @Override
        public void onSingleTapConfirmed(View view, MotionEvent event) {
            final int w = getWidth();
            final float x = event.getX(0);

            if (x < w / 4) {
                onFlipRight(view, event);
                if (mCancelTouchUp) {
                    mCancelTouchUp = false;
                }
            } else if (x > (w - (w / 4))) {
                onFlipLeft(view, event);
                if (mCancelTouchUp) {
                    mCancelTouchUp = false;
                }
            }
        }

        @Override
        synchronized public void onFlipLeft(View view, MotionEvent event) {
            if (! mWithZoom && ! mTranslateTweenLocked) {
                MLLog.d("MLReader", "onFlipLeft()");
                if (getScale() > 1) {
                    // nop
                } else if (mPageViews[mCenterIndex].isReady()
                        && mPageViews[mCenterIndex].isOtherPageReady()) {
                    // A left page facing the last page shows the last spread: no spread follows.
                    if (mCurrentPosition < mPageCount - 1
                            && ! (isLeftPage() && mCurrentPosition + 2 >= mPageCount && isShowingDoublePage())) {
                        // Marks the coming touch-up as consumed so it does not re-centre over the
                        // flip tween.
                        cancelTouchUp();
                        if (! isShowingDoublePage()) {
                            // Single page
                            tweenToPage(mCurrentPosition + 1, false);
                        } else {
                            if (isRightPage()) {
                                tweenToPage(mCurrentPosition + 1, true);
                            } else {
                                tweenToPage(mCurrentPosition + 2, true);
                            }
                        }
                    }
                }
            }
        }

        @Override
        synchronized public void onFlipRight(View view, MotionEvent event) {
            if (! mWithZoom && ! mTranslateTweenLocked) {
                MLLog.d("MLReader", "onFlipRight()");
                if (getScale() > 1) {
                    // nop
                } else if (mPageViews[mCenterIndex].isReady()
                        && mPageViews[mCenterIndex].isOtherPageReady()) {
                    if (mCurrentPosition > 0) {
                        cancelTouchUp();
                        if (! isShowingDoublePage()) {
                            // Single page
                            tweenToPage(mCurrentPosition - 1, false);
                        } else {
                            if (isLeftPage()) {
                                tweenToPage(mCurrentPosition - 1, true);
                            } else {
                                tweenToPage(mCurrentPosition - 2, true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (!isMenuEnabled()) {
            return false;
        }

        Summary summary = new Summary(mProduct);
        if (summary.isValid()) {
            menu.add("Sommaire").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick (MenuItem menuItem){
                    showSummary();
                    return true;
                }
            });
        }

        menu.add("Aller \u00e0...").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick (MenuItem menuItem){
                displaySlider();
                return true;
            }
        });

        return true;
    }

    /**
     * Summary links use 1-based page numbers, so they go to page - 1 and then close the summary.
     */
    protected class SummaryView extends SummaryViewBase {

        public SummaryView(Context context, Product product) {
            super(context, product);
        }

        @Override
        protected void onPageUrlRequested(int page) {
            goToPage(page - 1);
            hideSummary();
        }
    }

    protected void cancelTouchUp() {
        // The flag is consumed by the next onTouchUp or cleared by onSingleTapConfirmed.
        mCancelTouchUp = true;
    }

}
