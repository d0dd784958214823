/*
 * Parses a navMap document with SAX during construction into an ordered list of nav points plus an
 * id map. Each point is linked to a manifest item by matching its content source against item
 * hrefs. Other methods convert between a progress fraction and a position in that list. They work
 * either over all points or over distinct points, where consecutive points naming the same item
 * collapse to the first. The Epub's items must already be loaded when this is built, because the
 * linking searches them during the parse.
 */
package com.evdarix.old.reader.epub;

import android.net.Uri;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.old.reader.NavPoint;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * EpubTableOfContents
 */
public class TableOfContents 
{
	private static final String TAG = "MLReader";
	
	private Epub mEpub;
	private Epub.RootFile mRootFile;
	private String mHref;

	/**
	 * Nav points in document order; nested points are added to this one list as they start.
	 */
	private ArrayList<EpubNavPoint> mNavPoints;
	private Hashtable<String, EpubNavPoint> mNavPointsById;

	private TocHandler mTocHandler;
  
	public TableOfContents(final Epub epub, final Epub.RootFile rootFile, final String href) 
	{
		mEpub = epub;
		mRootFile = rootFile;
		mHref = href;

		mNavPoints = new ArrayList<EpubNavPoint>();
		mNavPointsById = new Hashtable<String, EpubNavPoint>();
		mTocHandler = new TocHandler();
		
		try 
		{
			final SAXParserFactory tspf = SAXParserFactory.newInstance();
			tspf.setNamespaceAware(true);
			final SAXParser tsp = tspf.newSAXParser();
			final XMLReader txr = tsp.getXMLReader();

			// Do not resolve external entities
			txr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			txr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      
			txr.setContentHandler(mTocHandler);
      
			MLLog.i(TAG, "parse " + mHref);
			// Unlike the package parse, the path here includes the root file's folder, via getUri.
			txr.parse(new InputSource(new FileInputStream(getUri().getPath())));
		} 
		catch (final Exception e) 
		{
			MLLog.e(TAG, "TOC() -> " + e.toString());
			
			for(StackTraceElement s : e.getStackTrace())
			{
				MLLog.e(TAG, "    " + s.toString());
			}
		}
	}

	/**
	 * Returns the share of the list that comes before the first point for the item: if that point
	 * is third of eight, the result is 2/8 = 0.25. Returns -1 when the list is empty or no point
	 * names the item.
	 */
	public float getProgress(final Item item) 
	{
		float result = -1;
    
		if (mNavPoints.size() != 0) 
		{
			// A float counter keeps the division from truncating to zero.
			float i = 0;

			for (EpubNavPoint np : mNavPoints) 
			{
				if (item.getId().equals(np.getItemId())) 
				{
					return i / mNavPoints.size();
				}
				i++;
			}
		}

		return result;
	}

	public float getProgressFromDistinctNavpoints(final Item item) 
	{
		float result = -1;
    
		if (mNavPoints.size() != 0) 
		{
			// Same as getProgress but counted over the collapsed list, so repeated entries for one
			// item do not stretch the fraction.
			final EpubNavPoint[] navPoints = getDistinctNavPoints();
			final int size = navPoints.length;

			float i = 0;
			
			for (EpubNavPoint np : navPoints) 
			{
				if (item.getId().equals(np.getItemId())) 
				{
					return i / size;
				}
				i++;
			}
		}

		return result;
	}

	public EpubNavPoint getNavPoint(final float progress) 
	{
		EpubNavPoint result = null;
		
		final int size = mNavPoints.size();

		if (size != 0) 
		{
			// Expects progress from 0 to 1: with 8 points, 0.3 gives floor(2.4) = 2, and 1.0 gives
			// 8, which is pulled back to the last index, 7.
			int index = (int) Math.floor(size * progress);

			if (index == size) 
			{
				index--;
			}

			result = mNavPoints.get(index);
		}
		
		return result;
	}

	public EpubNavPoint getDistinctNavPoint(final float progress) 
	{
		EpubNavPoint result = null;
		
		// The collapsed list is rebuilt on every call.
		final EpubNavPoint[] navPoints = getDistinctNavPoints();
		final int size = navPoints.length;

		if (size != 0) 
		{
			int index = (int) Math.floor(size * progress);

			if (index == size) 
			{
				index--;
			}

			result = navPoints[index];
		} 

		return result;
	}

	public EpubNavPoint getNavPoint(final String id) 
	{
		return mNavPointsById.get(id);
	}

	public EpubNavPoint[] getNavPoints() 
	{
		return mNavPoints.toArray(new EpubNavPoint[mNavPoints.size()]);
	}
  
