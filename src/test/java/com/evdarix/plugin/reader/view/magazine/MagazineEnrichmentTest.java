/*
 * Robolectric tests that unpack the "tile" release into a temporary folder, open it in ReaderApp
 * and tap the boxes on its pages. They check that each enrichment (article panel, page link, web
 * link, slideshow, video, audio and hosted video) appears over the magazine view, and that back or
 * a remove event takes it away again. The helpers find a page's boxes by polling until the
 * expected number exist, tap a box's icon, and let time pass beyond the box's delay. The later
 * tests emit the *_show and remove events straight at the app's owner to check tags, inline HTML,
 * gallery text and playback failure.
 */
package com.evdarix.plugin.reader.view.magazine;

import static com.evdarix.plugin.reader.view.magazine.TileIssue.magazine;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.open;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.pass;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.standIntent;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.tap;
import static com.evdarix.plugin.reader.view.magazine.TileIssue.unpack;
import static com.evdarix.plugin.stand.StandTestSupport.find;
import static com.evdarix.plugin.stand.StandTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evdarix.plugin.gallery.GalleryViewTouch;
import com.evdarix.plugin.gallery.GalleryWithCaption;
import com.evdarix.plugin.reader.ReaderApp;
import com.evdarix.plugin.stand.StandTestSupport;
import com.evdarix.plugin.video.VideoViewWithFullScreen;
import com.evdarix.plugin.webview.SpinnerWebView;
import com.evdarix.stub.NewsStandServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** A tap on each box of the tile issue reaches its plugin, and back takes the enrichment away. */
@RunWith(RobolectricTestRunner.class)
public class MagazineEnrichmentTest {

    /**
     * Gives each test its own folder for the unpacked release, so a file that a test edits or
     * deletes does not affect the others.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Shows the page and waits until its boxes, icons included, are on it. */
    private static List<BoxView> boxesOfPage(final MagazineViewController magazine, final int index, final int count) throws Exception {
        // Moves only when the page is not already in view.
        if (magazine.getPosition() != index)
            magazine.goToPage(index);
        final List<BoxView> boxes = new ArrayList<BoxView>();
        waitFor("the page's boxes", new Callable<Boolean>() {
            public Boolean call() {
                // Cleared on every poll so boxes from an earlier try are not counted twice.
                boxes.clear();
                // find returns boxes from every page laid out, so only the boxes whose page index
                // matches are kept.
                for (BoxView box : find(magazine, BoxView.class))
                    if (box.getLayerView().getPageView().getPage().getIndex() == index)
                        boxes.add(box);
                // Waits for the exact count, so a page whose boxes are still being added keeps the
                // poll going.
                return boxes.size() == count;
            }
        });
        return boxes;
    }

    private static BoxView box(List<BoxView> boxes, String type) {
        for (BoxView box : boxes)
            if (box.getBox().getType().equals(type))
                return box;
        // Failing with the box type named makes a missing box show up plainly in the test report.
        throw new AssertionError("no " + type + " box");
    }

    /** A finger on the box's icon; the box acts a second later. */
    private static void tapIcon(BoxView box) {
        // The point 10, 10 lies inside the icon.
        tap(box.getIcon(), 10, 10);
        // 1100 ms is more than the one second the box waits before acting.
        pass(1100);
    }

    private static VideoViewWithFullScreen video(MagazineViewController magazine, String uri) {
        // Matches on the URI that the shadow recorded. Null when no view plays that URI, which the
        // waitFor in the audio test relies on.
        for (VideoViewWithFullScreen video : find(magazine, VideoViewWithFullScreen.class))
            if (uri.equals(shadowOf(video).getVideoURIString()))
                return video;
        return null;
    }

    private static ArticleNavigatorView tapArticle(MagazineViewController magazine, List<BoxView> boxes) {
        // a single tap on the article box of the page in view, as the page strip's gesture
        // detector reports it (a real finger up would also start the strip's snap scroll, whose
        // frames, posted with no delay, never let the host's frozen clock move on)
        BoxView article = box(boxes, "article");
        // The tap point adds the layer's offset in the group to the box's offset in the layer,
        // then 5 px into the box. The call must report the tap as handled.
        assertTrue(magazine.getClosestPageGroupView().onSingleTapConfirmed(article.getLayerView().getLeft() + article.getLeft() + 5,
                article.getLayerView().getTop() + article.getTop() + 5));
        pass(1100);
        // The first panel found is the one the tap opened.
        return find(magazine, ArticleNavigatorView.class).get(0);
    }

