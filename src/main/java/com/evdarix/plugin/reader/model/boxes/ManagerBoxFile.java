/*
 * Caches one BoxFile per page id and loads them off the calling thread. The constructor starts a
 * background pass over every page. loadBoxFileForPage loads a single page on demand when that pass
 * has not reached it yet, then runs the caller's callback. getBoxFileForPage returns null until
 * the page's file is stored.
 */
package com.evdarix.plugin.reader.model.boxes;

import com.evdarix.api.task.TaskUtil;
import com.evdarix.foundation.Product;
import com.evdarix.plugin.reader.model.material.Page;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ManagerBoxFile {

    // Written and read by the preload thread, the pages' load threads and the UI thread.
    protected Map<String, Object> mBoxesFiles = Collections.synchronizedMap(new HashMap<String, Object>());

    private Product mProduct;
    private Page[] mPages;
    private boolean mEnrichment;

    /**
     * Constructor
     *
     * @param product
     * @param pages
     * @param enrichment
     *
     */
    public ManagerBoxFile(final Product product, final Page[] pages, final boolean enrichment) {
        mProduct = product;
        mPages = pages;
        mEnrichment = enrichment;

        // Pages already stored, for instance by an on-demand load, are skipped; any exception ends
        // the pass silently.
        TaskUtil.executeAsync(new Runnable() {

            @Override
            public void run() {
                try {
                    for (Page onePage : pages) {
                        if (mBoxesFiles.get(onePage.getId()) == null) {
                            mBoxesFiles.put(onePage.getId(), new BoxFile(product, onePage, mEnrichment));
                        }
                    }
                } catch (Throwable e) { }
            }
        });
    }

    /**
     * Get boxes file by page
     *
     * @param page
     */
    public BoxFile getBoxFileForPage(Page page) {
        return ((BoxFile) mBoxesFiles.get(page.getId()));
    }

    /**
     * load boxes file by page
     *
     * @param page
     * @param callback
     */
    public void loadBoxFileForPage(final Page page, final Runnable callback) {
        if (mBoxesFiles.get(page.getId()) != null) {
            if (callback != null) {
                // When the file is already cached, the callback runs at once on the caller's
                // thread; otherwise it runs on the background thread after loading.
                callback.run();
            }
        } else {
            TaskUtil.executeAsync(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (mBoxesFiles.get(page.getId()) == null) {
                            mBoxesFiles.put(page.getId(), new BoxFile(mProduct, page, mEnrichment));
                        }

                        if (mBoxesFiles.get(page.getId()) == null) {
                            mBoxesFiles.put(page.getId(), new BoxFile(mProduct, page, mEnrichment));
                        }

                        // The callback also runs when the page has no boxes, because a BoxFile
                        // with an empty list is stored as well.
                        if (callback != null) {
                            callback.run();
                        }
                    } catch (Throwable e) { }
                }
            });
        }
    }

    /**
     * Data deletion
     *
     */
    public void destroy() {
        // No other method may be called after this, as each one reads the map.
        mBoxesFiles = null;
    }
}
