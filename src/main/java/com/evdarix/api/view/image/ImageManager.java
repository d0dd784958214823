package com.evdarix.api.view.image;

import android.util.Log;

import com.evdarix.api.util.format.ExceptionFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageManager {
	protected static final String TAG = "MLKit";

	protected static Thread sThread = null;
	protected static List<ImageManager> sManagers = Collections.synchronizedList(new ArrayList<ImageManager>());
	protected static int sLastId = 1;

	/** Flag indicating an update is required */
	protected boolean mShouldUpdate = false;
	/** Flag indicating the update is paused */
	private boolean mPaused;

	/** List of pending tasks */
	protected List<ImageLoaderTask> mTasks = Collections.synchronizedList(new ArrayList<ImageLoaderTask>());

	/** List of images */
	protected List<IImage> mImages;
	/** Index of the current IImage */
	protected int mCurrent;
	/**
	 * List of loadable IImage indexes.
	 * <p>If null, computed by #mNumLoadable and #mInverted.</p> 
	 */
	protected Map<String, ArrayList<Integer>> mLoadableImages = null;
	/**
	 * Number of loaded images at the same time.
	 * <p>The loadable one are should only be near the current one.
	 * This number is there to say how many to "keep" loaded around the current one. The others before and after the current one will be unloaded.</p>
	 * <p>This number is used only if #mLoadableImages is null.</p>
	 */
	protected Map<String, Integer> mNumLoadable;
	/** Label of the image manager.
	 * If not, label is a simple incremented number.
	 */
	protected String mName = null;
	/** Indicates if the first image is the one showed at first (not regarding #mCurrent) */
	private boolean mInverted = false;

	protected static final String NONE = "none";
	protected static final String TN = "tn";
	protected static final String LD = "ld";
	protected static final String HD = "hd";

	{
		mShouldUpdate = false;
		mImages = Collections.synchronizedList(new ArrayList<IImage>());
		mCurrent = -1;
		mName = "#" + (sLastId++);
		mNumLoadable = Collections.synchronizedMap(new HashMap<String, Integer>());
		synchronized (mNumLoadable) {
			mNumLoadable.put("tn", 5);
			mNumLoadable.put("ld", 3);
			mNumLoadable.put("hd", 1);
		}
		synchronized (sManagers) {
			sManagers.add(this);
		}
		if (sThread == null) {
			sThread = new Thread(new ImageLoader());
			sThread.start();
		}
	}

	public ImageManager() {
		super();
	}

	public ImageManager(Collection<IImage> images) {
		super();
		synchronized (mImages) {
			mImages.addAll(images);
		}
	}

	public void setName(String name) {
		mName = name;
	}
	public String getName() {
		return mName;
	}

	public void add(IImage image) {
		synchronized (mImages) {
			mImages.add(image);
		}
	}

	public void addAll(Collection<IImage> images) {
		synchronized (mImages) {
			mImages.addAll(images);
		}
	}

	public ArrayList<IImage> getImages() {
		synchronized (mImages) {
			return new ArrayList<IImage>(mImages);
		}
	}

	public IImage getImage(int index) {
		synchronized (mImages) {
			return mImages.get(index);
		}
	}

	/**
	 * Indicates if the current image is the first one.<br/>
	 * Not regarding a sorted manner.
	 * @param inverted <code>true</code> if the current image should be the first one.
	 */
	public void setInverted(boolean inverted) {
		mInverted = inverted;
	}

	public boolean isInverted() {
		return mInverted;
	}

	public int setNumLoadable(String definition, int num) {
		// An unknown definition is only logged; its count is still stored.
		if (!definition.equals(HD) && !definition.equals(LD) && !definition.equals(TN)) {
			Log.e(TAG, ExceptionFormatter.getStackTrace(definition + " is not a valid image definition"));
		}
		// Going back to count-based windows drops any explicit lists set before.
		mLoadableImages = null;
		synchronized (mNumLoadable) {
			return mNumLoadable.put(definition, num);
		}
	}
	public int setNumLoadable(int num) {
		setNumLoadable(TN, num);
		setNumLoadable(LD, num);
		return setNumLoadable(HD, num);
	}
	public int getNumLoadable(String definition) {
		if (mLoadableImages != null) {
			// -1 means explicit lists are in use and the counts are ignored.
			return -1;
		} else {
			synchronized (mNumLoadable) {
				return mNumLoadable.get(definition);
			}
		}
	}
	public int getNumLoadable() {
		return getNumLoadable(HD);
	}
	
	public void setLoadableImages(Integer[] imgs) {
		setLoadableImages(TN, imgs);
		setLoadableImages(LD, imgs);
		setLoadableImages(HD, imgs);
	}
	public void setLoadableImages(String definition, Integer[] imgs) {
		ArrayList<Integer> arr = new ArrayList<Integer>();
		for (int i : imgs) {
			arr.add(i);
		}
		setLoadableImages(definition, arr);
	}
	public void setLoadableImages(Collection<Integer> imgs) {
		setLoadableImages(TN, imgs);
		setLoadableImages(LD, imgs);
		setLoadableImages(HD, imgs);
	}
	public void setLoadableImages(String definition, Collection<Integer> imgs) {
		// The first explicit list creates empty lists for all three definitions. Definitions never
		// set therefore load nothing, rather than falling back to counts.
		if (mLoadableImages == null) {
			mLoadableImages = Collections.synchronizedMap(new HashMap<String, ArrayList<Integer>>());
			synchronized (mLoadableImages) {
				mLoadableImages.put(TN, new ArrayList<Integer>());
				mLoadableImages.put(LD, new ArrayList<Integer>());
				mLoadableImages.put(HD, new ArrayList<Integer>());
			} 
		}
		synchronized (mLoadableImages) {
			// The caller's collection is copied, so later changes to it have no effect here.
			mLoadableImages.put(definition, new ArrayList<Integer>(imgs));			
		}
	}
	public ArrayList<Integer> getLoadableImages(String definition) {
		if (mLoadableImages == null) {
			return new ArrayList<Integer>();
		} else {
			synchronized (mLoadableImages) {
				ArrayList<Integer> arr = new ArrayList<Integer>();
				arr.addAll(mLoadableImages.get(definition));
				return arr;
			}
		}
	}
	public ArrayList<Integer> getLoadableImages() {
		return getLoadableImages(HD);
	}

	public void update() {
		mShouldUpdate = true;
	}

	protected boolean doUpdate() {
		if (mLoadableImages == null) {
			// With no current image, which is what setCurrent gives on an empty list, every image
			// is set to NONE.
			if (mCurrent == -1) {
				ArrayList<IImage> images = null;
					synchronized (mImages) {
					images = new ArrayList<IImage>(mImages);
				}
				for (IImage image : images) {
					image.setDefinition(NONE);
				}
				return true;
			} else {
				ArrayList<IImage> images = null;
				Integer[] imgs = null;
				synchronized (mImages) {
					images = new ArrayList<IImage>(mImages);
					imgs = getSortedImageIndexList();
				}
				for (int i : imgs) {
					// Returning false when paused mid-pass leaves mShouldUpdate set, so the loader
					// thread redoes the whole pass after resume.
					if (!isRunning()) return false;
					IImage image = images.get(i);
					// HD is tested before LD and TN, so an index inside several windows gets the
					// highest definition. Images are visited nearest to mCurrent first.
					if (isLoadable(HD, i)) {
						image.setDefinition(HD);
					} else if (isLoadable(LD, i)) {
						image.setDefinition(LD);
					} else if (isLoadable(TN, i)) {
						image.setDefinition(TN);
					} else {
						image.setDefinition(NONE);
					}
				}
			}
		} else {
			ArrayList<IImage> arr;
			synchronized (mImages) {
				arr = new ArrayList<IImage>(mImages);
			}
			int size = arr.size();
			for (int i = 0; i < size; i++) {
				if (!isRunning()) return false;
				IImage image = arr.get(i);
				if (isLoadable(HD, i)) {
					image.setDefinition(HD);
				} else if (isLoadable(LD, i)) {
					image.setDefinition(LD);
				} else if (isLoadable(TN, i)) {
					image.setDefinition(TN);
				} else {
					image.setDefinition(NONE);
				}
			}
		}
		return true;
	}

	/**
	 * Gets the list of all IImage indexes, ordered outward from #mCurrent.
	 * <p>The side visited first at each step depends on #mInverted.</p>
	 * @return A list of IImage indexes in loading order.
	 */
	public Integer[] getSortedImageIndexList() {
		ArrayList<Integer> arr = new ArrayList<Integer>();
		synchronized (mImages) {
			int size = mImages.size();
			// Keeps going while either side is still in range, so every index appears exactly
			// once. For example, with mCurrent 2 and size 5 this gives 2, 3, 1, 4, 0, or 2, 1, 3,
			// 0, 4 when inverted.
			for (int k = 0; (mCurrent - k >= 0 || mCurrent + k < size); k++) {
				if (this.isInverted()) {
					if (k != 0 && mCurrent - k >= 0) {
						arr.add(mCurrent - k);
					}
					if (mCurrent + k < size) {
						arr.add(mCurrent + k);
					}						
				} else {
					if (mCurrent + k < size) {
						arr.add(mCurrent + k);
					}
					if (k != 0 && mCurrent - k >= 0) {
						arr.add(mCurrent - k);
					}
				}
			}

		}

		return arr.toArray(new Integer[arr.size()]);
	}

	public boolean isLoadable(String definition, int index) {
		if (mLoadableImages == null) {
			int rel = 0;
			// The window walks outward from mCurrent, one index per step. Not inverted it visits
			// offsets 0, +1, -1, +2, -2; inverted it visits 0, -1, +1, -2, +2. For example, with 3
			// loadable and mCurrent 5, indexes 5, 6 and 4 match, or 5, 4 and 6 when inverted.
			for (int i = 0, numLoadable = getNumLoadable(definition); i < numLoadable; i++) {
				if (this.isInverted()) {
					if (index == mCurrent + rel) return true;
					if (rel == 0) {
						rel = -1;
					} else if (rel < 0) {
						rel *= -1;
					} else if (rel > 0) {
						rel += 1;
						rel *= -1;
					}
				} else {					
					if (index == mCurrent + rel) return true;
					if (rel < 0) {
						rel *= -1;
						rel += 1;
					} else if (rel > 0) {
						rel *= -1;
					} else {
						rel += 1;
					}
				}
			}
		} else {
			synchronized (mLoadableImages) {
				return mLoadableImages.containsKey(definition) && (mLoadableImages.get(definition).indexOf(index) != -1);
			}
		}
		return false;
	}

	/**
	 * Sets the current image, if mLoadableImages is null, the n numbers of loaded images around the current (depends on mNumLoadable and isInverted()) will be calculated.
	 * <p>The manager will also be updated if requested.</p>
	 * @param current The index of the image to show.
	 * @param update If <code>true</code> update the image manager.
	 */
	public void setCurrent(int current, boolean update) {
		synchronized (mImages) {
			// Only the upper bound is clamped. On an empty list this yields -1.
			if (current >= mImages.size()) {
				current = mImages.size() - 1;
			}
		}
		mCurrent = current;
		if (update) {
			update();
		}
	}
	public void setCurrent(int current) {
		this.setCurrent(current, true);
	}

	public int getCurrent() {
		return mCurrent;
	}

	public void addTask(Runnable runnable) {
		this.addTask(runnable, 0);
	}
	public void addTask(Runnable runnable, int timeout) {
		synchronized (mTasks) {
			mTasks.add(new ImageLoaderTask(runnable, timeout));
		}			
	}
	public void executeTasks() {
		synchronized (mTasks) {
			// Tasks whose delay has not elapsed yet stay queued for a later pass. A task that fails
			// is logged and dropped, like one that ran.
			Iterator<ImageLoaderTask> iterator = mTasks.iterator();
			while (iterator.hasNext()) {
				ImageLoaderTask task = iterator.next();
				if (task.canRun()) {
					iterator.remove();
					try {
						task.run();
					} catch (Throwable e) {
						Log.w(TAG, ExceptionFormatter.getStackTrace(e));
					}
				}
			}
		}
	}

	public void clear() {
		synchronized (sManagers) {
			if (sManagers.contains(this)) {
				sManagers.remove(this);
			}
		}
		// Unregistering first keeps the loader thread from picking this manager up again. If it
		// was the last manager, the thread stops.
		mCurrent = -1;
		synchronized (mImages) {
			for (IImage image : mImages) {
				image.clear();
			}
			mImages.clear();
		}
	}

	/**
	 * Requests all the images to update their displayed image.
	 * @param force Passed on to each image view's bitmap update.
	 */
	public void updateImages(boolean force) {
		ArrayList<IImage> images;
		synchronized (mImages) {
			images = new ArrayList<IImage>(mImages);
		}
		for (IImage image : images) {
			if (image.getImageView() != null) {
				((ImageViewBase)image.getImageView()).updateBitmap(force);
			}
		}
	}

	public void updateImages() {
		this.updateImages(false);
	}

	public void pause() {
		if (!mPaused) {
			mPaused = true;
		}
	}

	public void resume() {
		if (mPaused) {
			mPaused = false;
		}
	}

	public boolean isRunning() {
		return !mPaused;
	}

	protected static class ImageLoaderTask {
		private static int sTaskId = 1;

		private Runnable mRunnable = null;
		private long mTime = 0;
		@SuppressWarnings("unused") private int mId;

		protected ImageLoaderTask(Runnable runnable, int timeout) {
			super();
			mRunnable = runnable;
			mId = sTaskId++;					
			// Deadline in milliseconds. A timeout of 0 lets the task run on the next loader pass.
			mTime = new Date().getTime() + timeout;					
		}

		protected boolean canRun() {
			long time = new Date().getTime();
			return time >= mTime;
		}

		protected void run() {
			mRunnable.run();
		}
	}
	
	public static ImageManager[] getManagers() {
		synchronized (sManagers) {			
			return sManagers.toArray(new ImageManager[sManagers.size()]);
		}
	}

	/** Implementation of {@link Runnable} updating the registered managers and running their pending tasks */
	public static class ImageLoader implements Runnable {

		/** Loops over the registered managers until none is left */
		@Override
		public void run() {

			// Slightly below the default priority.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);

			int size;
			synchronized (sManagers) {
				size = sManagers.size();				
			}

			// Runs until no manager is registered. It then clears sThread, so the next manager
			// created starts a new loader thread.
			while (size != 0) {
				for (int i = 0; i < size; i++) {
					try {
						ImageManager manager = null;
						synchronized (sManagers) {
							manager = sManagers.get(i);
						}

						// Paused managers skip the update, but their queued tasks still run below.
						if (manager.mShouldUpdate && manager.isRunning()) {
							try {
								if (manager.doUpdate()) {
									manager.mShouldUpdate = false;
								}
							} catch (Throwable e) {
								Log.w(TAG, ExceptionFormatter.getStackTrace(e));
							}
						}

						synchronized (manager.mTasks) {
							if (manager.mTasks.size() != 0) {
								manager.executeTasks();
							}
						}

					} catch (Throwable e) {						
						// Any failure, such as an index gone stale because a manager was removed
						// during the pass, ends this pass. The manager count is then read again.
						break;
					}

				}

				synchronized (sManagers) {
					size = sManagers.size();
				}
			}

			sThread = null;
		}

	}
}
