/*
 * Parses the package document with SAX during construction. This fills the parent Epub's item list
 * and id map from manifest entries, the spine's item references and the language. It then builds
 * the table of contents from the manifest item that the spine's toc attribute names. The handler
 * runs inside the constructor's parse call, so mTocId is set before it is checked. Any exception
 * is logged and ends parsing, leaving the Epub with whatever was added up to that point.
 */
package com.evdarix.old.reader.epub;

import com.evdarix.api.util.log.MLLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Epub Opf file
 */
public class Opf extends Epub.RootFile 
{
	private static final String TAG = "MLReader";

	private OpfHandler mOpfHandler = new OpfHandler();

	/**
	 * Id of the table-of-contents manifest item, taken from the spine's toc attribute; it stays
	 * null when the attribute is absent.
	 */
	protected String mTocId = null;

	/**
	 * Opf constructor
	 * @param epub parent epub reference
	 * @param path Path to opf file (relative to root)
	 * @param mimeType media type
	 */
	public Opf(final Epub epub, final String path, final String mimeType) 
	{
		super(epub, path, mimeType);

		try 
		{
		  final SAXParserFactory spf = SAXParserFactory.newInstance();
		  spf.setNamespaceAware(true);
		  final SAXParser sp = spf.newSAXParser();
		  final XMLReader xr = sp.getXMLReader();

		  // Do not resolve external entities
		  xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  
		  xr.setContentHandler(mOpfHandler);
		  
		  MLLog.i(TAG, "parse " + mPath);

		  // The path argument is resolved against the book folder itself, not the root file's
		  // folder.
		  xr.parse(new InputSource(new FileInputStream(mEpub.getUri().getPath() + '/' + path)));

		  if (mTocId != null) 
		  {
			  // Items whose href failed the containment check were never registered, so the toc id
			  // must name an accepted manifest item; if the lookup finds nothing, getHref throws
			  // and the exception lands in the catch below.
			  final TableOfContents tableOfContents = new TableOfContents(mEpub, mRootFile, mEpub.mItemsById.get(mTocId).getHref());
			  
			  mEpub.getSpine().setTableOfContents(tableOfContents);
		  }
		} 
		catch (final Exception e) 
		{
		  MLLog.e(TAG, "Opf() -> " + e.toString());
		  
		  for(StackTraceElement s : e.getStackTrace())
		  {
			  MLLog.e(TAG, "    " + s.toString());
		  }
		}
	}

	private boolean isInsideEpubFolder(final String relativePath) throws IOException
	{
		final String base = mEpub.getUri().getPath() + '/';
		// Canonical paths resolve '..' segments and symbolic links, so an href such as '../../x'
		// resolves outside the base and fails the test.
		String basePath = new File(base).getCanonicalPath();

		// A trailing separator stops a sibling folder whose name begins with the base folder's
		// name from passing the prefix test.
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}

		return new File(base + relativePath).getCanonicalPath().startsWith(basePath);
	}

	private class OpfHandler extends Epub.EpubFileHandler 
	{
		@Override 
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
		{
			super.startElement(namespaceURI, localName, qName, atts);

			if (inElement("manifest") == 1) 
			{
				if (localName.equals("item")) 
				{
					MLLog.d(TAG, "Opf() -> item " + atts.getValue("", "href"));

					try 
					{
						// The href is percent-decoded before the containment check, so encoded dot
						// segments are caught as well.
						final String href = URLDecoder.decode(atts.getValue("", "href"), "UTF-8");

						if (!isInsideEpubFolder(mRootFile.getFolderPath() + href))
						{
							MLLog.e(TAG, "Opf() -> Item -> href outside of epub folder: " + href);
						}
						else
						{
							Item item = new Item(mEpub, mRootFile, atts.getValue("", "id"), href, atts.getValue("", "media-type"));

							mEpub.mItems.add(item);
							mEpub.mItemsById.put(item.getId(), item);
						}
					} 
					catch (Exception e) 
					{
						MLLog.e(TAG, "Opf() -> Item -> " + e.toString());
						
						for(StackTraceElement s : e.getStackTrace())
						{
							MLLog.e(TAG, "    " + s.toString());
						}
					}
				}
		 	}
			else if (inElement("spine") == 1) 
			{
				if (localName.equals("spine")) 
				{
					if (atts.getValue("", "toc") != null) 
					{
						mTocId = atts.getValue("", "toc");
					}
				} 
				else if (localName.equals("itemref")) 
				{
					MLLog.d(TAG, "Opf() -> spine -> itemref " + atts.getValue("", "idref"));

					// An itemref counts as linear only when its linear attribute is '1', 'true' or
					// 'yes'; a missing attribute gives false.
					mEpub.getSpine().add(atts.getValue("", "idref"), (atts.getValue("", "linear") != null) && (atts.getValue("", "linear").equals("1") || atts.getValue("", "linear").equals("true") || atts.getValue("", "linear").equals("yes")));
				}
			}
		}

		@Override 
		public void characters(char[] ch, int start, int length) 
		{
			if ((inElement("metadata") == 1) && (inElement("language") == 1)) 
			{
				// Keeps the characters of this text chunk as the book language.
				mEpub.mLanguage =  new String(ch).substring(start, start + length);
				MLLog.d(TAG, "Opf() -> metadata -> language = " + mEpub.mLanguage);
			}
		}
	}
}
