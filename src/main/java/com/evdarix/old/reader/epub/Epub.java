/*
 * Reads an unpacked EPUB folder. The constructor parses META-INF/container.xml with a SAX handler
 * that records the first rootfile listed, creating an Opf for .opf paths. The spine, item list and
 * item-by-id table start empty here and are exposed as protected fields. The total virtual page
 * count is summed lazily over the spine's item references and then cached.
 */
package com.evdarix.old.reader.epub;

import android.app.Application;
import android.net.Uri;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.foundation.Product;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Epub {
    public static final String TAG = "MLReader";

    /**
     * -1 means not yet computed; getTotalVirtualPageCount replaces it with the sum on the first
     * call.
     */
    private int mTotalVirtualPageCount = -1;
    
    private Uri mUri;
    /**
     * Lets the inner Container pass the enclosing Epub, since this inside it refers to the
     * handler.
     */
    private Epub mEpub = this;
    protected Product mProduct;
    protected Application mApplication;
    protected String mLanguage = null;
    protected Spine mSpine;
    private ArrayList<RootFile> mRootFiles = new ArrayList<RootFile>();
    protected ArrayList<Item> mItems;
    protected Hashtable<String,Item> mItemsById;
    private Container mContainer;
    
    public Epub(Uri path) {
        this(path, null);
    }
    
    /**
     * Parse failures, including a missing container.xml, are only logged with their stack trace;
     * the object is still built, with no rootfile recorded.
     */
    public Epub(Uri path, Product product) {
        mUri = path;
        mContainer = new Container();
        mItems = new ArrayList<Item>();
        mItemsById = new Hashtable<String,Item>();
        mSpine = new Spine(this);
        mProduct = product;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities are not needed to read container.xml
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception featureEx) {
                // feature not supported by this parser, parse anyway
            }
            xr.setContentHandler(mContainer);
            MLLog.i(TAG, "parse META-INF/container.xml");
            // The URI path is treated as a folder, so a book at /sdcard/book reads
            // /sdcard/book/META-INF/container.xml.
            xr.parse(new InputSource(new FileInputStream(mUri.getPath() + "/META-INF/container.xml")));
        } catch (Exception ex) {
            MLLog.e(TAG, "Container() -> " + ex.toString());
            StackTraceElement[] ste = ex.getStackTrace();
            for (int x=0; x < ste.length; x++) {
                MLLog.e(TAG, "    " + ste[x].toString());
            }    
        }
    }
    
    /**
     * Returns the first recorded rootfile; if container parsing recorded none, get(0) throws
     * IndexOutOfBoundsException.
     */
    public RootFile getRootFile() {
        return mRootFiles.get(0);
    }
    
    public String getLanguage() {
        return mLanguage;
    }
    
    public Spine getSpine() {
        return mSpine;
    }
    
    /**
     * Hashtable rejects a null key with NullPointerException, so a null id returns null, just as
     * an unknown id does.
     */
    public Item getItem(String id) {
        Item item;
        try {
            item = mItemsById.containsKey(id) ? mItemsById.get(id) : null;
        } catch (NullPointerException ex) {
            item = null;
        }       
        return item;
    }
    
    public Item[] getItems() {
        return mItems.toArray(new Item[mItems.size()]);
    }
    
    public Uri getUri() {
        return mUri;
    }
    
    /**
     * Without a product the book counts as unencrypted.
     */
    public boolean isEncrypted() {
        MLLog.d(TAG, "mProduct is " + ((mProduct==null) ? "NULL":"NOT NULL"));
        return ((mProduct != null) && mProduct.isEncrypted());
    }
    
    protected String getContentsFromEncryptedFile(String src) {
        return mProduct.getStringFromEncryptedFile(src);
    }
    
    public static class RootFile {
        protected RootFile mRootFile;
        protected Epub mEpub;
        protected String mPath;
        protected String mMediaType;
        
        public RootFile(Epub epub, String path, String mediaType) {
            mEpub = epub;
            mPath = path;
            mMediaType = mediaType;
            mRootFile = this;
        }
        
        public String getPath() {
            return mPath;
        }
        
        /**
         * Gives the rootfile's folder relative to the book root, ending in a slash. For book path
         * /sdcard/book and full-path OEBPS/content.opf, the joined path
         * /sdcard/book/OEBPS/content.opf loses the prefix plus its slash, leaving
         * OEBPS/content.opf. Dropping the last segment then leaves OEBPS/. A rootfile at the top
         * level gives an empty string.
         */
        public String getFolderPath() {
            Uri uri = Uri.parse(mEpub.getUri().getPath() + "/" + mPath);
            String path = uri.getPath();
            path = path.substring(mEpub.getUri().getPath().length() + 1);
            path = path.substring(0, path.length() - uri.getLastPathSegment().length());
            return path;
        }
        
        public String getMediaType() {
            return mMediaType;
        }
    }
    
    private class Container extends EpubFileHandler {
        public Container() {
            
        }
        
        /**
         * Takes a rootfile only when it sits inside exactly one open rootfiles element and none
         * has been recorded yet, so later rootfile entries are ignored. The extension check is
         * case-insensitive, so CONTENT.OPF also becomes an Opf.
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
            super.startElement(namespaceURI, localName, qName, attrs);
            if (  (inElement("rootfiles") == 1)
                && (localName.equals("rootfile"))
                && (mRootFiles.size() == 0)) {
                MLLog.d(TAG, "Container() -> rootfile " + attrs.getValue("", "full-path"));
                String path = attrs.getValue("", "full-path");
                String mediaType = attrs.getValue("", "media-type");
                RootFile rootFile;
                if (path.substring(path.length() - 4).toLowerCase().equals(".opf")) {
                    rootFile = new Opf(mEpub, path, mediaType);
                } else {
                    rootFile = new RootFile(mEpub, path, mediaType);
                }
                mRootFiles.add(rootFile);
            }
        }
    }
    
    /**
     * Counts, per local name, how many elements of that name are currently open, so subclasses can
     * ask whether parsing is inside a given element and at what depth.
     */
    protected static class EpubFileHandler extends DefaultHandler {
        private Hashtable<String,Integer> mIn = new Hashtable<String,Integer>();
        public EpubFileHandler() {
        }
        
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
            mIn.put(localName, mIn.containsKey(localName) ? mIn.get(localName) + 1 : 1);
        }
        
        /**
         * Each end tag lowers the count by one and removes the entry at zero. For example, after
         * two opening a tags the count is 2, and one closing tag brings it back to 1. inElement
         * therefore returns 0 both for names never seen and for names fully closed.
         */
        public void endElement(String namespaceURI, String localName, String qName) {
            if (mIn.containsKey(localName)) {
                if (mIn.get(localName) <= 1) {
                    mIn.remove(localName);
                } else {
                    mIn.put(localName, mIn.get(localName) - 1);
                }
            }
        }
        
        protected int inElement(String tag) {
            return (mIn.containsKey(tag)) ? mIn.get(tag) : 0;
        }
    }

	/**
	 * Synchronized so concurrent first calls compute the sum only once. Each spine item reference
	 * is resolved to its item and that item's virtual page count is added. For example, items with
	 * 4, 10 and 2 pages give 16, which is kept for later calls.
	 */
	public synchronized int getTotalVirtualPageCount() {
		if (mTotalVirtualPageCount == -1) {
			mTotalVirtualPageCount = 0;
			for (Spine.ItemRef itemRef : mEpub.getSpine().getItemRefs()) {
				Item item = mEpub.getSpine().getItem(itemRef.getIdRef());
				mTotalVirtualPageCount += item.getVirtualPageCount();
			}
			return mTotalVirtualPageCount;
		} else {
			return mTotalVirtualPageCount;
		}
	}
}
