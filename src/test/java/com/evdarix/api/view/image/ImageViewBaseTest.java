package com.evdarix.api.view.image;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The resampling image view: bitmaps set again. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewBaseTest {

	@Test
	public void theBitmapShownSetAgainStaysDrawable() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageViewBase view = new ImageViewBase(activity);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
		view.setImageBitmap(bitmap);
		shadowOf(Looper.getMainLooper()).idle();

		// a refresh hands the view the bitmap it already shows
		view.setImageBitmap(bitmap);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(bitmap, view.getImageBitmap());
		assertFalse(bitmap.isRecycled());
	}
}
