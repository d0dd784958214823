package com.evdarix.api.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.api.util.image.ImageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

//General image controller
public class Image implements IImage {
	
	//UNUSED
	private static class TempStorage {
	}
	protected static final TempStorage sTempStorage = new TempStorage();
	
	protected static final String TAG = "MLKit";
	
	//Context
	private Context mContext;
	
	//Image paths & definition controllers
	protected HashMap<String,String> mPaths;
	/**
	 * Starts at NONE, so update() shows nothing until a definition is set.
	 */
	protected String mDefinition = NONE;
	
	//Current loaded image path
	protected String mCurrentPath = null;
	
	//Define loading with alpha transparency
	protected boolean mAlphaEnabled = false;
	
	//Corresponding ImageView
	protected ImageViewBase mImageView;
	
	//Constructor
	public Image(Context context) {
		mContext = context;
		// All three keys start as null, so lookups of known definitions return null rather than a
		// missing entry.
		mPaths = new HashMap<String,String>();
		mPaths.put(IImage.TN, null);
		mPaths.put(IImage.LD, null);
		mPaths.put(IImage.HD, null);
	}
	
	public Image(Context context,ImageViewBase imageView) {
		this(context);
		mImageView = imageView;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	//Set image path 
	@Override
	public void setPath(String path)
	{
		setPath(TN, path);
		setPath(LD, path);
		setPath(HD, path);
	}
	
	//Set image path for a specific definition
	@Override
	public void setPath(String def,String path)
	{
		// An unknown definition is logged but still stored.
		if (!def.equals(TN) && !def.equals(LD) && !def.equals(HD) && !def.equals(NONE))
			Log.e(TAG, ExceptionFormatter.getStackTrace(def + " is not a valid image definition"));

		mPaths.put(def, path);
	}
	
	//Get image path for a specific definition
	@Override
	public String getPath(String def)
	{
		return getPath(def,false);
	}
	
	//Get image path for a specific definition - a lower definition is returned if the definition does'nt exist and strict isn't set to true
	@Override
	public String getPath(String def,boolean strictDefinition)
	{
		// Null when no path resolves, including for NONE and unknown definitions.
		if (def.equals(HD))
		{
			if (mPaths.get(HD) != null)
				return mPaths.get(HD);
			else if (!strictDefinition && mPaths.get(LD) != null)
				return mPaths.get(LD);
			else if (!strictDefinition && mPaths.get(TN) != null)
				return mPaths.get(TN);
		}
		else if (def.equals(LD))
		{
			if (mPaths.get(LD) != null)
				return mPaths.get(LD);
			else if (!strictDefinition && mPaths.get(TN) != null)
				return mPaths.get(TN);
		}
		else if (def.equals(TN))
		{
			if (mPaths.get(TN) != null)
				return mPaths.get(TN);
		}
		else if (!def.equals(NONE))
		{
			Log.e(TAG, ExceptionFormatter.getStackTrace(def + " is not a valid image definition"));
		}
		
		return null;
	}
	
	//Set image definition
	@Override
	public void setDefinition(String def)
	{
		// Only a real change calls update(), so setting the same definition again does not reload.
		if ((mDefinition != null || def != null) && !mDefinition.equals(def))
		{
			//Set new definition & reload current image with new definition image
			mDefinition = def;
			update();
		}
	}
	
	@Override
	public String getDefinition()
	{
		return mDefinition;
	}
	
	//Clear image
	@Override
	public void clear()
	{
		mCurrentPath = null;
		mImageView.setImageBitmap(null);
	}
	
	@Override
	public void update()
	{
		update(false);
	}
	
	@Override
	public void update(boolean forceUpdate)
	{
		if (mImageView != null)
		{			
			//Sets null bitmap if no image
			if (mCurrentPath != null && (mDefinition.equals(NONE) || getPath(mDefinition) == null)) {
				mCurrentPath = null;
				mImageView.setImageBitmap(null);
			}
			//Sets loaded image if not current one or if update has been forced
			else if ((mCurrentPath == null || !mCurrentPath.equals(getPath(mDefinition)) || forceUpdate) && getPath(mDefinition) != null)
			{
				// getPath falls back to lower definitions, so this may hold an ld or tn path while
				// mDefinition is hd.
				mCurrentPath = getPath(mDefinition);
				
				try {
					mImageView.setImageBitmap(makeBitmap(mCurrentPath));
				} catch (OutOfMemoryError err) 
				{
					Log.w(TAG, "not enough memory to allocate bitmap now, delaying allocation");
					final ImageManager manager = mImageView.getManager();
					// With no manager there is no way to free memory, so the error propagates.
					if (manager == null || mCurrentPath == null)
						throw err;
					else {
						//Release all images because of memory lacks
						for (IImage img : manager.getImages()) {
							// This also clears this image, because mCurrentPath already holds the
							// new path. A manager update runs now, and another is queued with a
							// 1000 argument.
							img.setDefinition(NONE);
						}
					}
					manager.update();
					manager.addTask(new Runnable() {
						@Override
						public void run() 
						{
							manager.update();
						}
					}, 1000);
				}
			}
		}
	}
	
	//Activate transparency
	public void setAlphaEnabled(boolean alpha)
	{
		mAlphaEnabled = alpha;
	}
	
	/** 
	 * Get source image width. 
	 * @return width if loaded, -1 if no image path is currently loaded
	 * */
	public int getSourceWidth()
	{
		if (mCurrentPath == null)
			return -1;
		else
		{
			// Returns 0 if the size lookup throws, and -1 only when nothing is loaded.
			int bitmapWidth = 0;
			try {
				bitmapWidth = ImageUtil.getImageSize(getContext(),mCurrentPath).width();
			} catch (Throwable e) {}
			return bitmapWidth;
		}
	}
	
	/** 
	 * Get source image height. 
	 * @return image height if loaded, -1 if no image path is currently loaded
	 * */
	public int getSourceHeight()
	{
		if (mCurrentPath == null)
			return -1;
		else
		{
			int bitmapHeight = 0;
			try {
				bitmapHeight = ImageUtil.getImageSize(getContext(),mCurrentPath).height();
			} catch (Throwable e) {}
			return bitmapHeight;
		}
	}
	
	//Open input stream on image path through the corresponding image view
	private InputStream getInputStream(String path) throws IOException {
			
		return mImageView.getInputStream(path);
	}
	
	//Generate bitmap (with scale from original size)
	public Bitmap makeBitmap(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Before API 11 this requires at least 1 MiB between the heap limit and allocated native
		// heap. Otherwise it throws before decoding, and update() catches that.
		if (Build.VERSION.SDK_INT  < 11 && Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize() < 1024 * 1024) 
		{
			System.gc();
			throw new OutOfMemoryError("Not enough memory to allocate another bitmap (only "+(Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize()) * 1.f/(1024 * 1024)+"Mb available)");
		}
		try
		{
			// The first pass reads only dimensions (outWidth and outHeight), allocating no pixels.
			options.inJustDecodeBounds = true;
			// RGB_565 uses 2 bytes per pixel and ARGB_8888 uses 4. Example: 1000x1000 is about 2
			// MB versus 4 MB.
			if (!mAlphaEnabled)
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			else
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			InputStream inputStream = getInputStream(path);
			BitmapFactory.decodeStream(inputStream,null,options);
			try {inputStream.close();} catch (Throwable t) {}
	
			int w = mImageView.getExpectedBitmapWidth(options.outWidth, options.outHeight);
			int h = mImageView.getExpectedBitmapHeight(options.outWidth, options.outHeight);
			int scale = 1;
			
			// A non-positive expected size returns null without decoding pixels.
			if (w>0 && h>0)
			{
				//Full size decoding, resized afterwards
				options.inSampleSize = scale;
				options.inJustDecodeBounds = false;
				
				inputStream = null;
				Bitmap bitmap = null;
				// Retries once after gc. A second OutOfMemoryError reaches the outer catch and
				// returns null.
				try {
					inputStream = getInputStream(path);
					bitmap = BitmapFactory.decodeStream(inputStream,null,options);
				}  catch (OutOfMemoryError e) {
					Log.e(TAG,ExceptionFormatter.getStackTrace(e));
					System.gc();
					inputStream = getInputStream(path);
					bitmap = BitmapFactory.decodeStream(inputStream,null,options);
				} finally {
					try {inputStream.close();} catch (Throwable t) {}
				}
				// A file the decoder cannot read gives no bitmap, and so no image.
				if (bitmap == null)
					return null;
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
				// createScaledBitmap can return the same bitmap when the size already matches, so
				// only a distinct source is recycled.
				if (bitmap != resizedBitmap) {
					bitmap.recycle();
				}
				return resizedBitmap;
			}
		} catch (IOException e) {
			Log.e(TAG,ExceptionFormatter.getStackTrace(e));
		} catch (OutOfMemoryError e) {
			Log.e(TAG,ExceptionFormatter.getStackTrace(e));
		}
		
		return null;
	}
	
	//Return corresponding ImageView
	@Override
	public ImageViewBase getImageView()
	{
		return mImageView;
	}
	
}
