/*
 * Loads the box plist of one page and keeps the boxes it describes, after finding which plist
 * belongs to that page. getPath indexes every numbered plist in content/boxes by zero-based page
 * index, once per product directory. It keeps that index in a static map shared by all instances,
 * so later pages of the same product reuse it. The constructor then reads the base page size
 * before creating each Box, because every box scales its rectangle by it.
 */
package com.evdarix.plugin.reader.model.boxes;

import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.api.util.log.MLLog;
import com.evdarix.foundation.Product;
import xmlwise.Plist;
import com.evdarix.plugin.reader.model.material.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BoxFile {

    protected static final String TAG = "MLReader";

    protected static HashMap<String, HashMap<Integer, String>> sBoxFilePaths = new HashMap<String, HashMap<Integer, String>>();

    protected ArrayList<Box> mBoxes = new ArrayList<Box>();

    protected Product mProduct;
    protected Page mPage;

    protected float mBaseWidth = 0;
    protected float mBaseHeight = 0;

    public BoxFile(Product product, Page page, boolean enrichment) {
        mProduct = product;
        mPage = page;

        String path = getPath();

        try {
            // With no plist for the page, the box list stays empty and the base size stays zero.
            if (path != null) {
                MLLog.d(TAG, "loading box file " + path);
                Map<String, Object> data = Plist.load(path);

                mBaseWidth = Float.valueOf(data.get("MLPageWidth") + "");
                mBaseHeight = Float.valueOf(data.get("MLPageHeight") + "");

                if (data.containsKey("MLPageBoxes")) {
                    for (Map<String, Object> boxData : (ArrayList<Map<String, Object>>) data.get("MLPageBoxes")) {
                        // Enrichment mode keeps every box that has a type; otherwise only boxes of
                        // type "article" are kept.
                        if (enrichment) {
                            if (boxData.get("MLBoxType") != null) {
                                mBoxes.add(new Box(this, boxData));
                            }
                        } else {
                            if (boxData.get("MLBoxType") != null && "article".equals((String) boxData.get("MLBoxType"))) {
                                mBoxes.add(new Box(this, boxData));
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure here, such as a missing base size, is logged; boxes added before it stay
            // in the list.
            MLLog.e(TAG, ExceptionFormatter.getStackTrace(e));
        }
    }

    /**
     * Returns the box file path for this page, indexing the product's box files on first use.
     */
    public String getPath() {

        // Locking the shared map means concurrent first calls for one product index its directory
        // only once.
        synchronized (sBoxFilePaths) {
            if (!sBoxFilePaths.containsKey(mProduct.getUri().getPath())) {
                HashMap<Integer, String> paths = new HashMap<Integer, String>();

                File dir = new File(mProduct.getUri().getPath() + "/content/boxes");

                if (dir.exists()) {
                    for (String path : dir.list()) {
                        if (path.endsWith(".plist")) {
                            // Every ".plist" in the name is removed, not only the suffix.
                            String key = path.replace(".plist", "");

                            // -- Retrieve number
                            while (key.startsWith("0")) {
                                key = key.substring(1);
                            }

                            try {
                                // File numbers start at 1 while page indexes start at 0, so
                                // "007.plist" becomes "7" and then index 6.
                                paths.put(Integer.valueOf(key) - 1, new File(dir, path).getAbsolutePath());
                            } catch (NumberFormatException e) {
                                // a name that is no number, or only zeros, is no page's box file
                            }
                        }
                    }
                }

                sBoxFilePaths.put(mProduct.getUri().getPath(), paths);
            }
        }

        // Null means the page has no box file.
        return sBoxFilePaths.get(mProduct.getUri().getPath()).containsKey(mPage.getIndex()) ? sBoxFilePaths.get(mProduct.getUri().getPath()).get(mPage.getIndex()) : null;
    }

    public float getBaseWidth() {
        return mBaseWidth;
    }

    public float getBaseHeight() {
        return mBaseHeight;
    }

    public Product getProduct() {
        return mProduct;
    }

    public Page getPage() {
        return mPage;
    }

    public Box[] getBoxes() {
        return mBoxes.toArray(new Box[mBoxes.size()]);
    }
}
