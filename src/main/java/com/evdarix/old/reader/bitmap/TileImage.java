/*
 * Wraps one tile as an image. Its width and height come from the tile's stored values, not from
 * decoded pixels. Its bytes come from a stream chosen by URI scheme and by the tile's encryption
 * flag. A full-size bitmap is built through the shared graphics utility.
 */
package com.evdarix.old.reader.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.old.graphics.IImageList;
import com.evdarix.old.graphics.UriImage;
import com.evdarix.old.graphics.Util;
import com.evdarix.plugin.reader.model.material.Tile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class TileImage extends UriImage {
	
	Tile mTile;
	
	public TileImage(IImageList container, ContentResolver cr, Tile tile) {
		super(container, cr, tile.getUri());
		MLLog.i("MLDebug", "new TileImage("+ tile.getSrc() +")");
		mTile = tile;
	}

	@Override
	public int getHeight() {
		return mTile.getHeight();
	}

	@Override
	public int getWidth() {
		return mTile.getWidth();
	}

    /**
     * Any exception while decoding is logged and gives a null result, so callers must handle a
     * missing bitmap.
     */
    @Override
    public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded, boolean useNative) {
        Bitmap b = null;
        try {
            b = Util.makeBitmap(minSideLength, maxNumberOfPixels, this, null);
        } catch (Exception ex) {
            MLLog.e("MLReader", "got exception decoding bitmap ", ex);
        }
        return b;
    }
    
    /**
     * For file URIs, an unencrypted tile opens the path directly and an encrypted one is read
     * through the product reached via tile set and page. Other schemes go through the content
     * resolver. A missing file yields null instead of an exception.
     */
    @Override
	protected InputStream getInputStream() {
		MLLog.d("MLDebug", "Tile.getInputStream()");
		InputStream is = null;
		try {
			if (mUri.getScheme().equals("file")) {
				if (!mTile.isEncrypted()) {
					MLLog.e("MLFoundation", "new FileInputStream("+ mUri.getPath() +")");
					is = new FileInputStream(mUri.getPath());
				} else {
					MLLog.e("MLFoundation", "openEncryptedInputStream("+mTile.getSrc()+ ")");
					is = mTile.getTileSet().getPage().getProduct().openEncryptedInputStream(mTile.getSrc());
				}
			} else {
				is = mContentResolver.openInputStream(mUri);
			}
		} catch (FileNotFoundException ex) {
			is = null;
		}
		return is;
	}

}
