/*
 * Checks ImageViewBase and ImageManager under Robolectric. Setting the bitmap the view already
 * shows must leave that bitmap in place and not recycled. A task that throws in one manager must
 * not stop a task queued on another manager. Idling the main looper lets posted view work finish
 * before the assertions.
 */
package com.evdarix.api.view.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The resampling image view and its image managers: a bitmap set again, a failing loader task. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewBaseTest {

	@Test
	public void theBitmapShownSetAgainStaysDrawable() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageViewBase view = new ImageViewBase(activity);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
		view.setImageBitmap(bitmap);
		// Runs what the view posted to the main looper, so the first bitmap is fully in place
		// before it is set again.
		shadowOf(Looper.getMainLooper()).idle();

		// a refresh hands the view the bitmap it already shows
		view.setImageBitmap(bitmap);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(bitmap, view.getImageBitmap());
		assertFalse(bitmap.isRecycled());
	}

	@Test
	public void aFailingTaskIsDroppedAndTheNextManagersTasksStillRun() throws InterruptedException {
		final AtomicInteger failures = new AtomicInteger();
		// The second manager's task counts this down, and await returns false if that has not
		// happened within 10 seconds.
		final CountDownLatch ran = new CountDownLatch(1);
		ImageManager first = new ImageManager();
		first.addTask(new Runnable() {
			public void run() {
				failures.incrementAndGet();
				throw new IllegalStateException("no such tile");
			}
		});
		ImageManager second = new ImageManager();
		second.addTask(new Runnable() {
			public void run() {
				ran.countDown();
			}
		});
		try {
			assertTrue(ran.await(10, TimeUnit.SECONDS));
			assertEquals(1, failures.get());
		} finally {
			// Placed in finally so both managers are cleared even when an assertion above fails.
			first.clear();
			second.clear();
		}
	}
}
