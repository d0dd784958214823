/*
 * Robolectric tests of AsciiLayout and AsciiLayoutEngine, which read a grid drawn in ASCII. The
 * grid has an optional first line of column sizes, boxes with a key inside, row names after a
 * row's right edge, and name=size lines below that set row heights. The first test measures and
 * lays out keyed views at two widths. The others ask the engine directly for the rectangles of a
 * given area.
 */
package com.evdarix.api.util.layout.ascii;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Views placed from an ASCII grid: column header, row sizes, spans, tag lines, a row of two lines, and a resize. */
@RunWith(RobolectricTestRunner.class)
public class AsciiLayoutTest {

	/**
	 * The header max(25%,120) sizes the first column, a's box, as the larger of a quarter of the
	 * width and 120 pixels. The line foot=40 sets the height of the row named foot.
	 */
	private static final String[] ART = {
		"max(25%,120)",
		"+---+-------+",
		"| a | b     |",
		"+---+-------+",
		"| c         | foot",
		"+-----------+",
		"foot=40"
	};

	@Test
	public void keyedViewsTakeTheirGridRectanglesAndFollowAResize() {
		View a = new View(RuntimeEnvironment.getApplication());
		View b = new View(RuntimeEnvironment.getApplication());
		View c = new View(RuntimeEnvironment.getApplication());
		// Views follow their keys as alternating arguments.
		AsciiLayout layout = new AsciiLayout(RuntimeEnvironment.getApplication(), ART, "a", a, "b", b, "c", c);

		// 400 wide: the first column is max(100, 120); the row "foot" is 40 high, the other row takes the rest
		layOut(layout, 400, 300);
		// 300 high minus the 40 for foot leaves 260 for the first row.
		assertBounds(a, 0, 0, 120, 260);
		assertBounds(b, 120, 0, 400, 260);
		assertBounds(c, 0, 260, 400, 300);

		// 800 wide: 25 % now wins
		layOut(layout, 800, 300);
		assertBounds(a, 0, 0, 200, 260);
		assertBounds(b, 200, 0, 800, 260);
		assertBounds(c, 0, 260, 800, 300);
	}

	@Test
	public void autoTracksShareWhatFixedTracksLeave() {
		// The header's 50% sits above the third column. x spans two columns and two rows, and the
		// first row is named by its height, 30.
		AsciiLayoutEngine engine = new AsciiLayoutEngine(new String[] {
			"         50%     ",
			"+---+---+---+---+",
			"| x     | y | z | 30",
			"+       +---+---+",
			"|       | w     |",
			"+-------+-------+"
		});
		// run takes left, top, right and bottom, so the area is 400 by 100 starting at 10, 20.
		java.util.Map<String, AsciiLayoutEngine.Rect> rects = engine.run(10, 20, 410, 120);
		// 400 wide: the third column is 50 % (200), the three others share the 200 left;
		// x spans two columns and two rows, w two columns
		assertRect(rects.get("x"), 10, 20, 143, 120);
		// The first row is 30 high (20 to 50), and the second takes the 70 left. The three shared
		// columns get about 66.7 each, so x ends at 143, y takes 200 up to 343, and z gets the
		// remaining 67 up to 410.
		assertRect(rects.get("y"), 143, 20, 343, 50);
		assertRect(rects.get("z"), 343, 20, 410, 50);
		assertRect(rects.get("w"), 143, 50, 410, 120);
	}

	private static void layOut(AsciiLayout layout, int width, int height) {
		// Exact measure specs set the size, as a parent would before calling layout.
		layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		layout.layout(0, 0, width, height);
	}

	private static void assertBounds(View view, int left, int top, int right, int bottom) {
		// each view sits in its own container, placed at the layout's origin
		View container = (View) view.getParent();
		assertEquals(0, container.getLeft());
		assertEquals(left, view.getLeft());
		assertEquals(top, view.getTop());
		assertEquals(right, view.getRight());
		assertEquals(bottom, view.getBottom());
	}

	private static void assertRect(AsciiLayoutEngine.Rect rect, int left, int top, int right, int bottom) {
		// Comparing one joined string shows all four edges in a failure message.
		assertEquals(left + "," + top + "," + right + "," + bottom, rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);
	}

	@Test
	public void aRowTwoLinesHighIsOneRowAndBlankLinesAroundTheTagsAreSkipped() {
		// The row head is two text lines high but one grid row. The empty and blank lines among
		// the size lines are skipped, and "unused" names no row.
		AsciiLayoutEngine engine = new AsciiLayoutEngine(new String[] {
			"+-------+",
			"| top   | head",
			"|       |",
			"+-------+",
			"| body  |",
			"+-------+",
			"",
			"head=30",
			"  ",
			"unused=1"
		});
		java.util.Map<String, AsciiLayoutEngine.Rect> rects = engine.run(0, 0, 100, 100);
		// head=30 gives the first row 30 of the 100, and body takes the remaining 70.
		assertRect(rects.get("top"), 0, 0, 100, 30);
		assertRect(rects.get("body"), 0, 30, 100, 100);
	}
}