	public EpubNavPoint[] getDistinctNavPoints() 
	{
		final ArrayList<EpubNavPoint> navPoints = new ArrayList<EpubNavPoint>();
		
		EpubNavPoint lastKeptNavPoint = null;

		for (final EpubNavPoint navPoint : mNavPoints) 
		{
			// Keeps a point only when its item id differs from the last kept one, so items A, A,
			// B, A give A, B, A; repeats that are not adjacent are kept.
			if (lastKeptNavPoint == null || lastKeptNavPoint.getItemId() != navPoint.getItemId()) 
			{
				navPoints.add(navPoint);

				lastKeptNavPoint = navPoint;
			}
		}

		return navPoints.toArray(new EpubNavPoint[navPoints.size()]);
	}
  
	public String getHref() 
	{
		return mHref;
	}
	
	public Uri getUri() 
	{
		// Same path scheme as Item.getUri, with the href taken from the manifest entry.
		return Uri.parse(mEpub.getUri().getPath() + '/' + mRootFile.getFolderPath() + mHref);
	}

	public class EpubNavPoint implements NavPoint 
	{
		protected String mId;
		protected String mClasses;
		protected int mPlayOrder;
		protected String mLabelText;
		protected String mContentSrc;
		protected String mItemId;

		public EpubNavPoint(final String id, final String clazz, final int playOrder) 
		{
			mId = id;
			mClasses = clazz;
			mPlayOrder = playOrder;
		}

		public int getIndex() 
		{
			// Linear search of the outer list; returns -1 if this point is not in it.
			return mNavPoints.indexOf(this);
		}

		public int getSpineItemIndex() 
		{
			// Gives 0 when the item is not in the spine's index map, since getItemIndex turns that
			// case into 0.
			return mEpub.mSpine.getItemIndex(getItem());
		}

		public String getItemId() 
		{
			return mItemId;
		}

		public Item getItem() 
		{
			return mEpub.getItem(mItemId);
		}

		public void setLabelText(final String labelText) 
		{
			mLabelText = labelText;
		}

		public void setContentSrc(final String contentSrc) 
		{
			mContentSrc = contentSrc;

			// First tries an exact href match, then the part before '#': 'ch2.html#s1' matches an
			// item whose href is 'ch2.html'. With no match, mItemId stays null.
			mItemId = null;
			
			for (Item item : mEpub.getItems()) 
			{
				if (item.getHref().equals(mContentSrc)) 
				{
					mItemId = item.getId();
					break;
				}
			}

			if (mItemId == null && mContentSrc.indexOf("#") != -1) 
			{
				final String href = mContentSrc.substring(0, mContentSrc.indexOf("#"));
		  
				for (Item item : mEpub.getItems()) 
				{
					if (item.getHref().equals(href)) 
					{
						mItemId = item.getId();
						break;
					}
				}
			}

			if (mItemId != null) 
			{
				MLLog.d(TAG, "  id = " + mItemId);
			}
		}

		public String getId() 
		{
			return mId;
		}

		public String getClasses() 
		{
			return mClasses;
		}

		@Override
		public String getLabelText() 
		{
			// Empty string when no label text was read.
			return (mLabelText == null ? "" : mLabelText);
		}

		public String getContentSrc() 
		{
			return mContentSrc;
		}
	}

	private class TocHandler extends Epub.EpubFileHandler 
	{
		@Override 
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
		{
			super.startElement(namespaceURI, localName, qName, atts);

			// Each navPoint start that passes the navMap check creates a point, appended in
			// document order.
			if (inElement("navMap") == 1) 
			{
				if (localName.equals("navPoint")) 
				{
					MLLog.d(TAG, "TOC() -> navPoint " + atts.getValue("", "id"));
					// playOrder is parsed as an integer; a missing or non-numeric value throws,
					// which ends the parse in the constructor's catch.
					final EpubNavPoint navPoint = new EpubNavPoint(atts.getValue("", "id"), atts.getValue("", "class"), Integer.valueOf(atts.getValue("", "playOrder"))); 
			
					mNavPoints.add(navPoint);
					mNavPointsById.put(navPoint.getId(), navPoint);
				} 
				else if (inElement("navPoint") >= 1) 
				{
					if (localName.equals("content")) 
					{
						try 
						{
							final String src = URLDecoder.decode(atts.getValue("", "src"), "UTF-8");
							MLLog.d(TAG, "  src = " + src);
				  
							// Content and labels go to the point added last, which is the one
							// being read when they appear before any nested navPoint.
							mNavPoints.get(mNavPoints.size() - 1).setContentSrc(src);
						} 
						catch (Exception e) 
						{
							MLLog.e(TAG, "Toc() -> NavPoint -> " + e.toString());
							
							for(StackTraceElement s : e.getStackTrace())
							{
								MLLog.e(TAG, "    " + s.toString());
							}
						}
					}
				}
			}
		}
    
		@Override 
		public void characters(char[] ch, int start, int length) 
		{
			if ((inElement("navPoint") >= 1) && (inElement("navLabel") == 1) && (inElement("text") == 1)) 
			{
				final String label =  new String(ch).substring(start, start + length);
				MLLog.d(TAG, "  label = " + label);
				mNavPoints.get(mNavPoints.size() - 1).setLabelText(label);
			}
		}
	}
}
