package com.evdarix.plugin.reader.view.magazine;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.evdarix.api.view.image.ImageViewBase;
import com.evdarix.foundation.Product;
import com.evdarix.plugin.reader.model.material.Tile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * View class rendering an image using a bitmap.
 * It extends {@link ImageViewBase}.
 *
 */
public class TileView extends ImageViewBase {

    /**
     * The parent {@link TileSetView}.
     *
     * @see TileSetView
     */
    private TileSetView mTileSetView;

    /**
     * The tile this view draws. Its index is reported to the parent on every bitmap load.
     */
    private Tile mTile;

    /**
     * {@link TileView} constructor.
     *
     * @param tileSetView the parent {@link TileSetView}
     * @param tile        the rendered {@link Tile}
     */
    public TileView(TileSetView tileSetView, Tile tile) {
        super(tileSetView.getContext());

        mTileSetView = tileSetView;

        mTile = tile;

        // Automatic resolution updates are off. Reloads are driven by TileSetView.update through
        // the tile manager.
        setAutoUpdate(false);
    }

    /**
     * Method called when the bitmap has been loaded.
     *
     * @param first boolean passed by {@link ImageViewBase} on bitmap load
     */
    @Override
    protected void onBitmapLoaded(boolean first) {
        // Reported on every load, not only the first. The parent ignores indices it has already
        // counted.
        mTileSetView.onTileLoaded(mTile);
    }

    /**
     * Get the expected image's width to load.
     * If the zoom is smaller than or equal to 1, the resampled width is used when tiles should load without zoom,
     * otherwise the image should not be loaded.
     *
     * @param defaultW the default image's width
     * @param defaultH the default image's height
     *
     * @return the expected image's width to load
     */
    @Override
    public int getExpectedBitmapWidth(int defaultW, int defaultH) {
        // At zoom 1 or below the resampled width is used, or 0 to skip loading when tiles should
        // not load unzoomed. Above 1 the default width is kept.
        if (mTileSetView.getPageView().getGroupView().getZoom() <= 1) {
            return mTileSetView.getPageView().getGroupView().getMagazineView().shouldLoadTilesWithoutZoom() ? getResampledWidth() : 0;
        }

        return defaultW;
    }

    /**
     * Get the expected image's height to load.
     * If the zoom is smaller than or equal to 1, the resampled height is used when tiles should load without zoom,
     * otherwise the image should not be loaded.
     *
     * @param defaultW the default image's width
     * @param defaultH the default image's height
     *
     * @return the expected image's height to load
     */
    @Override
    public int getExpectedBitmapHeight(int defaultW, int defaultH) {
        // Same rule as the width: resampled height or 0 at zoom 1 or below, default height above.
        if (mTileSetView.getPageView().getGroupView().getZoom() <= 1) {
            return mTileSetView.getPageView().getGroupView().getMagazineView().shouldLoadTilesWithoutZoom() ? getResampledHeight() : 0;
        }

        return defaultH;
    }

    /**
     * Compute the matrix for the tile
     */
    @Override
    protected void computeMatrix() {
        if (mBitmap == null) {
            return;
        }

        //---------------------------------------

        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();

        // The extra 0.1 px makes the bitmap scale slightly past the content box.
        float cw = mBoxWidth - mPaddingLeft - mPaddingRight + .1f;
        float ch = mBoxHeight - mPaddingTop - mPaddingBottom + .1f;

        //---------------------------------------

        mMatrix.reset();

        // Width and height scale independently, so the bitmap is stretched to the box without
        // keeping its aspect ratio.
        float sx = cw / w;
        float sy = ch / h;

        mMatrix.postScale(sx, sy);
        // Because w * sx equals cw (up to float rounding), this centering translation is about
        // zero.
        mMatrix.postTranslate((cw - w * sx) / 2f, (ch - h * sy) / 2f);

        //---------------------------------------

        Matrix matrix = new Matrix(mMatrix);

        // The extra matrix is applied to a copy, so mMatrix keeps only the box fit.
        if (mSuppMatrix != null) {
            matrix.postConcat(mSuppMatrix);
        }

        //---------------------------------------

        setImageMatrix(matrix);

        //---------------------------------------

        //check if the view should load the image at the good resolution
        if (mAutoUpdate) {
            //load the image at the best resolution
            updateBitmap();
        }

    }

    /**
     * Method to set the view's bitmap.
     *
     * @param bitmap the {@link Bitmap} to set
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    /**
     * Method that returns an InputStream for the tile, decrypted through the product when the tile is encrypted.
     *
     * @param path String representing the file path (usually mPath).
     * @return InputStream of the tile's image.
     */
    @Override
    protected InputStream getInputStream(String path) throws IOException {
        InputStream inputStream;

        //if the file is encrypted
        if (mTile.isEncrypted()) {
            Product product = mTileSetView.getPageView().getGroupView().getMagazineView().getMaterial().getProduct();
            // Encrypted tiles are read from the tile's src through the product, and the path
            // argument is ignored. Plain tiles are read from the path.
            inputStream = product.openEncryptedInputStream(mTile.getSrc());
        } else {
            inputStream = new FileInputStream(new File(path));
        }

        return inputStream;
    }
}
