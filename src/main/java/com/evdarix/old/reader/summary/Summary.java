/*
 * Locates a product's summary page, an index.html file in the "summary" folder under the product's
 * URI, and reads or checks that file on the local file system through the path part of that URI.
 */
package com.evdarix.old.reader.summary;

import android.net.Uri;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.foundation.Product;
import com.evdarix.old.reader.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Summary : data object that represents a summary that is available on the file system.
 *
 */
public class Summary {
    protected Product mProduct;

    protected final static String TAG = "MLReader";

    public Summary(Product product) {
        mProduct = product;
    }

    public Uri getUri() {
        return Uri.parse(mProduct.getUri() + "/summary/index.html");
    }

    public Uri getBaseUri() {
        return Uri.parse(mProduct.getUri() + "/summary");
    }

    /**
     * Returns null after logging when the file cannot be opened; otherwise the text comes from
     * Utils.convertStreamToString.
     */
    public String getContents() {
        InputStream inputStream = null;
        String contents = null;

        try {
            inputStream = new FileInputStream(getUri().getPath());
            contents = Utils.convertStreamToString(inputStream);
        }
        catch (FileNotFoundException e) {
            MLLog.e(TAG, e.toString());
        }

        return contents;
    }

    public boolean isValid() {
        boolean isValid = false;
        File file;

        file = new File(getUri().getPath());
        isValid = file.exists();

        return isValid;
    }
}
