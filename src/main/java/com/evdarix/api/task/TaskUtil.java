/*
 * Starts a new thread for each runnable it is given; no pool is used.
 */
package com.evdarix.api.task;

public class TaskUtil
{
	/**
	 * Runs the runnable on a new background thread.
	 */
	public static void executeAsync(Runnable runnable)
	{
		new Thread(runnable).start();
	}
}
