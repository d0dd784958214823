/*
 * Reads a product's material.xml with a SAX parser into an ordered page list, a lookup of pages by
 * id, a title, a subtitle and a navigation direction. The inner handler counts open elements by
 * local name and uses those counts to decide what each start tag or piece of text belongs to. It
 * creates each Page, then fills in the page's low and high definition images and tile set as their
 * child elements arrive. All parsing happens in the constructor, so the getters see either the
 * finished result or whatever was read before an error.
 */
package com.evdarix.plugin.reader.model.material;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.foundation.Product;
import com.evdarix.old.reader.ReaderV1;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Material {

    private static final String TAG = "MLReader";

    private Product mProduct;

    private String mNavDirection = null;
    private String mTitle;
    private String mSubTitle;

    private Hashtable<String, Page> mPagesById;
    private ArrayList<Page> mPages;
    private Material mMaterial;
    private MaterialHandler mHandler;

    public Material(Product product) {
        mProduct = product;
        mPagesById = new Hashtable<String, Page>();
        mPages = new ArrayList<Page>();
        // The handler hands this instance to each Page it creates, so it must be set before
        // parsing starts.
        mMaterial = this;
        mHandler = new MaterialHandler();


        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            SAXParser p = f.newSAXParser();
            XMLReader xr = p.getXMLReader();
            xr.setContentHandler(mHandler);
            MLLog.i(TAG, "parse material.xml");
            // The parse is namespace aware, so the handler matches elements by local name and
            // reads attributes with an empty namespace.
            xr.parse(new InputSource(new FileInputStream(mProduct.getUri().getPath() + "/material.xml")));
        } catch (Exception e) {
            MLLog.e(TAG, "Material() -> " + e.toString());
            for (StackTraceElement s : e.getStackTrace()) {
                MLLog.e(TAG, "    " + s.toString());
            }

            // A failure, such as a missing page width, is logged with its stack trace before
            // ReaderV1.errorMessage is called; pages parsed up to that point remain.
            ReaderV1.errorMessage();
        }
    }

    public static boolean isProductWithMaterial(Product p) {
        File file = new File(p.getUri().getPath() + "/material.xml");

        return file.exists();
    }

    public Product getProduct() {
        return mProduct;
    }

    public boolean isInverted() {
        // Only a navigation direction of exactly "reverse" inverts; a missing one does not.
        return mNavDirection != null && mNavDirection.equals("reverse");
    }

    public Page getPage(String id) {
        // Returns null for an unknown id. With duplicate ids, the later page wins here, while both
        // stay in the ordered list.
        return mPagesById.get(id);
    }

    public Page getPage(int index) {
        // The index is the page's position in document order, starting at 0.
        return mPages.get(index);
    }

    public Page[] getPages() {
        return mPages.toArray(new Page[mPages.size()]);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    /**
     * Material SAX handler
     *
     */
    private class MaterialHandler extends DefaultHandler {

        // Open element counts by local name
        private Hashtable<String, Integer> mIn;
        private Page mCurrentPage;

        public MaterialHandler() {
            mIn = new Hashtable<String, Integer>();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            // The count is raised before the checks below, so an element counts as open while its
            // own start tag is handled.
            mIn.put(localName, mIn.containsKey(localName) ? mIn.get(localName) + 1 : 1);

            // A page is recognised only when exactly one data element is open; its index is the
            // number of pages already read.
            if(inElement("data") == 1) {
                if (localName.equals("page")) {
                    MLLog.d(TAG, "Material() -> page " + atts.getValue("","id"));
                    mCurrentPage = new Page(mMaterial, mPages.size(), atts.getValue("","id"), atts.getValue("","label"), atts.getValue("","title"), Float.valueOf(atts.getValue("", "width")), Float.valueOf(atts.getValue("", "height")));
                    mPagesById.put(mCurrentPage.getId(), mCurrentPage);
                    mPages.add(mCurrentPage);
                }
                else if(inElement("page") == 1) {
                    // Image and tile elements apply only inside exactly one open page, and they
                    // attach to the page read most recently.
                    if (localName.equals("ldpage")) {
                        MLLog.d(TAG, "Material() -> page " + mCurrentPage.getId() + " -> ldpage " + atts.getValue("","src"));
                        // Encrypted is true only for "1" or "true"; a missing attribute or any
                        // other value, such as "yes", gives false.
                        mCurrentPage.setLd(atts.getValue("","format"), atts.getValue("","src"), atts.getValue("","encrypted") == null || (!atts.getValue("","encrypted").equals("1") && !atts.getValue("","encrypted").equals("true")) ? false : true);
                    } else if (localName.equals("hdpage")) {
                        MLLog.d(TAG, "Material() -> page " + mCurrentPage.getId() + " -> hdpage " + atts.getValue("","src"));
                        mCurrentPage.setHd(atts.getValue("","format"), atts.getValue("","src"), atts.getValue("","encrypted") == null || (!atts.getValue("","encrypted").equals("1") && !atts.getValue("","encrypted").equals("true")) ? false : true);
                    } else if (localName.equals("tileset")) {
                        MLLog.d(TAG, "Material() -> tileset " + Integer.valueOf(atts.getValue("","xcount"))+"x"+Integer.valueOf(atts.getValue("","ycount")));
                        mCurrentPage.setTileSet(new TileSet(mCurrentPage, Integer.valueOf(atts.getValue("","xcount")), Integer.valueOf(atts.getValue("","ycount"))));
                    } else if (inElement("tileset") == 1 && localName.equals("tile")) {
                        MLLog.d(TAG, "Material() -> tile " + atts.getValue("","src"));
                        // Tiles are appended in document order, and that order later gives each
                        // tile its row and column.
                        mCurrentPage.getTileSet().addTile(new Tile(mCurrentPage.getTileSet(), atts.getValue("","format"), atts.getValue("","src"), Integer.valueOf(atts.getValue("","width")), Integer.valueOf(atts.getValue("","height")), atts.getValue("","encrypted") == null || (!atts.getValue("","encrypted").equals("1") && !atts.getValue("","encrypted").equals("true")) ? false : true));
                    }
                }
            }
            else if(inElement("document") == 1) {
                // Navigation is read only when no single data element is open, because the data
                // branch above is tried first.
                if (localName.equals("navigation")) {
                    mNavDirection = atts.getValue("","direction");
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if(inElement("document") == 1) {
                // Text counts only within exactly one document element and exactly one title or
                // subtitle element.
                String chars = new String(ch).substring(start, start + length);

                if(inElement("title") == 1) {
                    MLLog.d(TAG, "Material() -> title = " + chars);
                    mTitle = chars;
                }
                else if(inElement("subtitle") == 1) {
                    MLLog.d(TAG, "Material() -> subtitle = " + chars);
                    mSubTitle = chars;
                }
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            if(mIn.containsKey(localName)) {
                // A count that drops to zero is removed, so inElement reports 0 again.
                if(mIn.get(localName) <= 1) {
                    mIn.remove(localName);
                }
                else {
                    mIn.put(localName, mIn.get(localName) - 1);
                }
            }
        }

        private int inElement(String name) {
            return mIn.containsKey(name) ? mIn.get(name) : 0;
        }
    }

}
