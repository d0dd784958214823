/*
 * Describes one image tile of a page: its source, pixel size and encryption flag. Its pixel
 * position is derived on demand from its place in the owning TileSet.
 */
package com.evdarix.plugin.reader.model.material;

import android.net.Uri;

public class Tile {

    private TileSet mTileSet;
    private String mFormat;
    private String mSrc;
    private int mWidth;
    private int mHeight;
    private int mX;
    private int mY;
    private Boolean mEncrypted;

    public Tile(TileSet tileSet, String format, String src, int width, int height, Boolean encrypted) {
        mTileSet = tileSet;
        mFormat = format;
        mSrc = src;
        mWidth = width;
        mHeight = height;
        // -1 marks a position not yet computed; getX and getY fill it on first use and keep it.
        mX = -1;
        mY = -1;
        mEncrypted = encrypted;
    }

    public String getFormat() {
        return mFormat;
    }

    public String getSrc() {
        return mSrc;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getIndex() {
        return mTileSet.getIndex(this);
    }

    public int getX() {
        if(mX == -1) {
            // Example with three tiles per row: tile 5 sits in row 1, so x is the sum of the
            // widths of tiles 3 and 4, and y is the height of tile 2.
            mX = mTileSet.getX(this);
        }

        return mX;
    }

    public int getY() {
        if(mY == -1) {
            mY = mTileSet.getY(this);
        }

        return mY;
    }

    public Boolean isEncrypted() {
        return mEncrypted;
    }

    public TileSet getTileSet() {
        return mTileSet;
    }

    public Uri getUri() {
        return Uri.parse(mTileSet.getPage().getProduct().getUri() + "/" + mSrc);
    }

}
