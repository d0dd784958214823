/*
 * Lays out several of the library's views in Robolectric activities and checks their geometry and
 * state. The accordion test gives AccordionView an adapter with three red 50 px top bars and 300
 * px coloured contents. It then measures positions relative to the accordion with top. The
 * progress bar test checks the duration of fadeIn's animation. The strip test gives
 * HorizontalScrollableView two adapters in turn and checks that only the second one's items,
 * framed by spacers, are shown and answer taps.
 */
package com.evdarix.api.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.evdarix.api.view.progress.HorizontalProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library's views laid out: the accordion opening a section, colour views, the horizontal progress bar, the horizontal strip given a second adapter. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@Test
	public void tappingATopBarOpensItsSectionAndClosesTheOpenOne() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The adapter fills these arrays as it creates views, so the test can find each bar and
		// content afterwards.
		final View[] bars = new View[3];
		final View[] contents = new View[3];
		AccordionView accordion = new AccordionView(activity);
		accordion.setAdapter(new AccordionView.Adapter() {
			public int getCount() {
				return 3;
			}

			public Object getItem(int position) {
				return "title " + position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// The blue channel is 0x40 times position + 1 on opaque black, so position 0 gives
				// 0xff000040, which the last assertion checks.
				return contents[position] = new ColorView(activity, 0xff000000 | (0x40 * (position + 1)));
			}

			public View getTopBarView(int position, View convertView, ViewGroup parent) {
				return bars[position] = new ColorView(activity, 0xffff0000);
			}

			public int getTopBarHeight() {
				return 50;
			}

			public int getContentHeight() {
				return 300;
			}
		});
		activity.setContentView(accordion, new ViewGroup.LayoutParams(200, 600));
		shadowOf(Looper.getMainLooper()).idle();
		// the last section starts open
		assertEquals(2, accordion.getCurrent());
		// With section 2 open, the three bars stack at 0, 50 and 100 from the accordion's top.
		assertEquals(0, top(bars[0], accordion));
		assertEquals(50, top(bars[1], accordion));
		assertEquals(100, top(bars[2], accordion));

		// the section's content is loaded once the slide has ended
		((View) bars[0].getParent()).performClick();
		// A second of idling lets the slide finish before any position is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(0, accordion.getCurrent());
		// With section 0 open, bar 0 stays at 0 and its 300 px content runs from 50 to 350, which
		// puts bars 1 and 2 at 350 and 400.
		assertEquals(350, top(bars[1], accordion));
		assertEquals(400, top(bars[2], accordion));
		assertEquals(50, top(contents[0], accordion));
		assertEquals(300, contents[0].getHeight());
		assertEquals(200, contents[0].getWidth());
		assertEquals(0xff000040, ((ColorDrawable) contents[0].getBackground()).getColor());
	}

	@Test
	public void progressBarIsHorizontalAndFadesInForTheTimeGiven() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HorizontalProgressBar bar = new HorizontalProgressBar(activity);
		assertFalse(bar.isIndeterminate());
		bar.fadeIn(1000);
		assertEquals(1000, bar.getAnimation().getDuration());
	}

	/**
	 * Subtracts the ancestor's window y from the view's window y, giving the view's top relative
	 * to the ancestor whatever sits above it in the window.
	 */
	private static int top(View view, View ancestor) {
		int[] viewLocation = new int[2];
		int[] ancestorLocation = new int[2];
		view.getLocationInWindow(viewLocation);
		ancestor.getLocationInWindow(ancestorLocation);
		return viewLocation[1] - ancestorLocation[1];
	}

	@Test
	public void aSecondAdapterReplacesTheScrolledRowAndItsItemsAnswerTaps() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HorizontalScrollableView strip = new HorizontalScrollableView(activity);
		final List<Integer> taps = new ArrayList<Integer>();
		strip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				taps.add(position);
			}
		});
		strip.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		strip.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "c", "d", "e" }));
		activity.setContentView(strip);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, strip.getChildCount());
		// The strip's single child holds the row of items as its own first child.
		ViewGroup row = (ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
		// the spacers around the second adapter's three items
		assertEquals(5, row.getChildCount());
		assertEquals("d", ((TextView) row.getChildAt(2)).getText().toString());
		row.getChildAt(2).performClick();
		assertEquals("[1]", taps.toString());
		// After the tap the strip reports the tapped item as its selected item.
		assertEquals("d", strip.getSelectedItem());
	}
}
