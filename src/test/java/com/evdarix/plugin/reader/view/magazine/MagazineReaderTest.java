/*
 * Robolectric tests that open the unpacked "tile" issue in ReaderApp and drive it as a user would.
 * They cover page groups in each orientation, the go-to-page dialog, double-tap, drag and pinch
 * zoom, the web summary's links, starting through ReaderPlugin's launcher with its listener, and
 * back. The helpers feed touch events straight to the page strip or its gesture detector, read by
 * reflection. They then read the group's zoom and translation back from its animation, and poll
 * until the tiles reload at the expected width. Listener tests check which positions and pages are
 * reported and that finish is the last thing heard after the activity is destroyed.
 */
package com.evdarix.plugin.reader.view.magazine;

import static com.evdarix.plugin.reader.view.magazine.TileIssue.groups;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.magazine;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.open;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.pass;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.standIntent;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.unpack;
import static com.evdarix.plugin.stand.StandTestSupport.find;
import static com.evdarix.plugin.stand.StandTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.SeekBar;

import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.Release;
import com.evdarix.old.reader.IReaderListener;
import com.evdarix.old.reader.summary.SummaryViewBase;
import com.evdarix.plugin.reader.IReaderAppListener;
import com.evdarix.plugin.reader.ReaderApp;
import com.evdarix.plugin.reader.ReaderPlugin;
import com.evdarix.plugin.reader.lib.web.HtmlData;
import com.evdarix.plugin.video.VideoViewWithFullScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The tile issue read in ReaderApp: pages, zoom and pan, go to page, web summary, launcher, back and leave. */
@RunWith(RobolectricTestRunner.class)
public class MagazineReaderTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Requires both the position and a group view near it, so callers can use
     * getClosestPageGroupView right after.
     */
    private static void waitForPosition(final MagazineViewController magazine, final int index) throws Exception {
        waitFor("page " + index, new Callable<Boolean>() {
            public Boolean call() {
                return magazine.getPosition() == index && magazine.getClosestPageGroupView() != null;
            }
        });
    }

    @Test
    public void pagesShowInBothOrientationsAndGoToPageMoves() throws Exception {
        ActivityController<ReaderApp> controller = open(standIntent(unpack("tile", mFolder.getRoot())));
        ReaderApp app = controller.get();
        final MagazineViewController magazine = magazine(app);

        // portrait: one page a group, the last one too although the count is odd
        assertEquals("[0][1][2]", groups(magazine));
        assertEquals(0, magazine.getPosition());

        // "+land" adds landscape to the current qualifiers, and configurationChange hands the new
        // configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
        waitFor("the landscape groups", new Callable<Boolean>() {
            public Boolean call() {
                // In landscape the first page stays alone and the other pages pair up.
                return groups(magazine).equals("[0][1, 2]");
            }
        });

        // options menu "Go to page": a slider and a cancel button
        RoboMenu menu = new RoboMenu(app);
        assertTrue(app.onCreateOptionsMenu(menu));
        assertTrue(app.onPrepareOptionsMenu(menu));
        ((RoboMenuItem) menu.getItem(0)).click();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar slider = find(dialog.getWindow().getDecorView(), SeekBar.class).get(0);
        slider.setProgress(70);
        // The listener is called by hand because setProgress alone does not commit a move. The
        // call closes the dialog and moves the magazine.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertFalse(dialog.isShowing());
        waitForPosition(magazine, 2);
        // Position 2 lands in the landscape group [1, 2], whose first page has index 1.
        assertEquals(1, magazine.getClosestPageGroupView().getFirstPage().getIndex());

        ((RoboMenuItem) menu.getItem(0)).click();
        dialog = ShadowDialog.getLatestDialog();
        // The first Button in the dialog is the cancel button.
        Button cancel = find(dialog.getWindow().getDecorView(), Button.class).get(0);
        assertEquals("Annuler", cancel.getText().toString());
        cancel.performClick();
        assertFalse(dialog.isShowing());
        // Cancel leaves the position where it was.
        assertEquals(2, magazine.getPosition());
    }

    /** Two taps 100 ms apart, as the page strip's gesture detector sees them, then the zoom's 100 ms wait and 250 ms run. */
    private static void doubleTap(GestureDetector detector) {
        long now = SystemClock.uptimeMillis();
        // The loop runs twice, at now and at now + 100. Each tap is a down at t and an up 50 ms
        // later, all at 100, 100.
        for (long t = now; t <= now + 100; t += 100) {
            detector.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            detector.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        // 500 ms covers the zoom's 100 ms wait and its 250 ms run.
        pass(500);
    }

    /** The scale and translation the group is drawn with: {scale, x, y}. */
    private static float[] shown(PageGroupView group) {
        Transformation transformation = new Transformation();
        group.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // Matrix values 0, 2 and 5 are the x scale, x translation and y translation.
        return new float[] {values[0], values[2], values[5]};
    }

    private static void waitForTilesWide(final PageGroupView group, final int width) throws Exception {
        waitFor("tiles " + width + " wide", new Callable<Boolean>() {
            public Boolean call() {
                // An empty list passes the loop but fails the size check below.
                List<TileView> tiles = find(group, TileView.class);
                for (TileView tile : tiles)
                    if (tile.getBitmap() == null || tile.getBitmap().getWidth() != width)
                        return false;
                // Exactly four tiles, all with a bitmap of the given width, and a visible tile
                // set.
                return tiles.size() == 4 && find(group, TileSetView.class).get(0).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Two fingers on the page strip at y 200, at the pairs of xs in turn: down, second down, a move in place (the adapter
     * takes a new kind of event as its start), then a move to each next pair; ends in a cancel.
     */
    private static void twoFingers(View strip, float... xs) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].y = 200;
        }
        // The second action is a pointer down for pointer index 1, shifted into the action bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT};
        // For three pairs this sends five events. Step 0 is a down with one pointer at the first
        // pair, step 1 the second finger's down, step 2 a move still at the first pair, and steps
        // 3 and 4 moves to the second and third pairs.
        for (int i = 0; i < xs.length / 2 + 2; i++) {
            coords[0].x = xs[Math.max(i - 2, 0) * 2];
            coords[1].x = xs[Math.max(i - 2, 0) * 2 + 1];
            strip.dispatchTouchEvent(MotionEvent.obtain(now, now, i < 2 ? actions[i] : MotionEvent.ACTION_MOVE, i == 0 ? 1 : 2,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Cancel ends the gesture without a finger up, so the strip does not start its snap
        // scroll.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        pass(20);
    }

    @Test
    public void doubleTapZoomsInOnFullTilesDragPansZoomsBackOutAndPinchZoomsInAndOut() throws Exception {
        MagazineViewController magazine = magazine(open(standIntent(unpack("tile", mFolder.getRoot()))).get());
        PageGroupView group = magazine.getClosestPageGroupView();
        // The page strip's gesture detector, read by reflection, so taps can be fed to it
        // directly.
        GestureDetector detector = ReflectionHelpers.getField(magazine, "mGestureDetector");
        // at zoom 1 the 96 px tiles are stretched to their 159 px boxes (the low-res page is smaller)
        waitForTilesWide(group, 159);

        // double tap: half the largest zoom (768 page units × 1.8 over 318 px), the tiles reload at full size
        doubleTap(detector);
        // 768 × 1.8 / 318 = 4.347, the largest zoom, and half of it is about 2.174.
        float zoom = 768 * 1.8f / 318 / 2;
        assertEquals(zoom, group.getZoom(), 0.001f);
        assertEquals(zoom, shown(group)[0], 0.001f);
        // Zooming around the tap point keeps x 100 fixed: 100 − 100 × 2.174 ≈ −117.4.
        assertEquals(100 - 100 * zoom, shown(group)[1], 0.001f);
        waitForTilesWide(group, 96);

        // a finger drags on the page strip: the first move only starts the drag, the second pans (the
        // gesture ends in a cancel: a finger up would also start the strip's snap scroll)
        View strip = ReflectionHelpers.getField(magazine, "mScrollView");
        long now = SystemClock.uptimeMillis();
        // The drag goes from 180, 190 to 150, 170, a pan of −30 in x and −20 in y. The y
        // translation also starts at 100 − 100 × zoom because the tap was at y 100.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 200, 200}, {MotionEvent.ACTION_MOVE, 180, 190}, {MotionEvent.ACTION_MOVE, 150, 170},
                {MotionEvent.ACTION_CANCEL, 150, 170}};
        for (int[] move : moves)
            assertTrue(strip.dispatchTouchEvent(MotionEvent.obtain(now, now, move[0], move[1], move[2], 0)));
        pass(20);
        assertEquals(100 - 100 * zoom - 30, shown(group)[1], 0.001f);
        assertEquals(100 - 100 * zoom - 20, shown(group)[2], 0.001f);
        // Panning a zoomed page must not turn the page.
        assertEquals(0, magazine.getPosition());

        // double tap to the largest zoom, and again back to 1: the group is drawn as laid out
        doubleTap(detector);
        // The second double tap reaches the largest zoom, twice the first.
        assertEquals(2 * zoom, shown(group)[0], 0.001f);
        doubleTap(detector);
        assertEquals(1, group.getZoom(), 0);
        assertEquals(0, group.getTranslateX(), 0);
        // Back at zoom 1 the translation is zero and the animation is cleared.
        assertNull(group.getAnimation());
        waitForTilesWide(group, 159);

        // two fingers spread from 100 to 180 px apart: zoom 1.8 around their middle; pinched back: zoom 1
        twoFingers(strip, 150, 250, 130, 270, 110, 290);
        assertEquals(1.8f, group.getZoom(), 0.001f);
        assertEquals(1.8f, shown(group)[0], 0.001f);
        assertEquals(200 - 200 * 1.8f, shown(group)[1], 0.001f);
        // The same pairs in reverse pinch the fingers back to 100 px apart, and the zoom returns
        // to 1.
        twoFingers(strip, 110, 290, 130, 270, 150, 250);
        assertEquals(1, group.getZoom(), 0);
    }

    @Test
    public void webSummaryShowsAndItsLinksGoToPagesAndEnrichments() throws Exception {
        File release = unpack("tile", mFolder.getRoot());
        ActivityController<ReaderApp> controller = open(standIntent(release));
        ReaderApp app = controller.get();
        MagazineViewController magazine = magazine(app);

        SummaryViewBase summary = find(magazine, SummaryViewBase.class).get(0);
        // The summary is loaded from its HTML with the summary folder's index.html as base URL, so
        // its relative links resolve inside the release.
        assertEquals("file://" + release.getAbsolutePath() + "/magazine/summary/index.html",
                shadowOf(summary).getLastLoadDataWithBaseURL().baseUrl);

        // The leafmode link is handled by the app, removes the summary and goes to page index 1.
        assertTrue(shadowOf(summary).getWebViewClient().shouldOverrideUrlLoading(summary, "evdarix://reader/leafmode/1"));
        assertNull(summary.getParent());
        waitForPosition(magazine, 1);

        // back shows the summary again
        app.onBackPressed();
        assertSame(magazine, summary.getParent());
        assertFalse(app.isFinishing());

        // The video link's relative path resolves under the release's magazine folder.
        assertTrue(shadowOf(summary).getWebViewClient().shouldOverrideUrlLoading(summary, "evdarix://reader/video?resources/video.mp4"));
        VideoViewWithFullScreen video = find(magazine, VideoViewWithFullScreen.class).get(0);
        assertEquals(release.getAbsolutePath() + "/magazine/resources/video.mp4", shadowOf(video).getVideoURIString());

        // The catalog link leaves the reader.
        assertTrue(shadowOf(summary).getWebViewClient().shouldOverrideUrlLoading(summary, "evdarix://catalog"));
        assertTrue(app.isFinishing());
    }

    @Test
    public void launcherOpensTheReaderAtItsPositionAndReportsPositionAndFinish() throws Exception {
        File release = unpack("tile", mFolder.getRoot());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A context for the caller activity with app "a" and user "u", from which the release is
        // built.
        Foundation.FoundationContext ctx = Foundation.createContext(caller, Foundation.toApp("a"), Foundation.toUsr("u"));
        Release r = new Release(ctx, Uri.parse("file://" + release.getAbsolutePath()));
        final List<String> heard = new ArrayList<String>();
        assertTrue(ReaderPlugin.canHandleRelease(r));

        // setPosition(2) lands the magazine on index 1, while the listener hears "position 2", so
        // the launcher's positions count from one.
        ReaderPlugin.open(ctx, r).setPosition(2).setListener(new IReaderAppListener() {
            public void onChangePosition(int position) {
                heard.add("position " + position);
            }

            public void onChangeZoom(float zoom) {
            }

            public void onFinish() {
                heard.add("finish");
            }
        }).start();

        // The launcher starts the reader from the caller activity, and the test then opens that
        // recorded intent itself.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertNotNull(started);
        ActivityController<ReaderApp> controller = open(started);
        ReaderApp app = controller.get();
        waitForPosition(magazine(app), 1);
        assertTrue(heard.contains("position 2"));

        // nothing over the pages: back leaves the reader
        app.onBackPressed();
        assertTrue(app.isFinishing());
        // Destroying the activity makes the listener hear finish last.
        controller.pause().stop().destroy();
        assertEquals("finish", heard.get(heard.size() - 1));
    }

    @Test
    public void boxesShowBesideABoxFileNotNamedByItsPage() throws Exception {
        File release = unpack("tile", mFolder.getRoot());
        File boxes = new File(release, "magazine/content/boxes");
        // A second box file whose name does not match its page must not stop the page's boxes from
        // showing.
        Files.copy(new File(boxes, "001.plist").toPath(), new File(boxes, "001 copie.plist").toPath());
        final MagazineViewController magazine = magazine(open(standIntent(release)).get());
        waitFor("the first page's boxes", new Callable<Boolean>() {
            public Boolean call() {
                return !find(magazine, BoxView.class).isEmpty();
            }
        });
    }

    @Test
    public void aReaderListenerInTheIntentHearsPagesAndFinish() throws Exception {
        final List<String> heard = new ArrayList<String>();
        ReaderApp.Intent intent = standIntent(new ReaderApp.Intent(RuntimeEnvironment.getApplication(), ReaderApp.class), unpack("tile", mFolder.getRoot()));
        // The listener travels as an intent extra, and its pages count from one, as "page 3" for
        // index 2 shows.
        intent.putExtra(ReaderApp.EXTRA_LISTENER, new IReaderListener() {
            public void onChangePage(int page) {
                heard.add("page " + page);
            }

            public void onChangeFontSize(float fontSize) {
            }

            public void onChangeParagraph(int paragraphId) {
            }

            public void onFinish() {
                heard.add("finish");
            }
        });
        ActivityController<ReaderApp> controller = open(intent);
        MagazineViewController magazine = magazine(controller.get());
        magazine.goToPage(2);
        waitForPosition(magazine, 2);
        assertTrue(heard.contains("page 3"));
        controller.pause().stop().destroy();
        assertEquals("finish", heard.get(heard.size() - 1));
    }

    @Test
    public void aClearedTileSetTakesALayoutAndAZoom() throws Exception {
        MagazineViewController magazine = magazine(open(standIntent(unpack("tile", mFolder.getRoot()))).get());
        PageGroupView group = magazine.getClosestPageGroupView();
        waitForTilesWide(group, 159);
        TileSetView tiles = find(group, TileSetView.class).get(0);
        // A cleared tile set laid out at 100 × 100 must still let a double tap reach half the
        // largest zoom.
        tiles.clear();
        tiles.layout(0, 0, 100, 100);
        doubleTap(ReflectionHelpers.<GestureDetector>getField(magazine, "mGestureDetector"));
        assertEquals(768 * 1.8f / 318 / 2, group.getZoom(), 0.001f);
    }

    @Test
    public void scriptsAndTagsWithDollarsAndBackslashesGoInAsGiven() {
        HtmlData data = new HtmlData("<html><head></head><body><p>x</p></body></html>");
        // The "$1" and the backslash-n in the script, and the "$" in the tag, must be copied
        // literally into the page.
        data.addJavascript("var price = \"$1\\n\";");
        data.addAfterTag("body", "<p>10 $</p>");
        // The script goes right after <head>, wrapped in a text/javascript script tag with
        // newlines. The added tag goes right after <body>, before the existing content.
        assertEquals("<html><head>\n<script type=\"text/javascript\">\nvar price = \"$1\\n\";\n</script>\n</head><body>\n<p>10 $</p>\n<p>x</p></body></html>",
                data.getData());
    }
}
