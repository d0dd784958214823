package com.evdarix.plugin.reader.view.magazine;

import static com.evdarix.plugin.reader.view.magazine.TileIssue.find;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.groups;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.magazine;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.open;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.standIntent;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.unpack;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.waitFor;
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
import android.widget.Button;
import android.widget.SeekBar;

import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.Release;
import com.evdarix.old.reader.summary.SummaryViewBase;
import com.evdarix.plugin.reader.IReaderAppListener;
import com.evdarix.plugin.reader.ReaderApp;
import com.evdarix.plugin.reader.ReaderPlugin;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The tile issue read in ReaderApp: pages, go to page, web summary, launcher, back and leave. */
@RunWith(RobolectricTestRunner.class)
public class MagazineReaderTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private static void waitForPosition(final MagazineViewController magazine, final int index) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return magazine.getPosition() == index && magazine.getClosestPageGroupView() != null;
            }
        });
    }

    @Test
    public void pagesShowInBothOrientationsAndGoToPageMoves() throws Exception {
        ActivityController<ReaderApp> controller = open(standIntent(unpack(mFolder.getRoot())));
        ReaderApp app = controller.get();
        final MagazineViewController magazine = magazine(app);

        // portrait: one page a group, the last one too although the count is odd
        assertEquals("[0][1][2]", groups(magazine));
        assertEquals(0, magazine.getPosition());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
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
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertFalse(dialog.isShowing());
        waitForPosition(magazine, 2);
        assertEquals(1, magazine.getClosestPageGroupView().getFirstPage().getIndex());

        ((RoboMenuItem) menu.getItem(0)).click();
        dialog = ShadowDialog.getLatestDialog();
        Button cancel = find(dialog.getWindow().getDecorView(), Button.class).get(0);
        assertEquals("Annuler", cancel.getText().toString());
        cancel.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, magazine.getPosition());
    }

    @Test
    public void webSummaryShowsAndItsLinksGoToPagesAndEnrichments() throws Exception {
        File release = unpack(mFolder.getRoot());
        ActivityController<ReaderApp> controller = open(standIntent(release));
        ReaderApp app = controller.get();
        MagazineViewController magazine = magazine(app);

        SummaryViewBase summary = find(magazine, SummaryViewBase.class).get(0);
        assertEquals("file://" + release.getAbsolutePath() + "/magazine/summary/index.html",
                shadowOf(summary).getLastLoadDataWithBaseURL().baseUrl);

        assertTrue(shadowOf(summary).getWebViewClient().shouldOverrideUrlLoading(summary, "evdarix://reader/leafmode/1"));
        assertNull(summary.getParent());
        waitForPosition(magazine, 1);

        // back shows the summary again
        app.onBackPressed();
        assertSame(magazine, summary.getParent());
        assertFalse(app.isFinishing());

        assertTrue(shadowOf(summary).getWebViewClient().shouldOverrideUrlLoading(summary, "evdarix://reader/video?resources/video.mp4"));
        VideoViewWithFullScreen video = find(magazine, VideoViewWithFullScreen.class).get(0);
        assertEquals(release.getAbsolutePath() + "/magazine/resources/video.mp4", shadowOf(video).getVideoURIString());

        assertTrue(shadowOf(summary).getWebViewClient().shouldOverrideUrlLoading(summary, "evdarix://catalog"));
        assertTrue(app.isFinishing());
    }

    @Test
    public void launcherOpensTheReaderAtItsPositionAndReportsPositionAndFinish() throws Exception {
        File release = unpack(mFolder.getRoot());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Foundation.FoundationContext ctx = Foundation.createContext(caller, Foundation.toApp("a"), Foundation.toUsr("u"));
        Release r = new Release(ctx, Uri.parse("file://" + release.getAbsolutePath()));
        final List<String> heard = new ArrayList<String>();
        assertTrue(ReaderPlugin.canHandleRelease(r));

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

        Intent started = shadowOf(caller).getNextStartedActivity();
        assertNotNull(started);
        ActivityController<ReaderApp> controller = open(started);
        ReaderApp app = controller.get();
        waitForPosition(magazine(app), 1);
        assertTrue(heard.contains("position 2"));

        // nothing over the pages: back leaves the reader
        app.onBackPressed();
        assertTrue(app.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("finish", heard.get(heard.size() - 1));
    }
}
