/*
 * Lays out a TouchImageView at 100 by 100 holding a 100 by 100 bitmap, zooms it to twice its size
 * and drags it. The test checks that saveScale and the isLeft and isRight edge flags follow the
 * zoom and the drag, and that forceScale(0) brings the scale back to 1.
 */
package com.evdarix.api.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

	@Test
	public void zoomedImageReportsReachedEdgeAndResets() {
		ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
		TouchImageView view = new TouchImageView(new Plugin(activity) {}, null, ImageView.ScaleType.FIT_CENTER, true);
		view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565));
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);

		view.forceScale(2);
		assertEquals(2f, view.saveScale, 0.001f);
		// At scale 2 the image is 200 px wide and centred, so 50 px is hidden on each side and
		// neither edge has been reached.
		assertFalse(view.isLeft || view.isRight);

		// Dragging right by more than the hidden 50 px stops at the image's left edge.
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// A 60 px drag to the right is more than the 50 px hidden on the left, so the image stops
		// at its left edge.
		view.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 110, 50, 0));
		assertTrue(view.isLeft);
		assertFalse(view.isRight);

		view.forceScale(0);
		assertEquals(1f, view.saveScale, 0.001f);
		// At scale 1 the image fits the view exactly, so both edges count as reached.
		assertTrue(view.isLeft && view.isRight);
	}
}
