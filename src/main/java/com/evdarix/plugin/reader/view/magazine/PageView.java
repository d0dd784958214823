/*
 * Shows one page inside a box sized by its PageGroupView. An image view fills the box, and while
 * the page lies within the group's page range, updateFromPosition stacks a TileSetView and a
 * BoxLayerView over the image's drawn area. setBoxSize sizes the image and pads it, either to push
 * it against the middle of a two-page spread or to leave a small gap. onLayout fits the overlays
 * inside that padding. Taps and long presses inside the drawn area reach the box layer in
 * image-relative coordinates.
 */
package com.evdarix.plugin.reader.view.magazine;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.api.view.image.ImageManager;
import com.evdarix.api.view.image.ImageViewBase;
import com.evdarix.plugin.reader.model.material.Page;

public class PageView extends FrameLayout {
    /**
     * Logs
     */
    protected static final String TAG = "MLReader";

    /**
     * Parent
     */
    private PageGroupView mGroupView;

    /**
     * Corresponding page
     */
    private Page mPage;

    /**
     * Displayed page
     */
    private ImageViewBase mLdPageView;

    /**
     * Tile set view
     */
    private TileSetView mTileSetView = null;

    /**
     * Box size
     */
    private int mBoxWidth = 0;
    /**
     * Set by the group through setBoxSize; measure and layout use it instead of the parent's
     * specs.
     */
    private int mBoxHeight = 0;

    /**
     * Box layer
     */
    private BoxLayerView mBoxLayerView = null;

