package com.evdarix.plugin.reader.view.magazine;

import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.plugin.reader.model.material.Page;
import com.evdarix.plugin.reader.model.material.Tile;

import java.util.ArrayList;

/**
 * TileSetView class for rendering tiled images.
 * It extends {@link FrameLayout} to arrange the regions properly.
 *
 */
public class TileSetView extends FrameLayout {

    /**
     * The log's tag.
     */
    protected static final String TAG = "MLReader";

    /**
     * Boolean indicating if this {@link TileSetView} has been cleared. This boolean is set inside the
     * {@link #clear()} method and checked before the tiles are created.
     */
    private boolean mCleared = false;

    /**
     * Boolean indicating if this {@link TileSetView} is ready.
     */
    private boolean mReady = false;

    /**
     * Set once, when every loadable tile has loaded, so the fade-in animation runs only once per
     * view.
     */
    private boolean mFadedIn;

    /**
     * {@link ArrayList} of the indices of the loaded tiles.
     */
    private ArrayList<Integer> mLoadedTiles = new ArrayList<>();

    /**
     * The {@link TileManager} used to manage the tiles rendering and loading.
     *
     * @see TileManager
     */
    private TileManager mTileManager;

    /**
     * {@link ArrayList} of {@link TileView}.
     *
     * @see TileView
     */
    private ArrayList<TileView> mTileViews;

    /**
     * The zoom value.
     */
    private float mZoom = 1f;

    /**
     * The parent {@link PageView}.
     *
     * @see PageView
     */
    private PageView mPageView;

