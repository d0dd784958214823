/*
 * Image manager for one TileSetView's tiles. It starts paused when the magazine view, reached
 * through the page and group links, says tile managers should be paused.
 */
package com.evdarix.plugin.reader.view.magazine;

import com.evdarix.api.view.image.ImageManager;

public class TileManager extends ImageManager {

    private TileSetView mTileSetView;

    public TileManager(TileSetView tileSetView) {
        super();
        mTileSetView = tileSetView;

        // if the tiles manager should be paused then pause now
        if (mTileSetView.getPageView().getGroupView().getMagazineView().tileManagersShouldBePaused()) {
            pause();
        }
    }

    @Override
    public boolean isRunning() {
        return super.isRunning();
    }
}
