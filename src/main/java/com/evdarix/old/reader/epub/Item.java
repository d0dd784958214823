/*
 * Resolves one manifest entry to a file under the unpacked book folder, reads its text from disk
 * or through the parent Epub's encrypted-file reader, and estimates its length in virtual pages.
 * Size, page count and the page total of earlier spine entries are each computed on first call and
 * then cached, so the spine must be complete before getVirtualPageCountBeforeItem is first called.
 */
package com.evdarix.old.reader.epub;

import android.net.Uri;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.old.reader.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class Item 
{
	private static final String TAG = "MLReader";

	private Epub mEpub;
	private Epub.RootFile mRootFile;
	
	private String mId;
	private String mHref;
	private String mMediaType;
	/**
	 * In these three fields, -1 marks a value that has not been computed yet.
	 */
	private long mContentSize = -1;
	private int mVirtualPageCount = -1;
	private int mVirtualPageCountBeforeItem = -1;

	public Item(final Epub epub, final Epub.RootFile rootFile, final String id, final String href, final String mediaType) 
	{
		mEpub = epub;
		mRootFile = rootFile;

		mId = id;
		mHref = href;

		mMediaType = mediaType;
	}

	public String getId() 
	{
		return mId;
	}

	public String getHref() 
	{
		return mHref;
	}

	public Uri getUri() 
	{
		// The root file's folder path is joined to the href with no separator added between them.
		return Uri.parse(mEpub.getUri().getPath() + '/' + mRootFile.getFolderPath() + mHref);
	}

	public synchronized long getContentSize() 
	{
		long result = 0;
		
	    // If reading the length throws, the field stays -1 and 0 is returned, so a later call
	    // tries again.
	    if (mContentSize != -1) 
	    {
	    	result = mContentSize;
	    }
	    else 
	    {
	    	try 
	    	{
	    		File file = new File(getUri().getPath());
	    		mContentSize = file.length();
	        
	    		result = mContentSize;
	    	}
	    	catch (Throwable t) 
	    	{
	    		MLLog.e(TAG, t.toString());
	    	}
	    }
	    
	    return result;
	}

	public synchronized int getVirtualPageCount() 
	{
	    int result = 0;

	    if (mVirtualPageCount != -1) 
	    {
	      result = mVirtualPageCount;
	    } 
	    else 
	    {
	      final long size = getContentSize();
	      
	      // One virtual page per 500 bytes, rounded, with a minimum of one: 1240 bytes gives 2.48,
	      // so 2; 100 bytes gives 0.2, which is raised to 1.
	      mVirtualPageCount = Math.max(1, Math.round(size / 500.0f));
	      
	      result = mVirtualPageCount;
	    }
	    
	    return result;
	}

	public synchronized int getVirtualPageCountBeforeItem() 
	{
		if(mVirtualPageCountBeforeItem == -1)
		{
			mVirtualPageCountBeforeItem = 0;
			
			// Adds up the page counts of spine entries in spine order, stopping at this item's own
			// entry.
			for (final Spine.ItemRef itemRef : mEpub.getSpine().getItemRefs()) 
			{
				final Item item = mEpub.getSpine().getItem(itemRef.getIdRef());
	        
				if(item.mId == mId)
				{
					break;
				}
	        
				mVirtualPageCountBeforeItem += item.getVirtualPageCount();
			}
		}

		return mVirtualPageCountBeforeItem;
	}

	public String getContents()
	{
		if( !mEpub.isEncrypted() )
		{
			MLLog.d(TAG, "Epub NOT ENCRYPTED");

			try
			{
				InputStream is = new FileInputStream(getUri().getPath());
			
				return Utils.convertStreamToString(is);
			}
			catch (FileNotFoundException e) 
			{
				MLLog.e(TAG, e.toString());
			}
		}
		
		// Also reached when the plain file is not found; the encrypted lookup takes a path
		// relative to the book root rather than a full path.
		MLLog.d(TAG, "Epub ENCRYPTED");

		return mEpub.getContentsFromEncryptedFile(mRootFile.getFolderPath() + mHref);
	}

	public String getMediaType()
	{
		return mMediaType;
	}
}
