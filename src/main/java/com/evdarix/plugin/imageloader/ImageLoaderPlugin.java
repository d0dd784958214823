/*
 * Routes image requests to background workers and back to the views: an http or https source goes
 * to the remote loader with the shortest queue, which downloads it to a cache file and then calls
 * loadLocal, and an asset or existing file path goes straight to a local loader that decodes it
 * and sets it on the view. The loaders share this plugin's Handler to post work back to the thread
 * that built the plugin. They also share the load stack, a URL-keyed table of requests that
 * arrived while that URL was downloading. The bitmap helper does the actual decoding for the local
 * loaders.
 */
package com.evdarix.plugin.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;

import com.evdarix.api.view.widget.ImageViewBase;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.Plugin;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ImageLoaderPlugin extends Plugin {
	
	private LocalImageLoader[] mLocalLoaders;
	private RemoteImageLoader[] mRemoteLoaders;
	private Handler mHandler;
	private HashMap<String, Bitmap> mCache;
	private Hashtable<String, Vector<Runnable>> mLoadStack;
	private BitmapUtils mBitmapUtils;
	
	public ImageLoaderPlugin (ActivityBase context) {
		super(context);
		
		listen(context);
		
		// Bind events
		bind("set_image_source").to("onSetImageSource");
		// Each event name is tied to the handler method of the same name defined below.
		bind("get_image_path_from_url").to("onGetPathFromUrl");
		bind("set_image_bitmap").to("onSetImageBitmap");
		
		// Initialize private variables
		mLocalLoaders = new LocalImageLoader[3];
		mRemoteLoaders = new RemoteImageLoader[2];
		mCache = new HashMap<String, Bitmap>();
		mLoadStack = new Hashtable<String, Vector<Runnable>>();
		// Three decode loaders and two download loaders, each holding its own queue and starting
		// its own thread only when work arrives.
		for (int i=0; i<mLocalLoaders.length; i++) mLocalLoaders[i] = new LocalImageLoader(this);
		for (int i=0; i<mRemoteLoaders.length; i++) mRemoteLoaders[i] = new RemoteImageLoader(this);
		// The Handler is bound to the constructing thread's looper, so every Runnable the loaders
		// post runs on that thread.
		mHandler = new Handler();
		mBitmapUtils = new BitmapUtils(this);
		
	}
	
	public Handler getHandler () {
		return mHandler;
	}
	
	/**
	 * RemoteImageLoader reads and changes this table from its worker threads while downloading,
	 * and its load() checks it.
	 */
	protected synchronized Hashtable<String, Vector<Runnable>> getLoadStack () {
		return mLoadStack;
	}
	
	/**
	 * Picks the local loader with the fewest queued requests; because the test is strictly
	 * less-than, ties go to the lowest index, e.g. queue sizes 2, 0, 0 choose loader 1.
	 */
	protected synchronized void loadLocal (ImageViewBase view, String source, String localPath, boolean highQuality) {
		int curLoadQueueCount, minLoadQueueCount = Integer.MAX_VALUE, minLoadQueueIndex = 0, loaderIndex = 0;
		for (LocalImageLoader loader: mLocalLoaders) {
			curLoadQueueCount = loader.getLoadQueueCount();
			if (curLoadQueueCount < minLoadQueueCount) {
				minLoadQueueCount = curLoadQueueCount;
				minLoadQueueIndex = loaderIndex;
			}
			loaderIndex = loaderIndex + 1;
		}
		mLocalLoaders[minLoadQueueIndex].load(view, source, localPath, highQuality);
	}
	
	/**
	 * Same shortest-queue choice over the two remote loaders, e.g. sizes 1, 1 choose loader 0.
	 */
	protected synchronized void loadRemote (ImageViewBase view, String source, boolean highQuality) {
		int curLoadQueueCount, minLoadQueueCount = Integer.MAX_VALUE, minLoadQueueIndex = 0, loaderIndex = 0;
		for (RemoteImageLoader loader: mRemoteLoaders) {
			curLoadQueueCount = loader.getLoadQueueCount();
			if (curLoadQueueCount < minLoadQueueCount) {
				minLoadQueueCount = curLoadQueueCount;
				minLoadQueueIndex = loaderIndex;
			}
			loaderIndex = loaderIndex + 1;
		}
		mRemoteLoaders[minLoadQueueIndex].load(view, source, highQuality);
	}
	
	public String onGetPathFromUrl (Event event) {
		if (event.consumed) return null;
		final String source = (String) event.params[0];
		String localPath = null;
		// Only http and https sources map to a cache path, and any other source returns null;
		// loader 0 is used because the path depends only on the URL.
		if (source.startsWith("http://") || source.startsWith("https://")) localPath = mRemoteLoaders[0].sourceToDest(source);
		return localPath;
	}
	
	public boolean onSetImageSource (Event event) {
		if (event.consumed) return false;
		
		// Read event parameters
		final ImageViewBase view = (ImageViewBase) event.params[0];
		final String source = (String) event.params[1];
		final String localPath = (String) event.params[2];
		boolean highQuality;
		// A missing, null or non-Boolean fourth parameter falls back to low quality.
		try { highQuality = ((Boolean) event.params[3]); } catch (Throwable e) { highQuality = false; };
		// A null source clears the view's image; a plain path that does not exist loads nothing,
		// but the event is still consumed.
		if (source == null) {
			view.setImageBitmap(null);
		} else {
			if (source.startsWith("http://") || source.startsWith("https://")) loadRemote(view, source, highQuality);
			else if (source.startsWith("asset:")) loadLocal(view, source, source, highQuality);
			else if ((new File(source)).exists()) loadLocal(view, source, source, highQuality);
		}
		
		// Consume event
		event.consumed = true;
		return true;
		
	}
	
	public boolean onSetImageBitmap (Event event) {
		if (event.consumed) return false;
		
		ImageViewBase view = (ImageViewBase) event.params[0];
		Bitmap newBitmap = (Bitmap) event.params[1], oldBitmap = (Bitmap) event.params[2];
		
		// The previous bitmap is recycled only when it is being replaced by a different object and
		// is not already recycled.
		if (oldBitmap != newBitmap) {
			if (oldBitmap != null && !oldBitmap.isRecycled()) {
				oldBitmap.recycle();
			}
		}
		
		// Returns true without marking the event consumed, unlike onSetImageSource.
		return true;
		
	}
	
	public void onEnableBitmapCache (Event event) {
		String path = (String) event.params[0];
		emit("error", "enable cache for "+path);
		// Keeps a live cached bitmap; otherwise the path is registered with a null value.
		if (!mCache.containsKey(path) || mCache.get(path)==null || mCache.get(path).isRecycled()) mCache.put(path, null);
	}
	
	public void onDisableBitmapCache (Event event) {
		String path = (String) event.params[0];
		emit("error", "disable cache for "+path);
		if (mCache.containsKey(path)) mCache.remove(path);
	}
	
	protected HashMap<String, Bitmap> getCache () {
		return new HashMap<String, Bitmap>();
	}
	
	public BitmapUtils getBitmapUtils () {
		return mBitmapUtils;
	}
	
}
