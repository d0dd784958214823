/*
 * Decodes local images on a background thread and hands each bitmap to its view. load() appends a
 * request to a FIFO queue and starts a worker thread if none is running. The worker removes one
 * request at a time, decodes it through the owner's BitmapUtils at the view's preferred size, and
 * posts the result to the owner's Handler. The thread ends and clears mThread when the queue
 * empties or the activity is destroyed, so a later load() starts a fresh thread.
 */
package com.evdarix.plugin.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.evdarix.api.util.image.ImageUtil;
import com.evdarix.api.view.widget.ImageViewBase;

import java.util.Vector;

public class LocalImageLoader {

	private Thread mThread;
	private ImageLoaderPlugin mOwner;
	private Vector<ImageLoadInfos> mLoadQueue;

	public LocalImageLoader (ImageLoaderPlugin owner) {
		mThread = null;
		mOwner = owner;
		mLoadQueue = new Vector<ImageLoadInfos>();
	}

	/**
	 * Synchronized so that adding to the queue and checking for a running thread happen together
	 * for concurrent callers.
	 */
	public synchronized void load (ImageViewBase view, String source, String localPath, boolean highQuality) {
		mLoadQueue.add(new ImageLoadInfos(view, source, localPath, highQuality));
		if (mThread == null) {
			mThread = new Thread(new LocalImageLoaderRunnable());
			mThread.start();
		}
	}

	/**
	 * Read by the owner to send each new request to the least busy loader.
	 */
	public int getLoadQueueCount () {
		return mLoadQueue.size();
	}

	private class ImageLoadInfos {

		public final ImageViewBase view;
		public final String source, localPath;
		public final boolean highQuality;

		public ImageLoadInfos (ImageViewBase view, String source, String localPath, boolean highQuality) {
			this.view = view;
			this.source = source;
			this.localPath = localPath;
			this.highQuality = highQuality;
		}

	}

	public ImageLoaderPlugin getOwner () {
		return mOwner;
	}

	@Override
	protected void finalize () throws Throwable {
		mThread.interrupt();
		mThread = null;
		super.finalize();
	}

	private class LocalImageLoaderRunnable implements Runnable {

		public LocalImageLoaderRunnable () {}

		@Override
		public void run() {

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// The thread stops when the queue empties or the activity is destroyed; requests still
			// queued at destruction are never decoded.
			while (mLoadQueue.size() > 0 && !getOwner().getContext().isDestroyed()) {
				ImageLoadInfos infos = null;
				try {

					// Load 1 image in the queue
					infos = (mLoadQueue.size() > 0) ? mLoadQueue.remove(0) : null;
					if (infos != null) {

						getOwner().emit("debug", "loading bitmap " + infos.source + " ...");

						// Get preferred bitmap size
						Rect size = new Rect(0, 0, 0, 0);
						try {
							size = infos.view.getPreferredBitmapSize(ImageUtil.getImageSize(getOwner().getContext(), infos.localPath));
						} catch (Throwable ignored) {}

						// Load bitmap
						final Bitmap bitmap = getOwner().getBitmapUtils().makeBitmap(infos.localPath, new BitmapFactory.Options(), size.width(), size.height(), infos.highQuality);
						final ImageLoadInfos finalInfos = infos;

						getOwner().getHandler().post(new Runnable() {

							public void run() {

								if (bitmap != null) {
									getOwner().emit("debug", "loaded bitmap "+finalInfos.source+" ("+bitmap.getWidth()+" x "+bitmap.getHeight()+")");
								} else {
									getOwner().emit("error", "failed to load bitmap "+finalInfos.source);
								}

								// If the view's source changed while decoding, the result is stale
								// and is recycled instead of shown; the two branches compare
								// sources without calling equals on null.
								if ( (finalInfos.source == null && finalInfos.view.getSource() != null) || (finalInfos.source != null && !finalInfos.source.equals(finalInfos.view.getSource())) ) {
									if (bitmap != null) bitmap.recycle();
								} else {
									finalInfos.view.setImageBitmap(bitmap);
								}

							}

						});

					}

				} catch (Throwable e) { getOwner().emit("error", e); }
			}

			// Clearing mThread lets the next load() start a new worker.
			mThread.interrupt();
			mThread = null;

		}

	}

}
