/*
 * Builds an image list over every tile of a tile set. Each tile becomes its own single-image list,
 * these are merged into one combined list, and every list operation is forwarded to that combined
 * list.
 */
package com.evdarix.old.reader.bitmap;

import android.content.ContentResolver;
import android.net.Uri;

import com.evdarix.old.graphics.IImage;
import com.evdarix.old.graphics.IImageList;
import com.evdarix.old.graphics.ImageListUber;
import com.evdarix.plugin.reader.model.material.Tile;
import com.evdarix.plugin.reader.model.material.TileSet;

import java.util.HashMap;

public class TileImageList implements IImageList {
	
	private ImageListUber mImageList;
	
	/**
	 * Builds one SingleTileImageList per tile, in the order getTiles returns them. An empty tile
	 * set gives an empty array of lists.
	 */
	public TileImageList(ContentResolver contentResolver, TileSet tileSet) {
		Tile[] tiles = tileSet.getTiles();
		SingleTileImageList tileLists[] = new SingleTileImageList[tiles.length];
		
		for (int i = 0; i < tileLists.length; i++) {
			tileLists[i] = new SingleTileImageList(contentResolver, tiles[i]);
		}
		mImageList = new ImageListUber(tileLists, 1);
	}
	
	/**
	 * Closing forwards to the combined list built from all the per-tile lists.
	 */
	@Override
	public void close() {
		mImageList.close();
	}

	@Override
	public HashMap<String, String> getBucketIds() {
		return mImageList.getBucketIds();
	}

	@Override
	public int getCount() {
		return mImageList.getCount();
	}

	@Override
	public IImage getImageAt(int position) {
		return mImageList.getImageAt(position);
	}

	@Override
	public IImage getImageForUri(Uri uri) {
		return mImageList.getImageForUri(uri);
	}

	@Override
	public int getImageIndex(IImage image) {
		return mImageList.getImageIndex(image);
	}

	@Override
	public boolean isEmpty() {
		return mImageList.isEmpty();
	}

	@Override
	public boolean removeImage(IImage image) {
		return mImageList.removeImage(image);
	}

	@Override
	public boolean removeImageAt(int position) {
		return mImageList.removeImageAt(position);
	}

}
