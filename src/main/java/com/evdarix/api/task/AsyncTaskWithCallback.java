/*
 * Keeps a Runnable from construction until onPostExecute, which the AsyncTask machinery calls on
 * the UI thread after doInBackground returns. A null callback is allowed and is skipped.
 */
package com.evdarix.api.task;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs its callback on the UI thread once it is done, whatever the result.
 * The callback decides what success or failure means by asking the task or its owner.
 */
public abstract class AsyncTaskWithCallback<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private Runnable mCallback;

	public AsyncTaskWithCallback(Runnable callback)
	{
		mCallback = callback;
	}

	protected Runnable getCallback()
	{
		return mCallback;
	}

	/**
	 * AsyncTask calls onCancelled instead of this method for a cancelled task, so the callback
	 * does not run then.
	 */
	@Override
	protected void onPostExecute(Result result)
	{
		if (mCallback != null)
			mCallback.run();
	}
}
