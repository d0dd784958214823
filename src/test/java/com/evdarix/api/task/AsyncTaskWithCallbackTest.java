package com.evdarix.api.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskWithCallbackTest {

	@Test
	public void callbackRunsOnUiThreadAfterFailedTask() throws Exception {
		final AtomicBoolean ran = new AtomicBoolean();
		AsyncTaskWithCallback<Object, Object, Boolean> task = new AsyncTaskWithCallback<Object, Object, Boolean>(new Runnable() {
			public void run() {
				ran.set(Looper.myLooper() == Looper.getMainLooper());
			}
		}) {
			@Override
			protected Boolean doInBackground(Object... params) {
				return false;
			}
		};
		task.execute();
		assertFalse(task.get(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran.get());
	}
}
