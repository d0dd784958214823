/*
 * Builds one clickable region of a page from a box-file dictionary. It converts the region's
 * rectangle and optional icon offset from the box file's base page size into the page's own size.
 * The owning BoxFile supplies the product, the page and the base size, so that base size must be
 * read before any Box is built. The thumbnail, icon offset and video key are read only when
 * present; otherwise their fields stay null or zero.
 */
package com.evdarix.plugin.reader.model.boxes;

import android.net.Uri;

import java.io.File;
import java.util.Map;

public class Box {

    protected static final String TAG = "MLReader";

    protected Map<String, Object> mData;

    protected float mX;
    protected float mY;
    protected float mWidth;
    protected float mHeight;
    protected String mType;
    protected String mHref;

    protected BoxFile mBoxFile;

    protected Uri mUri;

    protected String mApiVideo;

    protected String mIconSource;
    protected float mIconOffsetLeft;
    protected float mIconOffsetTop;

    public Box(BoxFile boxFile, Map<String, Object> data) {
        mBoxFile = boxFile;
        mData = data;

        mHref = (String) mData.get("MLBoxContentURL");
        // The content URL is resolved against the product's content/boxes directory and turned
        // into a file URI.
        mUri = Uri.parse("file://" + new File(new File(mBoxFile.getProduct().getUri().getPath() + "/content/boxes"), mHref).getAbsolutePath());

        // Box coordinates are scaled from the box file's base size to the page size
        Map<String, Object> rect = (Map<String, Object>) mData.get("MLBoxRect");
        // Each number is turned into text and then parsed, so the plist may hold it as a number or
        // a string. Example: left 100 on a base width of 500, with a page width of 1000, gives x =
        // 100 * 1000 / 500 = 200.
        mX = (Float.valueOf(rect.get("MLBoxLeft") + "") * mBoxFile.getPage().getWidth()) / mBoxFile.getBaseWidth();
        mY = (Float.valueOf(rect.get("MLBoxTop") + "") * mBoxFile.getPage().getHeight()) / mBoxFile.getBaseHeight();
        mWidth = (Float.valueOf(rect.get("MLBoxWidth") + "") * mBoxFile.getPage().getWidth()) / mBoxFile.getBaseWidth();
        mHeight = (Float.valueOf(rect.get("MLBoxHeight") + "") * mBoxFile.getPage().getHeight()) / mBoxFile.getBaseHeight();

        mType = (String) mData.get("MLBoxType");

        if (mData.containsKey("MLIconOffset")) {
            Map<String, Object> rectIcon = (Map<String, Object>) mData.get("MLIconOffset");
            mIconOffsetLeft = (Float.valueOf(rectIcon.get("MLIconOffsetLeft") + "") * mBoxFile.getPage().getWidth()) / mBoxFile.getBaseWidth();
            mIconOffsetTop = (Float.valueOf(rectIcon.get("MLIconOffsetTop") + "") * mBoxFile.getPage().getHeight()) / mBoxFile.getBaseHeight();
        }

        if (mData.containsKey("MLBoxThumbnail")) {
            mIconSource = (String) mData.get("MLBoxThumbnail");
            // Only the part after the last "resources/" is kept, so "img/resources/play.png"
            // becomes "play.png"; a path without that marker stays whole.
            String[] elements = mIconSource.split("resources/");
            mIconSource = elements[elements.length-1];
        }

        if (mData.containsKey("MLBoxAPIKey")) {
            mApiVideo = (String) mData.get("MLBoxAPIKey");
        }
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public String getType() {
        return mType;
    }

    public String getHref() {
        return mHref;
    }

    public String getApiVideo() {
        return mApiVideo;
    }

    public Uri getUri() {
        return mUri;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getIconOffsetLeft() {
        return mIconOffsetLeft;
    }

    public float getIconOffsetTop() {
        return mIconOffsetTop;
    }

    public String getIconBitmapSource() {
        return mIconSource;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * A thumbnail always means an icon. Otherwise the first hidden flag present decides, inverted,
     * and with no flag there is no icon.
     */
    public boolean haveIcon() {
        if(getData().containsKey("MLBoxThumbnail")) {
            return true;
        }
        else if(getData().containsKey("MLIconHidden")) {
            if(getData().get("MLIconHidden") instanceof String) {
                // Only a string equal to "true", ignoring case, counts as hidden, so "yes" or "1"
                // leave the icon shown.
                return !Boolean.valueOf((String)getData().get("MLIconHidden"));
            }
            else {
                return !Boolean.valueOf((Boolean)getData().get("MLIconHidden"));
            }
        }
        else if(getData().containsKey("MLMediaIconHidden")) {
            if(getData().get("MLMediaIconHidden") instanceof String) {
                return !Boolean.valueOf((String)getData().get("MLMediaIconHidden"));
            }
            else {
                return !Boolean.valueOf((Boolean)getData().get("MLMediaIconHidden"));
            }
        }
        return false;
    }
}
