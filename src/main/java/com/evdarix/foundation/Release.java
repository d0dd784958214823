/*
 * Represents an unpacked release folder and lazily parses its manifest.json with JSONIC into a
 * Manifest of Product objects, one per entry of the "products" array. Each product gets its href,
 * content type, reader name, two flags, and the folder that href names under the release path.
 * getManifest parses on first use and caches the result. Every parsing problem surfaces as an
 * IllegalStateException.
 */
package com.evdarix.foundation;

import android.net.Uri;

import net.arnx.jsonic.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * An unpacked issue: the release folder, whose manifest.json lists its products; each product
 * lies in the folder named by its href.
 */
public class Release {

    public static final String MANIFEST = "manifest.json";

    private final String mPath;
    private Manifest mManifest;

    /**
     * @param context context the release is read in (its files need only their folder)
     * @param uri file:// Uri of the release folder
     */
    public Release(Foundation.FoundationContext context, Uri uri) {
        // Only the path of the Uri is used, and the context is not kept. Making the path absolute
        // fixes the folder that the manifest and the products are resolved against.
        mPath = new File(uri.getPath()).getAbsolutePath();
    }

    /**
     * @return the absolute path of the release folder
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Reads manifest.json on the first call.
     *
     * @throws IllegalStateException when the manifest cannot be read
     */
    public Manifest getManifest() {
        // Lazy and unsynchronized: the manifest is read once, on the first call. A failed read
        // leaves nothing cached, so the next call reads and throws again.
        if (mManifest == null)
            mManifest = readManifest();
        return mManifest;
    }

    private Manifest readManifest() {
        File file = new File(mPath, MANIFEST);
        try {
            InputStream in = new FileInputStream(file);
            try {
                Map<String, Object> json = JSON.decode(in);
                // Each entry is read as a map. A missing "products" key gives null, so the size
                // call fails, and the catch below turns that into an IllegalStateException.
                List<Map<String, Object>> items = (List<Map<String, Object>>) json.get("products");
                Product[] products = new Product[items.size()];
                for (int i = 0; i < products.length; i++) {
                    Map<String, Object> item = items.get(i);
                    String href = (String) item.get("href");
                    products[i] = new Product(href, (String) item.get("content_type"), (String) item.get("reader"),
                            Boolean.TRUE.equals(item.get("encrypted")), Boolean.TRUE.equals(item.get("needs_blob")),
                            new File(mPath, href));
                }
                return new Manifest(products);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any exception, including failed casts on unexpected JSON shapes and I/O errors, is
            // wrapped with the manifest file named in the message.
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /**
     * The products of a release, in the order of its manifest.
     */
    public static class Manifest {

        private final Product[] mProducts;

        public Manifest(Product[] products) {
            mProducts = products;
        }

        public Product[] getProducts() {
            return mProducts;
        }

        /**
         * @return the product of that href, or null
         */
        public Product getProduct(String href) {
            // A linear search in manifest order: if an href repeats, the first match wins.
            for (Product product : mProducts)
                if (product.getHref().equals(href))
                    return product;
            return null;
        }
    }
}
