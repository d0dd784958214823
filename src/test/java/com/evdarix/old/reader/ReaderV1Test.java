/*
 * Runs the older reader, ReaderV1, on issues that TileIssue.unpack lays out in a temporary folder,
 * and launches them as the stand would through TileIssue.standIntent. The EPUB tests open
 * ReaderApp and check that it forwards to ReaderV1 and finishes. They then drive the chapter's
 * WebView by feeding it the alerts its script would raise and reading the HTML and javascript URLs
 * it loads. The material tests wait for decoded page bitmaps and turn pages by taps and swipes,
 * recording each turn through a listener passed in the intent. Other tests cover the evdarix state
 * relaunch, timer threads ending when the reader is left, and state restored after a stop.
 */
package com.evdarix.old.reader;

import static com.evdarix.plugin.reader.view.magazine.TileIssue.standIntent;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.unpack;
import static com.evdarix.plugin.stand.StandTestSupport.find;
import static com.evdarix.plugin.stand.StandTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.evdarix.old.graphics.EvdarixView;
import com.evdarix.old.graphics.SpinnerViewBase;
import com.evdarix.old.graphics.TiledView;
import com.evdarix.old.graphics.interactions.MultitouchGestureAdapter;
import com.evdarix.old.reader.epub.EpubViewBase;
import com.evdarix.plugin.reader.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The older reader on the stub server's issues, unpacked as the stand does it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderV1Test {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Sends what epub-functions.js reports through alert().
     */
    private static void alert(WebView view, String... messages) {
        for (String message : messages)
            shadowOf(view).getWebChromeClient().onJsAlert(view, "file:///", message, new JsResult(result -> { }) { });
    }

    private static String loadedPage(WebView view) {
        // The HTML last handed to loadDataWithBaseURL, which is how these chapters reach the view
        // rather than by URL.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static boolean hasText(View root, String text) {
        // Searches the whole tree under root through find and matches exact text only.
        for (TextView view : find(root, TextView.class))
            if (text.equals(view.getText().toString()))
                return true;
        return false;
    }

    private ReaderV1 openEpub() throws IOException {
        return openEpub(unpack("epub", new File(mFolder.getRoot(), "issue3103/release"))).get();
    }

    /**
     * Opens the EPUB issue unpacked in release as the stand does: ReaderApp, which hands it on to ReaderV1.
     */
    private ActivityController<ReaderV1> openEpub(File release) throws IOException {
        // ReaderApp must pass the same data and app extra on to ReaderV1 with
        // FLAG_ACTIVITY_FORWARD_RESULT, so that a result set by ReaderV1 reaches whoever started
        // ReaderApp, and ReaderApp must finish itself.
        Intent intent = standIntent(release);
        ReaderApp app = Robolectric.buildActivity(ReaderApp.class, intent).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderV1.class.getName(), next.getComponent().getClassName());
        assertEquals(intent.getData(), next.getData());
        assertEquals(intent.getStringExtra("app"), next.getStringExtra("app"));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(app.isFinishing());
        ActivityController<ReaderV1> reader = Robolectric.buildActivity(ReaderV1.class, next).setup();
        // Idling runs the work the reader posted while starting, so the WebView already holds the
        // first chapter when the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    @Test
    public void epubChapterIsLaidOutByTheScriptAndTurnsPagesAndChaptersFromItsAlerts() throws IOException {
        ReaderV1 reader = openEpub();
        View root = reader.getWindow().getDecorView();
        WebView view = find(root, WebView.class).get(0);

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        assertTrue(page.baseUrl, page.baseUrl.endsWith("/issue3103/release/book/OEBPS/chap1.xhtml"));
        assertTrue(page.data.contains("Une bonne idée d'entreprise"));
        assertTrue(page.data.contains("function goToPage(page, duration)"));
        assertTrue(page.data.contains("#mltext"));
        // no zoom given: the default size
        assertTrue(page.data.contains("defaultFontSize=18.0"));

        // The alerts a laid-out chapter sends: a 320 px wide view, 4 pages in a 1280 px document,
        // page 1 current, then ready. After ready the reader applies the font size through a
        // javascript URL.
        alert(view, "event:innerWidth(320)", "event:pageCount(4)", "event:documentWidth(1280)",
                "event:closestPageIndex(1)", "event:progression(0,0,5000)", "event:finishScroll(1,4,0)", "event:ready");
        assertEquals("javascript:setFontSize(18.0);", shadowOf(view).getLastLoadedUrl());
        assertTrue(hasText(root, "Trouver son idée"));

        // a tap in the right quarter of the 320 px screen turns the page
        long now = SystemClock.uptimeMillis();
        ((EpubViewBase) view).onSingleTapConfirmed(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 10, 0));
        assertEquals("javascript:goToPage(2,250);", shadowOf(view).getLastLoadedUrl());

        // the blank last page reached going forward opens the next chapter at its first page
        alert(view, "event:closestPageIndex(3)", "event:progression(10000,10000,10000)", "event:finishScroll(3,4,1)");
        assertTrue(loadedPage(view).contains("Financer son projet"));
        // The next chapter reports 3 pages and settles on page 1, the first page after its blank
        // first page.
        alert(view, "event:pageCount(3)", "event:closestPageIndex(1)", "event:progression(0,0,10000)",
                "event:finishScroll(1,3,0)", "event:ready");
        assertTrue(hasText(root, "FIN"));

        // the blank first page reached going back opens the previous chapter at its last page
        alert(view, "event:closestPageIndex(0)", "event:progression(0,0,0)", "event:finishScroll(0,3,-1)");
        assertTrue(loadedPage(view).contains("Une bonne idée d'entreprise"));
        assertTrue(loadedPage(view).contains("defaultPageIndex=-2"));
    }

    @Test
    public void fontSizeAndTableOfContentsWorkOnceTheChapterIsReady() throws IOException {
        ReaderV1 reader = openEpub();
        WebView view = find(reader.getWindow().getDecorView(), WebView.class).get(0);
        // Before the chapter is ready the reader offers no menu.
        assertFalse(reader.onCreateOptionsMenu(new RoboMenu(reader)));
        alert(view, "event:innerWidth(320)", "event:pageCount(4)", "event:documentWidth(1280)",
                "event:closestPageIndex(1)", "event:progression(0,0,5000)", "event:finishScroll(1,4,0)", "event:ready");

        // a double tap from the default size goes to the largest
        long now = SystemClock.uptimeMillis();
        ((EpubViewBase) view).onDoubleTap(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 160, 10, 0));
        assertEquals("javascript:setFontSize(30.0);", shadowOf(view).getLastLoadedUrl());

        RoboMenu menu = new RoboMenu(reader);
        assertTrue(reader.onCreateOptionsMenu(menu));
        // "Sommaire" opens the contents dialog. Picking a chapter there loads it and dismisses the
        // dialog, as the last two assertions check.
        menu.findMenuItem("Sommaire").click();
        View toc = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(hasText(toc, "Trouver son idée"));
        for (TextView item : find(toc, TextView.class))
            if (item.getText().toString().equals("Financer son projet"))
                item.performClick();
        assertTrue(loadedPage(view).contains("Le plan de financement"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void waitForPages(final ViewGroup container, final int count) throws Exception {
        // The page bitmaps come from another thread, so waitFor polls until at least count pages
        // show, and assertEquals then rules out more than count.
        waitFor(count + " pages", () -> shownPages(container) >= count);
        assertEquals(count, shownPages(container));
    }

    private static int shownPages(ViewGroup container) {
        int shown = 0;
        // A page counts as shown only once its background view holds a bitmap, not merely because
        // the TiledView exists.
        for (TiledView page : find(container, TiledView.class))
            if (page.getBackgroundView().hasBitmap())
                shown++;
        return shown;
    }

    /**
     * Opens the tile issue's material product in ReaderV1; the pages it turns to go to pages.
     */
    private ReaderV1 openMaterial(final List<Integer> pages) throws IOException {
        // ReaderV1.Intent takes the listener as an Object extra, and each turn reported through
        // onChangePage is appended to pages in order.
        ReaderV1.Intent intent = standIntent(new ReaderV1.Intent(RuntimeEnvironment.getApplication(), ReaderV1.class),
                unpack("tile", new File(mFolder.getRoot(), "issue3101/release")));
        intent.putExtra("listener", (Object) new BaseReaderListener() {
            @Override
            public void onChangePage(int page) {
                pages.add(page);
            }
        });
        return Robolectric.buildActivity(ReaderV1.class, intent).setup().get();
    }

    private static ViewGroup pageContainer(ReaderV1 reader) {
        // The first child of the content frame is the page container that the material tests
        // inspect.
        return (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void materialProductShowsItsPageBitmapsAndTurnsPages() throws Exception {
        final List<Integer> pages = new ArrayList<Integer>();
        ReaderV1 reader = openMaterial(pages);
        ViewGroup container = pageContainer(reader);

        // the pages are decoded on the getter's thread and handed back through the main looper:
        // the first page and the next one are shown
        waitForPages(container, 2);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Opening reports page 1 exactly once.
        assertEquals(Arrays.asList(1), pages);

        // a tap in the right quarter turns to the next page
        TiledView current = (TiledView) container.getChildAt(2);
        long now = SystemClock.uptimeMillis();
        current.onSingleTapConfirmed(current, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 10, 0));
        // A second of idling lets the turn finish so it can be reported before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(1, 2), pages);
        // After the turn a third page bitmap is shown.
        waitForPages(container, 3);
    }

    @Test
    public void evdarixStateRelaunchesTheReaderOnTheEvdarixView() {
        ReaderV1 reader = Robolectric.buildActivity(ReaderV1.class, new Intent()).setup().get();
        // The "evdarix" state finishes this reader and starts another, and building that started
        // intent shows an EvdarixView as the content.
        reader.onStateChange("evdarix");
        assertTrue(reader.isFinishing());
        ReaderV1 egg = Robolectric.buildActivity(ReaderV1.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        assertTrue(((ViewGroup) egg.findViewById(android.R.id.content)).getChildAt(0) instanceof EvdarixView);
    }

    /**
     * The alerts a chapter sends once it is laid out, shared by the later tests: 4 pages of 320 px
     * in a 1280 px document, settled on page 1, then ready.
     */
    private static final String[] READY = { "event:innerWidth(320)", "event:pageCount(4)", "event:documentWidth(1280)",
            "event:closestPageIndex(1)", "event:progression(0,0,5000)", "event:finishScroll(1,4,0)", "event:ready" };

    @Test
    public void epubWithAContentsEntryOutsideTheBookNamesItsChaptersAndShortAlertsPass() throws Exception {
        File release = unpack("epub", new File(mFolder.getRoot(), "issue3103/release"));
        // the contents start with a cover the book's manifest lacks
        Path toc = new File(release, "book/OEBPS/toc.ncx").toPath();
        // Puts a navPoint for cover.xhtml first in navMap, ahead of every existing entry. The
        // book's manifest does not list that file, and the reader must still name the book's own
        // chapters.
        Files.write(toc, new String(Files.readAllBytes(toc), StandardCharsets.UTF_8).replace("<navMap>", "<navMap><navPoint id=\"nav0\" "
                + "playOrder=\"0\"><navLabel><text>Couverture</text></navLabel><content src=\"cover.xhtml\"/></navPoint>")
                .getBytes(StandardCharsets.UTF_8));
        ReaderV1 reader = openEpub(release).get();
        View root = reader.getWindow().getDecorView();
        WebView view = find(root, WebView.class).get(0);

        // an alert shorter than "event:" is no event
        alert(view, "ok");
        alert(view, READY);
        assertTrue(hasText(root, "Trouver son idée"));

        RoboMenu menu = new RoboMenu(reader);
        assertTrue(reader.onCreateOptionsMenu(menu));
        menu.findMenuItem("Aller à...").click();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Trouver son idée"));
    }

    private static int timerThreads() {
        // Counts live threads named with the "Timer-" prefix that java.util.Timer gives its
        // threads, so the counts before and after the reader can be compared.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && thread.isAlive())
                count++;
        return count;
    }

    @Test
    public void epubViewIsCheckedOnTheMainThreadAndTheReaderEndsItsTimersWhenLeft() throws Exception {
        // Counted before opening, so the reader's own timers can be told apart from any already
        // running.
        final int timers = timerThreads();
        ActivityController<ReaderV1> controller = openEpub(unpack("epub", new File(mFolder.getRoot(), "issue3103/release")));
        WebView view = find(controller.get().getWindow().getDecorView(), WebView.class).get(0);
        alert(view, READY);

        // JavaScript turned off is turned on again by the view's check, which runs on the main thread
        view.getSettings().setJavaScriptEnabled(false);
        // The check has had time to run, yet the setting stays off until the main looper is idled,
        // which shows that the change is posted to the main thread rather than made on the timer's
        // thread.
        Thread.sleep(100);
        assertFalse(view.getSettings().getJavaScriptEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.getSettings().getJavaScriptEnabled());

        // left: the spinner's, the gesture adapter's and the view's timers end, and the check with them
        controller.pause().stop().destroy();
        // Polls until the count falls back to its starting value, within waitFor's limit.
        waitFor("the reader's timers to end", () -> timerThreads() <= timers);
        view.getSettings().setJavaScriptEnabled(false);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // With the timers gone, nothing turns JavaScript back on.
        assertFalse(view.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void epubReaderStoppedBeforeItsStateIsSavedComesBackAtItsChapterAndFontSize() throws Exception {
        ActivityController<ReaderV1> controller = openEpub(unpack("epub", new File(mFolder.getRoot(), "issue3103/release")));
        ReaderV1 reader = controller.get();
        WebView view = find(reader.getWindow().getDecorView(), WebView.class).get(0);
        alert(view, READY);
        long now = SystemClock.uptimeMillis();
        ((EpubViewBase) view).onDoubleTap(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 160, 10, 0));
        RoboMenu menu = new RoboMenu(reader);
        assertTrue(reader.onCreateOptionsMenu(menu));
        menu.findMenuItem("Sommaire").click();
        for (TextView item : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class))
            if (item.getText().toString().equals("Financer son projet"))
                item.performClick();
        alert(view, READY);

        // as from Android 9 on, the state is saved once the reader is stopped
        Bundle state = new Bundle();
        // The state is saved after stop and before destroy. The new activity is set up with that
        // bundle and the same intent.
        controller.pause().stop().saveInstanceState(state).destroy();
        ReaderV1 again = Robolectric.buildActivity(ReaderV1.class, controller.getIntent()).setup(state).get();
        String page = loadedPage(find(again.getWindow().getDecorView(), WebView.class).get(0));
        assertTrue(page.contains("Le plan de financement"));
        assertTrue(page.contains("defaultFontSize=30.0"));
    }

    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event goes through dispatchTouchEvent on the given root, so it reaches the touch
        // listener set on that root, as a real touch would.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void spreadOfTheLastTwoPagesEndsTheFlipsForward() throws Exception {
        List<Integer> pages = new ArrayList<Integer>();
        ReaderV1 reader = openMaterial(pages);
        waitForPages(pageContainer(reader), 2);
        View root = reader.getWindow().getDecorView();

        // taps in the right quarter: page 1 to the spread of pages 2 and 3, the last, then no further
        // (which page of the spread is heard of last is the tree's choice)
        for (int i = 0; i < 3; i++) {
            // x = 1200 is past 960, three quarters of 1280, so each tap asks to turn forward.
            touch(root, MotionEvent.ACTION_DOWN, 1200, 400);
            touch(root, MotionEvent.ACTION_UP, 1200, 400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(Arrays.asList(1, 2), pages.subList(0, 2));
        assertTrue(pages.toString(), Collections.max(pages) <= 3);
    }

    @Test
    public void quickSwipeLeftTurnsThePageStillAfterTheFingerStops() throws Exception {
        List<Integer> pages = new ArrayList<Integer>();
        ReaderV1 reader = openMaterial(pages);
        waitForPages(pageContainer(reader), 2);
        View root = reader.getWindow().getDecorView();
        // The root's touch listener is the gesture adapter, whose sampled horizontal speed the
        // loops below poll.
        MultitouchGestureAdapter adapter = (MultitouchGestureAdapter) shadowOf(root).getOnTouchListener();

        // a step that starts the drag, 115 px to the left within one sample of the speed, a pause of one more sample, lifted
        touch(root, MotionEvent.ACTION_DOWN, 250, 200);
        touch(root, MotionEvent.ACTION_MOVE, 245, 200);
        touch(root, MotionEvent.ACTION_MOVE, 130, 200);
        // Waits up to 5 s for the sampled speed to fall below -100, which shows the 115 px move
        // has been sampled.
        for (long end = System.currentTimeMillis() + 5000; adapter.getSpeedX() > -100 && System.currentTimeMillis() < end; )
            Thread.sleep(1);
        float fastest = adapter.getSpeedX();
        // Then waits up to 5 s for the next sample to change that speed while the finger stays
        // still, and only then lifts.
        for (long end = System.currentTimeMillis() + 5000; adapter.getSpeedX() == fastest && System.currentTimeMillis() < end; )
            Thread.sleep(1);
        touch(root, MotionEvent.ACTION_UP, 130, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page turns although the finger had stopped before the lift.
        assertEquals(Arrays.asList(1, 2), pages);
    }

    @Test
    public void spinnerClearedThenGivenABitmapTurnsAgain() {
        // Clearing an empty spinner, giving it a bitmap and clearing it again must all complete
        // without throwing, since the test asserts nothing else.
        SpinnerViewBase spinner = new SpinnerViewBase(Robolectric.buildActivity(ReaderV1.class, new Intent()).setup().get());
        spinner.clear();
        spinner.setImageBitmapResetBase(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), true);
        spinner.clear();
    }
}
