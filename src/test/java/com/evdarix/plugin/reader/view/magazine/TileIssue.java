/*
 * Test helpers that open the magazine reader on a real served issue. unpack copies a release
 * folder of the stub server into a directory. standIntent turns that folder into the launch intent
 * the stand would build. open starts ReaderApp with it and runs the main looper until the first
 * page group has a width. The other helpers act on the running activity: magazine finds the
 * controller view, groups prints the strip's page indexes for assertions, pass moves the main
 * looper's clock, and tap sends a touch.
 */
package com.evdarix.plugin.reader.view.magazine;

import static com.evdarix.plugin.stand.StandTestSupport.find;
import static com.evdarix.plugin.stand.StandTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.HexBin;
import com.evdarix.foundation.Release;
import com.evdarix.plugin.reader.ReaderApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/** The stub server's releases unpacked into a folder, and its tile issue opened in ReaderApp as the stand opens it. */
public final class TileIssue {

    private TileIssue() {
    }

    /** Copies the named release folder of the server's data (stubs/data/releases/name) into dir. */
    public static File unpack(String name, File dir) throws IOException {
        // The path is relative, so it resolves against the test's working directory. Files.walk
        // visits the source folder itself before its contents, so every parent folder exists
        // before a file is copied into it.
        Path source = new File("stubs/data/releases", name).toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // For the source folder itself the relative path is empty, so target is dir.
                // Resolving through toString builds the path on dir's own file system.
                Path target = dir.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy with no options throws if target already exists, so dir must not
                    // already hold these files.
                    Files.copy(path, target);
                }
            }
        }
        return dir;
    }

    /** The intent StandPlugin.onReadIssue builds for a downloaded issue. */
    public static Intent standIntent(File release) {
        return standIntent(new ReaderApp.Intent(RuntimeEnvironment.getApplication(), ReaderApp.class), release);
    }

    /** The intent given, with the data and extras StandPlugin.onReadIssue gives for a downloaded issue. */
    public static <T extends Intent> T standIntent(T intent, File release) {
        // Random app and user values give each call a new context. The same context's app and usr
        // bytes go into the extras, so the intent carries the identity the Release was opened
        // with.
        Foundation.FoundationContext ctx = Foundation.createContext(null, Foundation.toApp("" + Math.random()), Foundation.toUsr("" + Math.random()));
        Release r = new Release(ctx, Uri.parse("file://" + release.getAbsolutePath()));
        // Takes the first product of the manifest, so a manifest with no products makes this throw
        // ArrayIndexOutOfBoundsException.
        intent.setData(Uri.parse(r.getPath() + "?product=" + r.getManifest().getProducts()[0].getHref()));
        intent.putExtra("app", HexBin.encode(ctx.getApp()));
        intent.putExtra("usr", HexBin.encode(ctx.getUsr()));
        return intent;
    }

    /**
     * Starts ReaderApp with the intent and waits until its pages are laid out. The main thread's
     * animation clock keeps the last time of the previous test, later than this test's clock: a
     * page scroll started from it would never end, so it starts afresh.
     */
    static ActivityController<ReaderApp> open(Intent intent) throws Exception {
        ((ThreadLocal<?>) ReflectionHelpers.getStaticField(AnimationUtils.class, "sAnimationState")).remove();
        // setup() drives the activity through create, start and resume before the pages are polled
        // for.
        final ActivityController<ReaderApp> controller = Robolectric.buildActivity(ReaderApp.class, intent).setup();
        waitFor("the pages", new Callable<Boolean>() {
            public Boolean call() {
                List<PageGroupView> groups = find(controller.get().getWindow().getDecorView(), PageGroupView.class);
                // A width above zero means layout has run. An empty list, before the pages are
                // added, keeps the wait going.
                return !groups.isEmpty() && groups.get(0).getWidth() > 0;
            }
        });
        return controller;
    }

    static MagazineViewController magazine(ReaderApp app) {
        // get(0) throws when the window holds no MagazineViewController, so it is only called
        // after open has returned.
        return find(app.getWindow().getDecorView(), MagazineViewController.class).get(0);
    }

    /** The page indexes of each page group, in strip order, e.g. "[0][1, 2]". */
    static String groups(MagazineViewController magazine) {
        // Starts empty, so a magazine with no page groups gives "".
        String result = "";
        for (PageGroupView group : find(magazine, PageGroupView.class)) {
            List<Integer> indexes = new ArrayList<Integer>();
            for (PageView page : group.getPageViews())
                indexes.add(page.getPage().getIndex());
            // Each group's list is appended through List.toString. Groups of page 0 and of pages 1
            // and 2 give "[0]" then "[1, 2]".
            result += indexes;
        }
        return result;
    }

    /** Lets the main looper's clock run on, as time passes for the user. */
    static void pass(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger down and up at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        // Both events share the same down time. The up event is stamped 50 ms later, but the clock
        // itself is not moved between them.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
