/*
 * Checks BackgroundJob, run here as a Runnable on a plain thread. Three runnables queued before
 * the thread starts must run in order, none on the main looper, and the thread must end once the
 * activity finishes.
 */
package com.evdarix.api.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runnables run one after another, in the order given, on the job's own thread until the activity finishes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

	@Test
	public void runsQueuedRunnablesInOrderOffTheUiThread() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BackgroundJob job = new BackgroundJob(activity);
		final List<String> done = new CopyOnWriteArrayList<String>();
		// The latch lets the test wait for all three runnables. The CopyOnWriteArrayList is
		// written on the job's thread and read on the test's thread.
		final CountDownLatch latch = new CountDownLatch(3);
		for (final String name : new String[] { "a", "b", "c" }) {
			job.addRunnable(new Runnable() {
				public void run() {
					// A runnable run on the main looper is recorded with "@ui", which makes the
					// exact "[a, b, c]" below fail.
					done.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : ""));
					latch.countDown();
				}
			});
		}
		Thread thread = new Thread(job);
		thread.start();
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		assertEquals("[a, b, c]", done.toString());

		// the job's loop ends once the activity finishes
		activity.finish();
		// join waits at most 10 seconds; isAlive then tells whether the job's loop stopped.
		thread.join(10000);
		assertFalse(thread.isAlive());
	}
}