    @Test
    public void articleBoxOpensTheArticlePanelAndPageLinkGoesToItsPage() throws Exception {
        File release = unpack("tile", mFolder.getRoot());
        ReaderApp app = open(standIntent(release)).get();
        MagazineViewController magazine = magazine(app);
        // Page 0 of the tile issue holds two boxes, the article box and the link box.
        List<BoxView> boxes = boxesOfPage(magazine, 0, 2);

        ArticleNavigatorView panel = tapArticle(magazine, boxes);
        WebView articleView = find(panel, ArticleView.class).get(0);
        // The article path is loaded relative to the boxes folder, with the "../" left in place.
        assertEquals("file://" + release.getAbsolutePath() + "/magazine/content/boxes/../articles/art1.html",
                shadowOf(articleView).getLastLoadedUrl());
        // Back takes the panel away first, without leaving the reader.
        app.onBackPressed();
        assertNull(panel.getParent());

        // The link box on page 0 moves the magazine to page index 2.
        tapIcon(box(boxes, "link"));
        waitFor("the linked page", new Callable<Boolean>() {
            public Boolean call() {
                return magazine.getPosition() == 2;
            }
        });
        // Back was used up by the panel, so the app must still be running.
        assertFalse(app.isFinishing());
    }

    @Test
    public void webLinkSlideshowAndVideoBoxesShowTheirViewsAndBackRemovesThem() throws Exception {
        File release = unpack("tile", mFolder.getRoot());
        ReaderApp app = open(standIntent(release)).get();
        MagazineViewController magazine = magazine(app);
        // Page 1 holds four boxes: link, slideshow, video and audio are looked up by type below.
        List<BoxView> boxes = boxesOfPage(magazine, 1, 4);

        tapIcon(box(boxes, "link"));
        SpinnerWebView web = find(magazine, SpinnerWebView.class).get(0);
        // The web box's page is loaded in the web view held inside SpinnerWebView.
        assertEquals("https://www.example.org/lentreprise/", shadowOf(web.getWebview()).getLastLoadedUrl());
        app.onBackPressed();
        assertNull(web.getParent());

        tapIcon(box(boxes, "slideshow"));
        GalleryWithCaption gallery = find(magazine, GalleryWithCaption.class).get(0);
        app.onBackPressed();
        assertNull(gallery.getParent());

        tapIcon(box(boxes, "video"));
        VideoViewWithFullScreen video = video(magazine, release.getAbsolutePath() + "/magazine/resources/video.mp4");
        // The video starts as soon as it is shown.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        app.onBackPressed();
        assertNull(video.getParent());

        // a handler that fails (no tag given) is reported and the reader goes on
        app.getOwner().emit("removeContentsWithTag");
        assertFalse(app.isFinishing());
    }

