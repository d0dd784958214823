/*
 * Downloads remote images into a cache directory on external storage and then passes each file to
 * the owner's local loaders for decoding. The file name is derived from MD5 hashes of the URL, and
 * an existing file is reused without a new download. Requests queue in FIFO order on a worker
 * thread that is started when work arrives and exits when the queue empties. While a URL is
 * downloading, its entry in the owner's load stack collects later requests for the same URL; these
 * are posted to the Handler after the download and only then join the queue, by which time the
 * cached file exists.
 */
package com.evdarix.plugin.imageloader;

import android.os.Environment;

import com.evdarix.api.hash.MD5;
import com.evdarix.api.network.Downloader;
import com.evdarix.api.view.widget.ImageViewBase;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class RemoteImageLoader {

	private Thread mThread;
	private ImageLoaderPlugin mOwner;
	private Vector<ImageLoadInfos> mLoadQueue;

	public RemoteImageLoader (ImageLoaderPlugin owner) {
		mThread = null;
		mOwner = owner;
		mLoadQueue = new Vector<ImageLoadInfos>();
	}

	/**
	 * If the URL is already downloading, the request is parked in the load stack instead of
	 * queued, so the same file is not fetched twice at once.
	 */
	public synchronized void load (final ImageViewBase view, final String source, final boolean highQuality) {
		if (getOwner().getLoadStack().containsKey(source)) getOwner().getLoadStack().get(source).add(new Runnable() { public void run() { mLoadQueue.add(new ImageLoadInfos(view, source, highQuality)); }});
		else mLoadQueue.add(new ImageLoadInfos(view, source, highQuality));
		if (mThread == null) {
			mThread = new Thread(new RemoteImageLoaderRunnable());
			mThread.start();
		}
	}

	public String sourceToDest (String source) {
		String localPath;
		File localPathFile;

		// The cache directory is created on demand, and a .nomedia file is added so media scanners
		// skip the cached images.
		localPath = Environment.getExternalStorageDirectory()+"/evdaRix/.cache/files";
		localPathFile = new File(localPath);
		if (!localPathFile.exists()) localPathFile.mkdirs();
		
		try {
			File nomedia = new File(localPath, ".nomedia");
			if (!nomedia.exists()) nomedia.createNewFile();
		} catch (Throwable ignored) {}

		String prefixedSource = String.valueOf(source.length())+ " |" + source;
		localPath = MD5.encode(prefixedSource) + MD5.encode(source).substring(2, 12);
		localPath = new File(localPathFile, localPath).getAbsolutePath();

		return localPath;

	}

	public int getLoadQueueCount () {
		return mLoadQueue.size();
	}

	private class ImageLoadInfos {

		public final ImageViewBase view;
		public final String source, dest;
		public final boolean highQuality;

		public ImageLoadInfos (ImageViewBase view, String source, boolean highQuality) {
			this.view = view;
			this.source = source;
			this.highQuality = highQuality;
			// The destination path is fixed when the request is queued.
			String dest = sourceToDest(source);
			if (dest == null) getOwner().emit("error", "could not convert "+source+" to a valid local path");
			this.dest = dest;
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

	private class RemoteImageLoaderRunnable implements Runnable  {

		public RemoteImageLoaderRunnable () {}

		@Override
		public void run() {

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (mLoadQueue.size() > 0 && !getOwner().getContext().isDestroyed()) {
				try {

					// Load 1 image in the queue
					ImageLoadInfos infos = (mLoadQueue.size() > 0) ? mLoadQueue.remove(0) : null;
					if (infos != null) {

						// An existing file counts as a cache hit, and no freshness check is made.
						if (new File(infos.dest).exists()) {

							getOwner().emit("debug", "using download cache of image "+infos.source+" ...");

						} else {

							getOwner().emit("debug", "downloading image "+infos.source+" ...");

							try {

								// Registering the URL before downloading makes concurrent load()
								// calls for it park their requests.
								getOwner().getLoadStack().put(infos.source, new Vector<Runnable>());
								Downloader.download(getOwner().getContext(), infos.source, infos.dest);
								// Queue the requests for the same image made during the download
								for (Runnable task: getOwner().getLoadStack().get(infos.source)) getOwner().getHandler().post(task);

							} finally {

								// The URL's entry is removed even when the download throws, so
								// later requests queue normally.
								getOwner().getLoadStack().remove(infos.source);

							}

							// A download that returns without creating the file fails this request
							// through the error handler below.
							if (!new File(infos.dest).exists()) throw new IOException("could not download image " + infos.source);

						}

						final ImageLoadInfos finalInfos = infos;
						// Decoding is handed to loadLocal on the Handler thread, which picks the
						// least busy local loader.
						getOwner().getHandler().post(new Runnable() {

							public void run() {
								getOwner().loadLocal(finalInfos.view, finalInfos.source, finalInfos.dest, finalInfos.highQuality);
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
