/*
 * Presents one tile as a single-image list, using the tile's URI as the list URI and a TileImage
 * built from the tile as its only image.
 */
package com.evdarix.old.reader.bitmap;

import android.content.ContentResolver;

import com.evdarix.old.graphics.SingleImageList;
import com.evdarix.plugin.reader.model.material.Tile;

public class SingleTileImageList extends SingleImageList {
	
	public SingleTileImageList(ContentResolver contentResolver, Tile tile) {
		mUri = tile.getUri();
		mSingleImage = new TileImage(this, contentResolver, tile);
	}

}
