package com.evdarix.plugin.reader.model.material;

import java.util.ArrayList;

/**
 * Tiles are held in the order added and read row by row, with xCount tiles per row.
 */
public class TileSet {

    private ArrayList<Tile> mTiles;
    private int mXCount;
    private int mYCount;
    private Page mPage;

    public TileSet(Page page, int xCount, int yCount) {
        mPage = page;
        mTiles = new ArrayList<Tile>();
        mXCount = xCount;
        mYCount = yCount;
    }

    public void addTile(Tile tile) {
        mTiles.add(tile);
    }

    public Tile[] getTiles() {
        return mTiles.toArray(new Tile[mTiles.size()]);
    }

    protected int getIndex(Tile tile) {
        return mTiles.indexOf(tile);
    }

    public int getXCount() {
        return mXCount;
    }

    public int getYCount() {
        return mYCount;
    }

    /**
     * Sum of the widths of the tiles to the left of the given tile in its row.
     */
    protected int getX(Tile tile) {
        // xCount must be non-zero, or the integer division and remainder below throw.
        int i = mTiles.indexOf(tile);
        int x = 0;

        // Example: with xCount 3, the tile at index 5 adds the widths of tiles 4 and 3, then stops
        // at 3, the start of its row.
        while(i % mXCount != 0) {
            x += mTiles.get(--i).getWidth();
        }

        return x;
    }

    /**
     * Sum of the heights of the tiles above the given tile in its column.
     */
    protected int getY(Tile tile) {
        int i = mTiles.indexOf(tile);
        int y = 0;

        // Example: with xCount 3, index 7 adds the heights of tiles 4 and 1, moving up one row
        // each step until it reaches row 0.
        while(i / mXCount != 0) {
            y += mTiles.get(i -= mXCount).getHeight();
        }

        return y;
    }

    public Page getPage() {
        return mPage;
    }

}