    /**
     * Constructor
     *
     * @param groupView
     * @param page
     */
    protected PageView(PageGroupView groupView, Page page) {
        super(groupView.getContext());

        mGroupView = groupView;
        mPage = page;

        // LdPage view
        mLdPageView = new ImageViewBase(getContext());
        // Automatic updates are off; setBoxSize redraws the image through updateBitmap.
        mLdPageView.setAutoUpdate(false);
        mLdPageView.getImage().setPath(mPage.getLdUri().getPath());
        // The image is registered with the magazine's shared image manager, which is reached
        // through the group link set just above.
        getLdPageManager().add(mLdPageView.getImage());
        mLdPageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mLdPageView);
    }

    /**
     * Get the corresponding group view
     *
     * @return
     */
    protected PageGroupView getGroupView() {
        return mGroupView;
    }

    /**
     * Get the corresponding LdPage view
     *
     * @return
     */
    protected ImageViewBase getLdPageView() {
        return mLdPageView;
    }

    /**
     * Set the corresponding group view
     *
     * @param groupView
     */
    protected void setGroupView(PageGroupView groupView) {
        mGroupView = groupView;
    }

    /**
     * Get corresponding page
     *
     * @return
     */
    protected Page getPage() {
        return mPage;
    }

    /**
     * Get the ldpage manager related to this view
     *
     * @return
     */
    protected ImageManager getLdPageManager() {
        // Needs the group link, which removePageViews clears.
        return mGroupView.getMagazineView().getImageManager();
    }

    /**
     * Update tile set from specified position
     *
     * @param position
     */
    protected synchronized void updateFromPosition(int position) {
        // Hide tile set view if page is not displayed by renderer
        if (position < mGroupView.getFirstPage().getIndex() || position > mGroupView.getLastPage().getIndex()) {
            // Outside the group's first-to-last page index range, both overlays are cleared,
            // detached and dropped; e.g. a group showing pages 4 and 5 drops them for position 6.
            if (mBoxLayerView != null) {
                mBoxLayerView.clear();
                removeView(mBoxLayerView);
                mBoxLayerView = null;
            }

            if (mTileSetView != null) {
                removeView(mTileSetView);
                mTileSetView.clear();
                mTileSetView = null;
            }

            return;
        }

        if (mBoxLayerView == null || mTileSetView == null) {
            // Show tile set view
            final PageView view = this;
            // Creation is posted to the magazine view's handler. The runnable checks each overlay
            // again, so only the missing one is made.
            mGroupView.getMagazineView().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mTileSetView == null) {
                        mTileSetView = new TileSetView(view);
                        addView(mTileSetView);
                        // The tile set is added first and the box layer second, each brought to
                        // front, so the box layer ends on top.
                        mTileSetView.bringToFront();
                    }

                    if (mBoxLayerView == null) {
                        mBoxLayerView = new BoxLayerView(view);
                        addView(mBoxLayerView);
                        mBoxLayerView.bringToFront();
                    }
                    // The new overlays get their place over the image area in onLayout.
                    requestLayout();
                }
            });
        }
    }

    /**
     * Hide the view
     */
    protected void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Show the view
     */
    protected void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes from setBoxSize, not from the specs.
        setMeasuredDimension(mBoxWidth, mBoxHeight);
    }

    /**
     * Set the box size
     *
     * @param width
     * @param height
     */
    protected void setBoxSize(int width, int height) {
        mBoxWidth = width;
        mBoxHeight = height;

        mLdPageView.setBoxSize(width, height);

        // Padding is reset first, so a page that matches no case below is drawn without padding.
        mLdPageView.setPadding(0, 0, 0, 0);
        if (mGroupView.getMagazineView().getWidthFromOrientation()
                > mGroupView.getMagazineView().getHeightFromOrientation()) {
            // Un peu de marge pour eviter la couture de centre
            if (mGroupView.getFirstPage().getIndex() != mGroupView.getLastPage().getIndex()) {
                // In a two-page spread, a page with an odd index gets left padding equal to its
                // unused width, pushing its image right. An even, non-last page gets that padding
                // on the right instead. E.g. a 500-wide box with a fitted width of 420 gets 80.
                int index = mPage.getIndex();
                int len = mGroupView.getMagazineView().getPages().length;
                if (index > 0 && index % 2 == 1) {
                    mLdPageView.setPadding(mBoxWidth - getDisplayedLdPageWidthWithoutPadding(), 0, 0, 0);
                } else if (index < len - 1 && index % 2 == 0) {
                    mLdPageView.setPadding(0, 0, mBoxWidth - getDisplayedLdPageWidthWithoutPadding(), 0);
                }
            }
        } else {
            // Otherwise, odd pages get 2 px on the left and even non-last pages 2 px on the right.
            // The 1 px on each side reaches only a last page with an even index, a single page
            // included, because index 0 of a longer list matches the even branch first.
            int index = mPage.getIndex();
            int len = mGroupView.getMagazineView().getPages().length;
            if (index > 0 && index % 2 == 1) {
                mLdPageView.setPadding(2, 0, 0, 0);
            } else if (index < len - 1 && index % 2 == 0) {
                mLdPageView.setPadding(0, 0, 2, 0);
            } else if (index == 0 || index == len - 1) {
                mLdPageView.setPadding(1, 0, 1, 0);
            }
        }

        // Redraws the image for the new size and padding.
        mLdPageView.updateBitmap();
    }

    /**
     * Get the displayed LdPage width without considering the padding
     *
     * @return
     */
    protected int getDisplayedLdPageWidthWithoutPadding() {
        // Scale fitting the page in the box
        float scale = Math.min(mBoxWidth / mPage.getWidth(),
                mBoxHeight / mPage.getHeight());
        // The scale is the smaller of the box-to-page ratios for width and height, so the page
        // fits the box both ways. The result is the page width at that scale, rounded.
        return Math.round(mPage.getWidth() * scale);
    }

    /**
     * Get displayed LdPage height without considering the padding
     *
     * @return
     */
    protected int getDisplayedLdPageHeightWithoutPadding() {
        // Scale fitting the page in the box
        float scale = Math.min(mBoxWidth / mPage.getWidth(),
                mBoxHeight / mPage.getHeight());
        // Same fitting scale as the width method, applied to the page height.
        return Math.round(mPage.getHeight() * scale);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Layout the page image
        mLdPageView.layout(0, 0, mBoxWidth, mBoxHeight);

        if (mPage.getIndex() == 0) {
            MLLog.w(TAG, "Layouting page 1");
        }

        if (mTileSetView != null) {
            // Layout the tile set over the displayed image area
            mTileSetView.layout(
                    mLdPageView.getDisplayedImagePaddingLeft(),
                    mLdPageView.getDisplayedImagePaddingTop(),
                    mBoxWidth - mLdPageView.getDisplayedImagePaddingRight(),
                    mBoxHeight - mLdPageView.getDisplayedImagePaddingBottom());
        }

        // The box layer shows only once the image has a bitmap; without one it is collapsed to
        // zero size and hidden.
        if (mBoxLayerView != null) {
            if (mLdPageView.getBitmap() != null) {
                mBoxLayerView.setVisibility(View.VISIBLE);
                mBoxLayerView.layout(
                        mLdPageView.getDisplayedImagePaddingLeft(),
                        mLdPageView.getDisplayedImagePaddingTop(),
                        mBoxWidth - mLdPageView.getDisplayedImagePaddingRight(),
                        mBoxHeight - mLdPageView.getDisplayedImagePaddingBottom());
            } else {
                mBoxLayerView.layout(0, 0, 0, 0);
                mBoxLayerView.setVisibility(View.GONE);
            }

            // Kept in front so it stays above the tile set after each layout.
            mBoxLayerView.bringToFront();
        }
    }

    /**
     * Clear tile set
     */
    protected void clearTileSet() {
        // Tile set
        if (mTileSetView != null
                && mTileSetView.getParent() != null) {
            ((ViewGroup) mTileSetView.getParent()).removeView(mTileSetView);
            // Removal goes through the tile set's own parent. The tile set is cleared and dropped
            // only if it was attached; a detached one stays referenced.
            mTileSetView.clear();
            mTileSetView = null;
        }
    }

    /**
     * Clear view
     */
    protected void clear() {
        // Boxes
        if (mBoxLayerView != null) {
            mBoxLayerView.clear();
            removeView(mBoxLayerView);
            mBoxLayerView = null;
        }

        // Tile set
        if (mTileSetView != null) {
            mTileSetView.clear();
            removeView(mTileSetView);
            mTileSetView = null;
        }
        // Finally the image bitmap is dropped; updateFromPosition can rebuild the overlays later.
        mLdPageView.setImageBitmap(null);
    }

    /**
     * Handle tap
     *
     * @param x
     * @param y
     * @return
     */
    protected boolean onSingleTapConfirmed(float x, float y) {
        if (mBoxLayerView != null
                && x >= mLdPageView.getDisplayedImagePaddingLeft()
                && x < mBoxWidth - mLdPageView.getDisplayedImagePaddingRight()
                && y >= mLdPageView.getDisplayedImagePaddingTop()
                && y < mBoxHeight - mLdPageView.getDisplayedImagePaddingBottom()) {
            // Only taps inside the drawn image area reach the box layer, in coordinates relative
            // to that area; e.g. left padding 80 and x 100 arrive as 20. With no box layer, or
            // outside the area, the result is false.
            return mBoxLayerView.onSingleTapConfirmed(
                    x - mLdPageView.getDisplayedImagePaddingLeft(),
                    y - mLdPageView.getDisplayedImagePaddingTop());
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
        if (mBoxLayerView != null
                && x >= mLdPageView.getDisplayedImagePaddingLeft()
                && x < mBoxWidth - mLdPageView.getDisplayedImagePaddingRight()
                && y >= mLdPageView.getDisplayedImagePaddingTop()
                && y < mBoxHeight - mLdPageView.getDisplayedImagePaddingBottom()) {
            // Same area test and offset as onSingleTapConfirmed.
            return mBoxLayerView.onLongPress(
                    x - mLdPageView.getDisplayedImagePaddingLeft(),
                    y - mLdPageView.getDisplayedImagePaddingTop());
        }

        return false;
    }

    /**
     * Dispose boxes
     */
    protected void disposeBoxes() {
        if (mBoxLayerView != null) {
            // Does nothing until updateFromPosition has created the box layer.
            mBoxLayerView.disposeBoxes();
        }
    }

    protected void updateTileSet() {
        if (mTileSetView != null) {
            // Does nothing until updateFromPosition has created the tile set.
            mTileSetView.update();
        }
    }
}
