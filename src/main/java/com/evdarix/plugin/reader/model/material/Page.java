/*
 * Holds one page's id, label, title, size and index from material.xml. It also holds the low and
 * high definition image sources and the tile set, which the material parser sets after
 * construction. Image URIs are built by joining the owning product's URI with each relative
 * source, and the product is reached through the owning Material.
 */
package com.evdarix.plugin.reader.model.material;

import android.content.Context;
import android.net.Uri;

import com.evdarix.api.util.image.ImageUtil;
import com.evdarix.foundation.Product;

public class Page {

    private Material mMaterial;
    private String mId;
    private String mLabel;
    private String mTitle;
    private float mWidth;
    private float mHeight;
    /**
     * This is the zero-based position of the page in material.xml; BoxFile uses it to find the
     * page's box plist.
     */
    private int mIndex;
    private String mLdFormat;
    private String mLdSrc;
    /**
     * Null until setLd is called, like the other low definition fields.
     */
    private Boolean mLdEncrypted;
    private String mHdFormat;
    private String mHdSrc;
    private Boolean mHdEncrypted;
    private TileSet mTileSet;

    public Page(Material material, int index, String id, String label, String title, float width, float height) {
        mMaterial = material;
        mId = id;
        mLabel = label;
        mTitle = title;
        mWidth = width;
        mHeight = height;
        mIndex = index;
    }

    public Material getMaterial() {
        return mMaterial;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getTitle() {
        return mTitle;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public String getLdFormat() {
        return mLdFormat;
    }

    public String getLdSrc() {
        return mLdSrc;
    }

    public int getLdWidth(Context context) {
        // Width and height come from the low definition image file at the path of getLdUri.
        return ImageUtil.getImageSize(context, getLdUri().getPath()).width();
    }

    public int getLdHeight(Context context) {
        return ImageUtil.getImageSize(context, getLdUri().getPath()).height();
    }

    public Uri getLdUri() {
        // The source is appended after a slash, so "pages/p1.jpg" becomes the product URI followed
        // by "/pages/p1.jpg".
        return Uri.parse(getProduct().getUri() + "/" + mLdSrc);
    }

    public Boolean isLdEncrypted() {
        return mLdEncrypted;
    }

    public String getHdFormat() {
        return mHdFormat;
    }

    public String getHdSrc() {
        return mHdSrc;
    }

    public Uri getHdUri() {
        return Uri.parse(getProduct().getUri() + "/" + mHdSrc);
    }

    public Boolean isHdEncrypted() {
        return mHdEncrypted;
    }

    public void setLd(String format, String src, Boolean encrypted) {
        mLdFormat = format;
        mLdSrc = src;
        mLdEncrypted = encrypted;
    }

    public void setHd(String format, String src, Boolean encrypted) {
        mHdFormat = format;
        mHdSrc = src;
        mHdEncrypted = encrypted;
    }

    public void setTileSet(TileSet tileSet) {
        mTileSet = tileSet;
    }

    public TileSet getTileSet() {
        // Null for a page with no tileset element.
        return mTileSet;
    }

    public Product getProduct() {
        return mMaterial.getProduct();
    }

}
