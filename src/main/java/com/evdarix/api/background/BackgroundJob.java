/*
 * Runs queued Runnables in insertion order on whichever thread runs this job, at background
 * priority, polling the queue until the activity is finishing.
 */
package com.evdarix.api.background;

import android.app.Activity;

import java.util.Vector;

public class BackgroundJob implements Runnable {
	private Activity mActivity = null;
	
	private Vector<Runnable> mRunnables = new Vector<Runnable>();

	public BackgroundJob(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); 
		while (!mActivity.isFinishing()) {
			Runnable r = null;
			if(mRunnables.size() > 0){
				// Vector is synchronized, so other threads may call addRunnable while this loop
				// runs.
				r = mRunnables.remove(0);
			}
			if (r != null) {
				r.run();
			}
		}
	}

	public void addRunnable(Runnable r) {
		mRunnables.add(r);
	}
}
