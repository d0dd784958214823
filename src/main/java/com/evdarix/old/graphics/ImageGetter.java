/*
 * Runs one daemon worker thread that waits on mLock for a Job. For each job it decodes the images
 * of the list at the job's position plus each offset of the callback's loadOrder, the thumbnail
 * before the full image, wherever the callback asks for each. Results go back as Runnables posted
 * through the job's BaseGetterHandler and run on that handler's thread. A generation counter
 * guards everything: setPosition, cancelCurrent and stop each bump it. The worker checks it
 * between decodes and again under the lock when posting, so no callback of an older job is ever
 * posted. stop ends the worker for good.
 */
package com.evdarix.old.graphics;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.evdarix.api.util.log.MLLog;

/**
 * Decodes the images around a position of an IImageList on one worker thread and hands each
 * bitmap to a callback on the thread of the given handler. A new position cancels the work of
 * the previous one.
 */
public class ImageGetter {

	private static final String TAG = "MLReader";

	/**
	 * What the getter asks and tells while it loads around a position. The offsets are those of
	 * loadOrder(), relative to the position.
	 */
	public interface BaseImageGetterCallback {

		public boolean wantsThumbnail(int pos, int offset);

		public boolean wantsFullImage(int pos, int offset);

		public int fullImageSizeToUse(int pos, int offset);

		public void imageLoaded(int pos, int offset, RotateBitmap bitmap, boolean isThumb);

		public void completed();

		public int[] loadOrder();
	}

	/**
	 * Runs the callbacks of the getter on the thread it was made on.
	 */
	public static class BaseGetterHandler extends Handler {

		private static final int GETTER_CALLBACK = 1;

		public BaseGetterHandler() {
			super();
		}

		void postGetterCallback(Runnable callback) {
			sendMessage(obtainMessage(GETTER_CALLBACK, callback));
		}

		/**
		 * Removes callbacks that were posted but have not run yet; the getter's generation check
		 * stops new posts, but not ones already queued.
		 */
		public void removeAllGetterCallbacks() {
			removeMessages(GETTER_CALLBACK);
		}

		@Override
		public void handleMessage(Message message) {
			if (message.what == GETTER_CALLBACK) {
				((Runnable) message.obj).run();
			}
		}
	}

	private static class Job {
		final int mPosition;
		final BaseImageGetterCallback mCallback;
		final IImageList mList;
		final BaseGetterHandler mHandler;
		/**
		 * The getter's generation when the job was made; the job counts as cancelled once the two
		 * differ.
		 */
		final int mGeneration;

		Job(int position, BaseImageGetterCallback callback, IImageList list, BaseGetterHandler handler, int generation) {
			mPosition = position;
			mCallback = callback;
			mList = list;
			mHandler = handler;
			mGeneration = generation;
		}
	}

	/**
	 * Guards the job and the generation; callers may lock the getter itself, so the worker never
	 * does.
	 */
	private final Object mLock = new Object();
	/**
	 * Only the newest job waits here: a second setPosition before the worker takes the first one
	 * replaces it.
	 */
	private Job mJob;
	private int mGeneration = 0;
	private boolean mDone = false;