    @Test
    public void audioPlaysOnceAndHostedVideosPlayTheStreamTheServerLooksUp() throws Exception {
        // the stand's tests' server, which the app (ModelManager.BASE_URL) is pointed at once
        NewsStandServer server = StandTestSupport.server();
        File release = unpack("tile", mFolder.getRoot());
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Gives the shadow player a 60000 ms clip with no preparation delay for the audio file's
        // path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(release.getAbsolutePath() + "/magazine/resources/audio.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every MediaPlayer the app creates is collected, so the test can count them.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // as on a device: a call in the wrong state throws
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
                players.add(player);
            }
        });
        ReaderApp app = open(standIntent(release)).get();
        final MagazineViewController magazine = magazine(app);
        // Page 2 holds the audio box and the two hosted-video boxes.
        List<BoxView> boxes = boxesOfPage(magazine, 2, 3);

        tapIcon(box(boxes, "audio"));
        // 400 ms lets the player prepare and start.
        pass(400);
        // Exactly one player must exist, so the audio box does not create a second one.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // No alert dialog means no playback error was reported.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        FrameLayout audio = (FrameLayout) magazine.getChildAt(magazine.getChildCount() - 1);
        // The audio view is the magazine's newest child, and it must be a plain FrameLayout rather
        // than a subclass.
        assertSame(FrameLayout.class, audio.getClass());
        app.onBackPressed();
        assertNull(audio.getParent());
        // Back releases the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        final String url = server.getUrl();
        tapIcon(box(boxes, "video-kewego"));
        tapIcon(box(boxes, "video-brightcove"));
        // Each hosted-video box shows a view whose stream URL is built from the server URL and a
        // /media/ path. The test polls until both views exist.
        waitFor("the looked-up streams", new Callable<Boolean>() {
            public Boolean call() {
                return video(magazine, url + "/media/entretien.mp4") != null && video(magazine, url + "/media/reportage.mp4") != null;
            }
        });
        assertEquals(ShadowVideoView.START, shadowOf(video(magazine, url + "/media/entretien.mp4")).getCurrentVideoState());
        app.onBackPressed();
        // One back removes both hosted videos at once.
        assertTrue(find(magazine, VideoViewWithFullScreen.class).isEmpty());
        assertFalse(app.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void articleListToggledByItsButtonLeavesTheArticleLoaded() throws Exception {
        ReaderApp app = open(standIntent(unpack("tile", mFolder.getRoot()))).get();
        MagazineViewController magazine = magazine(app);
        ArticleNavigatorView panel = tapArticle(magazine, boxesOfPage(magazine, 0, 2));
        ArticleView articleView = find(panel, ArticleView.class).get(0);
        ArticleListView list = find(panel, ArticleListView.class).get(0);
        View button = null;
        // The last view found with a click listener is taken as the list toggle button.
        for (View view : find(panel, View.class))
            if (view.hasOnClickListeners())
                button = view;
        // The reload count is taken before toggling, so the check below shows that toggling never
        // reloads the article.
        int reloads = shadowOf(articleView).getReloadInvocations();

        button.performClick();
        pass(100);
        // Each click flips the list between GONE and VISIBLE after a 100 ms pass.
        assertEquals(View.GONE, list.getVisibility());
        button.performClick();
        pass(100);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(reloads, shadowOf(articleView).getReloadInvocations());
    }

    @Test
    public void slideshowWithoutPicturesOpensAnEmptyGalleryThatTakesATouch() throws Exception {
        File release = unpack("tile", mFolder.getRoot());
        // a slideshow plist with neither MLSlideshowPictures nor photos
        Files.write(new File(release, "magazine/resources/slideshow.plist").toPath(),
                "<plist version=\"1.0\"><dict><key>MLSlideshowTitle</key><string>Vide</string></dict></plist>".getBytes("UTF-8"));
        ReaderApp app = open(standIntent(release)).get();
        MagazineViewController magazine = magazine(app);

        tapIcon(box(boxesOfPage(magazine, 1, 4), "slideshow"));
        GalleryWithCaption gallery = find(magazine, GalleryWithCaption.class).get(0);
        // A touch on the empty gallery must not throw.
        tap(gallery, 10, 10);
        pass(400);
        app.onBackPressed();
        assertNull(gallery.getParent());
    }

    /** Whether the main looper holds a runnable of the class's code (e.g. a view's polling). */
    private static boolean queued(Class<?> type) {
        // Reads the head of the main looper's message queue by reflection and follows each
        // message's "next" link to the end.
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next"))
            if (message.getCallback() != null && message.getCallback().getClass().getEnclosingClass() == type)
                return true;
        return false;
    }

    @Test
    public void removingATagTakesOnlyTheViewsShownWithItAndRemovedVideosStopPolling() throws Exception {
        File release = unpack("tile", mFolder.getRoot());
        String audio = release.getAbsolutePath() + "/magazine/resources/audio.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ReaderApp app = open(standIntent(release)).get();
        MagazineViewController magazine = magazine(app);
        // Each row is an event name and its content: a URL, an empty list of pictures, a video
        // path and an audio path.
        Object[][] shows = {{"webview_show", "https://www.example.org/"}, {"gallery_show", new ArrayList<Map<String, Object>>()},
                {"video_show", release.getAbsolutePath() + "/magazine/resources/video.mp4"}, {"audio_show", audio}};

        // each enrichment shown once with a tag, then once without
        List<View> tagged = new ArrayList<View>();
        List<View> untagged = new ArrayList<View>();
        for (Object[] show : shows) {
            // The extra "tag", "offre" pair marks the view. The newest child of the magazine is
            // the view this show just added.
            app.getOwner().emit((String) show[0], magazine, show[1], "tag", "offre");
            tagged.add(magazine.getChildAt(magazine.getChildCount() - 1));
            app.getOwner().emit((String) show[0], magazine, show[1]);
            untagged.add(magazine.getChildAt(magazine.getChildCount() - 1));
        }
        pass(400);
        // Removing by tag must take only the four tagged views and leave the untagged ones
        // attached to the magazine.
        app.getOwner().emit("removeContentsWithTag", "offre");
        for (int i = 0; i < shows.length; i++) {
            assertNull((String) shows[i][0], tagged.get(i).getParent());
            assertSame((String) shows[i][0], magazine, untagged.get(i).getParent());
        }

        // The untagged video is still shown, so a runnable of its class is still queued.
        assertTrue(queued(VideoViewWithFullScreen.class));
        app.getOwner().emit("removeContents");
        // After removeContents and 1000 ms, no runnable of the video view class is left, so
        // removed videos stop posting.
        pass(1000);
        assertFalse(queued(VideoViewWithFullScreen.class));
    }

    @Test
    public void inlineHtmlLoadsWholeAndGalleryTextShowsThePicturesItLists() throws Exception {
        // The picture URL points at the test server, so the gallery's one picture can be fetched.
        String cover = StandTestSupport.server().getUrl() + "/thumbnail/issue/3002/front/catalog-cover.jpeg";
        ReaderApp app = open(standIntent(unpack("tile", mFolder.getRoot()))).get();
        MagazineViewController magazine = magazine(app);

        String html = "<p>50 % de remise : <a href=\"#offre\">l'offre</a></p>";
        app.getOwner().emit("webview_show", magazine, html, "removable", true);
        SpinnerWebView web = find(magazine, SpinnerWebView.class).get(0);
        // The HTML, including its % sign and # link, must reach loadDataWithBaseURL unchanged.
        assertEquals(html, shadowOf(web.getWebview()).getLastLoadDataWithBaseURL().data);

        // Text holding a JSON array with one MLPictureURL entry gives an adapter of one item and
        // raises no error dialog.
        app.getOwner().emit("gallery_show", magazine, "[{\"MLPictureURL\": \"" + cover + "\"}]", "removable", true);
        GalleryViewTouch gallery = find(magazine, GalleryViewTouch.class).get(0);
        assertEquals(1, gallery.getAdapter().getCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // plist text listing no pictures: an empty gallery, as for such a slideshow box
        app.getOwner().emit("gallery_show", magazine, "<plist version=\"1.0\"><dict/></plist>", "removable", true);
        // The second gallery, index 1, is the one shown from the plist text.
        assertEquals(0, find(magazine, GalleryViewTouch.class).get(1).getAdapter().getCount());
    }

    @Test
    public void audioThatCannotPlayIsReportedAndATouchOnItDoesNotCrash() throws Exception {
        File release = unpack("tile", mFolder.getRoot());
        // Without the audio file, playback fails and an alert is expected.
        assertTrue(new File(release, "magazine/resources/audio.mp3").delete());
        ReaderApp app = open(standIntent(release)).get();
        MagazineViewController magazine = magazine(app);

        tapIcon(box(boxesOfPage(magazine, 2, 3), "audio"));
        pass(400);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("La lecture audio est impossible", shadowOf(alert).getMessage().toString());
        // Closing the alert with its positive button leaves the audio view in place for the touch
        // below.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FrameLayout audio = (FrameLayout) magazine.getChildAt(magazine.getChildCount() - 1);
        // A touch on the audio view after the failure must not crash, and back still removes it.
        tap(audio, 10, 10);
        pass(400);
        app.onBackPressed();
        assertNull(audio.getParent());
    }
}