    /**
     * {@link TileSetView} constructor.
     *
     * @param pageView the parent {@link PageView}
     */
    public TileSetView(PageView pageView) {
        super(pageView.getContext());

        //---------------------------------------

        mPageView = pageView;

        //---------------------------------------

        setVisibility(INVISIBLE);

        //---------------------------------------

        final TileSetView tileSetView = this;

        // Tile views are built one second after construction. Until then mTileViews and
        // mTileManager are null and mReady is false.
        mPageView
                .getGroupView()
                .getMagazineView()
                .getHandler()
                .postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // If clear() ran during the delay, no tiles are created and mTileViews
                        // stays null, which update() treats as nothing to do.
                        if (!mCleared) {

                            mTileManager = new TileManager(tileSetView);

                            //---------------------------------------

                            mTileViews = new ArrayList<>();

                            ArrayList<Integer> loadableImages = new ArrayList<>();

                            int index = 0;

                            Tile[] tiles = mPageView.getPage().getTileSet().getTiles();

                            for (Tile tile : tiles) {

                                TileView tileView = new TileView(tileSetView, tile);
                                // The image path must be set before the image is handed to the
                                // tile manager.
                                tileView.getImage().setPath(tile.getUri().getPath());

                                mTileViews.add(tileView);

                                addView(tileView);

                                mTileManager.add(tileView.getImage());

                                // Every tile is loadable, so the list holds 0 to n-1 in tile
                                // order. onTileLoaded compares only its size with the loaded
                                // count.
                                loadableImages.add(index);

                                index++;
                            }

                            mTileManager.setLoadableImages(loadableImages);

                            //---------------------------------------

                            mReady = true;

                            // onLayout returned early while mReady was false, so a new layout pass
                            // is needed to place the new tiles.
                            requestLayout();
                        }
                    }
                }, 1000);
    }

    /**
     * Get the parent {@link PageView}.
     *
     * @return the parent {@link PageView}
     * @see PageView
     */
    protected PageView getPageView() {
        return mPageView;
    }

    /**
     * Method called when a tile is loaded.
     *
     * @param tile the loaded {@link Tile}
     */
    protected synchronized void onTileLoaded(Tile tile) {
        if (tile.getIndex() == 1) {
            MLLog.d("MLKit", "ON TILE #" + tile.getIndex() + " LOADED");
        }

        int index = tile.getIndex();

        // A tile index is counted only once, so repeated bitmap loads of the same tile do not
        // reach the fade-in threshold early.
        if (mLoadedTiles.indexOf(index) == -1) {
            //add the index to the loaded tiles list
            mLoadedTiles.add(index);

            //get the current tile view
            TileView tileView = mTileViews.get(index);

            //prepare the tile fade in animation
            if (!mFadedIn && mTileManager != null && mLoadedTiles.size() == mTileManager.getLoadableImages().size()) {
                // Reached on the last distinct tile. With 6 loadable tiles this is the sixth
                // distinct index, whatever order they arrive in.
                mFadedIn = true;

                // Visibility and the animation are posted to the magazine view's handler rather
                // than run on the thread that reported the load.
                mPageView.getGroupView().getMagazineView().getHandler().post(new Runnable() {

                    @Override
                    public void run()  {
                        setVisibility(VISIBLE);

                        AlphaAnimation animation = new AlphaAnimation(0, 1);
                        animation.setDuration(200);
                        animation.setInterpolator(new LinearInterpolator());
                        // No fill is needed after the animation: the view is already VISIBLE at
                        // full alpha once the 200 ms fade ends.
                        animation.setFillAfter(false);
                        startAnimation(animation);
                    }
                });

            }


        }
    }

    /**
     * Overriden method from {@link FrameLayout}.
     * This method is called when the layout is created (or updated) and will render the tiles at their right location
     * and dimensions.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        //---------------------------------------

        if (!mReady) {
            //return, if the TileSetView is not ready
            return;
        }

        // A zero or negative size would give zero-sized tiles, so layout is skipped until a real
        // size arrives.
        if (r - l <= 0 || b - t <= 0) {
            //return, if the TileSetView has a width or height with non-positive values
            return;
        }

        //---------------------------------------

        int x = 0;
        int y = 0;

        Page page = mPageView.getPage();

        // Tiles per row. The tile array is laid out row by row, left to right.
        int xMax = page.getTileSet().getXCount();

        int index = 0;

        for (Tile tile : page.getTileSet().getTiles()) {
            // resize the tile to match the actual page dimension
            int w = (int) Math.ceil(tile.getWidth() * (r - l) / page.getWidth());
            // Tile sizes scale from page units to view pixels. For example, a 256-wide tile on a
            // 2048-wide page in a 1080 px view gets 135 px.
            int h = (int) Math.ceil(tile.getHeight() * (b - t) / page.getHeight());

            // get the current tile view
            TileView tileView = mTileViews.get(index);

            // layout the current tile-view
            tileView.layout(x, y, x + w + 1, y + h + 1);
            // The layout bounds are one pixel larger than the box, so neighbouring tiles overlap
            // by a pixel. The box keeps the exact w by h.
            tileView.setBoxSize(w, h);

            // increment the item number
            index++;

            // With 3 tiles per row, x returns to 0 after the 3rd, 6th and so on. y then moves down
            // by the height of the row's last tile.
            if (index % xMax == 0) {
                // if the next tile is on the next row
                x = 0;
                y += h;

            } else {
                x += w;
            }
        }

        //---------------------------------------

        mTileManager.update();
    }

    /**
     * Method to release all the resources used in this {@link TileSetView}.
     */
    protected void clear() {
        // The constructor's delayed runnable checks this flag, so no tiles are built after
        // clearing.
        mCleared = true;
        // A layout pass after clearing has no tiles to place.
        mReady = false;

        //---------------------------------------

        if (mTileManager != null) {
            mTileManager.clear();
        }

        mTileManager = null;
    }

    /**
     * Update this {@link TileSetView}.
     */
    protected synchronized void update() {
        // Work is done only when the zoom crosses 1 in either direction (1 to 1.5 or 1.5 to 1, but
        // not 1.5 to 2), and not once cleared. Otherwise only the stored zoom is refreshed.
        if (mTileViews == null || mTileManager == null || !((mZoom <= 1 && getPageView().getGroupView().getZoom() > 1) || (getPageView().getGroupView().getZoom() <= 1 && mZoom > 1))) {
            mZoom = getPageView().getGroupView().getZoom();
            return;
        }

        //---------------------------------------

        mZoom = getPageView().getGroupView().getZoom();

        //---------------------------------------

        mTileManager.addTask(new Runnable() {

            @Override
            public void run() {
                // Every tile reloads because the expected bitmap size in TileView depends on
                // whether the zoom is at most 1.
                for (TileView v : mTileViews) {
                    v.getImage().update(true);
                }
            }
        });
    }
}