	/**
	 * @param cr the resolver of the images (each image opens its own stream)
	 */
	public ImageGetter(ContentResolver cr) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				work();
			}
		}, "ImageGetter");
		// A daemon thread, so a getter that was never stopped does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	public void setPosition(int position, BaseImageGetterCallback callback, IImageList list, BaseGetterHandler handler) {
		synchronized (mLock) {
			// Bumping the generation cancels the job being loaded, which sees the mismatch at its
			// next check; notifyAll wakes the worker for the new job.
			mGeneration++;
			mJob = new Job(position, callback, list, handler, mGeneration);
			mLock.notifyAll();
		}
	}

	/**
	 * Drops the current work; no callback of it is posted afterwards.
	 */
	public void cancelCurrent() {
		synchronized (mLock) {
			// No notify is needed: a waiting worker keeps waiting because there is no job, and a
			// running load stops at its next check.
			mGeneration++;
			mJob = null;
		}
	}

	/**
	 * Ends the worker thread.
	 */
	public void stop() {
		synchronized (mLock) {
			mDone = true;
			mGeneration++;
			mJob = null;
			mLock.notifyAll();
		}
	}

	private void work() {
		while (true) {
			Job job;
			synchronized (mLock) {
				// Waits in a loop, so a spurious wakeup or a notification without a job puts the
				// worker back to sleep.
				while (!mDone && mJob == null) {
					try {
						mLock.wait();
					} catch (InterruptedException ex) {
						// An interrupt ends the worker, just as stop does.
						return;
					}
				}
				if (mDone) {
					return;
				}
				job = mJob;
				// The job is taken and cleared under the lock, so each job is loaded once.
				// Decoding then runs outside the lock, so setPosition never blocks on it.
				mJob = null;
			}
			load(job);
		}
	}

	private boolean isCancelled(Job job) {
		synchronized (mLock) {
			return job.mGeneration != mGeneration;
		}
	}

	/**
	 * Posts the callback unless the job was cancelled meanwhile.
	 */
	private boolean post(Job job, Runnable callback) {
		synchronized (mLock) {
			// Checking and posting under one lock means a cancel cannot slip in between, so no
			// callback is queued after cancelCurrent returns.
			if (job.mGeneration != mGeneration) {
				return false;
			}
			job.mHandler.postGetterCallback(callback);
			return true;
		}
	}

	private void load(final Job job) {
		final BaseImageGetterCallback cb = job.mCallback;
		int[] order = cb.loadOrder();
		int count = job.mList.getCount();
		for (final int offset : order) {
			if (isCancelled(job)) {
				return;
			}
			// Offsets are relative to the position: at position 5, an order of {0, 1, -1} loads
			// images 5, 6 and 4, skipping any index outside 0..count-1.
			int index = job.mPosition + offset;
			if (index < 0 || index >= count) {
				continue;
			}
			IImage image = job.mList.getImageAt(index);
			if (cb.wantsThumbnail(job.mPosition, offset)) {
				deliver(job, offset, image, decode(image, -1), true);
			}
			// Checked again after the thumbnail, because a decode can take long enough for the
			// position to change.
			if (isCancelled(job)) {
				return;
			}
			if (cb.wantsFullImage(job.mPosition, offset)) {
				deliver(job, offset, image, decode(image, cb.fullImageSizeToUse(job.mPosition, offset)), false);
			}
		}
		// completed is posted only when the whole order ran without a cancel; a cancelled job
		// returns before reaching this.
		post(job, new Runnable() {
			public void run() {
				cb.completed();
			}
		});
	}

	/**
	 * @param size the side of a full image, or -1 for the thumbnail
	 */
	private Bitmap decode(IImage image, int size) {
		try {
			if (size == -1) {
				return image.thumbBitmap(false);
			}
			// A full image uses size as the minimum side and size squared as the pixel cap: 512
			// allows 262144 pixels.
			return image.fullSizeBitmap(size, size * size, false, false);
		} catch (Throwable t) {
			// Any Throwable, out-of-memory errors included, becomes a null bitmap, which deliver
			// ignores.
			MLLog.e(TAG, "ImageGetter: " + t.toString());
			return null;
		}
	}

	private void deliver(final Job job, final int offset, IImage image, Bitmap bitmap, final boolean isThumb) {
		if (bitmap == null) {
			return;
		}
		final RotateBitmap rotateBitmap = new RotateBitmap(bitmap, image.getDegreesRotated());
		if (!post(job, new Runnable() {
			public void run() {
				job.mCallback.imageLoaded(job.mPosition, offset, rotateBitmap, isThumb);
			}
		})) {
			// When the job has been cancelled, the bitmap will reach no one, so it is recycled
			// here.
			rotateBitmap.recycle();
		}
	}
}
