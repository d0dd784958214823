/*
 * Drives VerticalScrollPager over a ScrollView that holds three 100 px rows in a 200 by 100
 * window, so each page is 100 px of scroll. The test asks for a page, releases a touch between
 * pages and flings upward. After each one, settle lets the snap run, and the test checks scrollY
 * and the pages reported to the listener. touch sends synthetic events straight to the pager's
 * onTouch, and the pager is stopped in finally.
 */
package com.evdarix.api.view.scroll;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Pages one scroll view high: a page asked for, a release between pages and an upward fling each snap to a page. */
@RunWith(RobolectricTestRunner.class)
public class VerticalScrollPagerTest {

	@Test
	public void snapsToPages() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScrollView scrollView = new ScrollView(activity);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < 3; i++) {
			content.addView(new View(activity), new LinearLayout.LayoutParams(200, 100));
		}
		scrollView.addView(content);
		// wider than high, so a page taken from the width would show
		activity.setContentView(scrollView, new ViewGroup.LayoutParams(200, 100));
		shadowOf(Looper.getMainLooper()).idle();

		final List<Integer> pages = new ArrayList<Integer>();
		VerticalScrollPager pager = new VerticalScrollPager(scrollView, content);
		pager.setListener(new IScrollListener() {
			public void onScrollStarted() {
			}

			public void onScrollFinished() {
			}

			public void onCurrentPageChange(int page) {
				pages.add(page);
			}
		});
		try {
			pager.setCurrentPage(2);
			settle();
			// Page 2 at 100 px per page gives a scrollY of 200.
			assertEquals(200, scrollView.getScrollY());

			// released at 130: the nearest page is 1
			scrollView.scrollTo(0, 130);
			long t = SystemClock.uptimeMillis();
			touch(pager, scrollView, t, 0, MotionEvent.ACTION_DOWN, 50);
			// Down and up at the same y, 50 ms apart, with no movement between them, so the pager
			// snaps from 130 to the nearest page: 130 / 100 rounds to 1, giving 100.
			touch(pager, scrollView, t, 50, MotionEvent.ACTION_UP, 50);
			settle();
			assertEquals(100, scrollView.getScrollY());

			// a quick upward swipe goes to the next page
			t = SystemClock.uptimeMillis();
			touch(pager, scrollView, t, 0, MotionEvent.ACTION_DOWN, 90);
			touch(pager, scrollView, t, 10, MotionEvent.ACTION_MOVE, 60);
			touch(pager, scrollView, t, 20, MotionEvent.ACTION_MOVE, 30);
			// The finger goes from 90 up to 20 within 30 ms. From page 1 this fast swipe lands on
			// page 2 at 200 instead of the nearest page.
			touch(pager, scrollView, t, 30, MotionEvent.ACTION_UP, 20);
			settle();
			assertEquals(200, scrollView.getScrollY());
			// One report per snap: 2 from setCurrentPage, 1 after the release and 2 after the
			// fling.
			assertEquals("[2, 1, 2]", pages.toString());
		} finally {
			pager.stop();
		}
	}

	private static void touch(VerticalScrollPager pager, View view, long down, long after, int action, float y) {
		// x is fixed at 50. down is the gesture's start time and after is added to give the event
		// time, so these offsets set how fast each gesture is.
		MotionEvent event = MotionEvent.obtain(down, down + after, action, 50, y, 0);
		pager.onTouch(view, event);
		// Events from obtain come from a shared pool and are handed back once the pager has seen
		// them.
		event.recycle();
	}

	private static void settle() {
		// past the 500 ms snap, then run the posted scroll step
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
