/*
 * Interface tests of the catalog in LEntrepriseActivity against the stub server. Each test starts
 * the activity and opens a cover with openCover, which clicks a grid cell and idles the main
 * looper. Views are then read through StandPlugin.requestView and find. runRefreshTimer finds the
 * model's refresh TimerTask among ModelManager's anonymous classes and runs it on its own thread
 * until it ends. The flip tests move the main looper's clock forward by set amounts, past the flip
 * lock and the delayed summary load.
 */
package com.evdarix.plugin.stand.view;

import static com.evdarix.plugin.stand.StandTestSupport.find;
import static com.evdarix.plugin.stand.StandTestSupport.server;
import static com.evdarix.plugin.stand.StandTestSupport.stand;
import static com.evdarix.plugin.stand.StandTestSupport.startActivity;
import static com.evdarix.plugin.stand.StandTestSupport.touch;
import static com.evdarix.plugin.stand.StandTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evdarix.api.view.widget.GalleryViewBase;
import com.evdarix.api.view.widget.GridViewBase;
import com.evdarix.plugin.authexpress.AuthPlugin;
import com.evdarix.plugin.core.EventDispatcher;
import com.evdarix.plugin.stand.StandPlugin;
import com.evdarix.plugin.stand.model.ModelManager;
import com.evdarix.standalone.app.lentreprise.LEntrepriseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.TimerTask;

/**
 * The catalog's jobs around one cover in LEntrepriseActivity on the stub news-stand server: focus
 * and back, the request button's states, the summary flip, the 5-minute refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class StandJobsTest {

	@Test
	public void theTimedRefreshShowsAMembersIssueWhichDownloadsAndReadsFromItsCover() throws Exception {
		LEntrepriseActivity activity = startActivity();
		final StandPlugin stand = stand(activity);
		final ModelManager model = stand.getModelManager();
		// the member's rights reach the app with no event: the refresh every 5 minutes shows them
		AuthPlugin auth = (AuthPlugin) activity.get("auth");
		auth.setAccountInfos("abonne@example.org", "abonne");
		auth.setMember("M-5001");
		// The member's rights are already set in the auth plugin before the refresh runs, so the
		// refresh can pick them up.
		runRefreshTimer(model);
		// The refresh has returned, but its results may still be posted to the main looper, so the
		// status is polled.
		waitFor("the member's issues", () -> model.getIssueStatus("3101").equals("downloadable"));

		// its cover opens large; the tag and the request button tell its state as it downloads
		openCover(stand, "3101");
		// The gallery's selected view is the cover opened large.
		IssueView cover = (IssueView) find(stand.getControllerLayout(), GalleryViewBase.class).get(0).getSelectedView();
		assertEquals("asset:images/tag-purchased.png", cover.getTagView().getSource());
		final TextView button = (TextView) stand.requestView("bottom_request_issue_button");
		assertEquals("Télécharger", button.getText().toString());
		// The click starts the download. The button at once shows a whole percentage such as "0
		// %".
		button.performClick();
		assertTrue(button.getText().toString(), button.getText().toString().matches("\\d+ %"));
		// The text turns to "Lire" only when the download has ended, and the status is then
		// checked as downloaded.
		waitFor("the download", () -> button.getText().toString().equals("Lire"));
		assertEquals("downloaded", model.getIssueStatus("3101"));

		// the catalog button goes back to the grid
		touch(stand.requestView("catalog_button"));
		// Back in the catalog there is exactly one grid and no gallery left.
		assertEquals(1, find(stand.getControllerLayout(), GridViewBase.class).size());
		assertEquals(0, find(stand.getControllerLayout(), GalleryViewBase.class).size());
	}

	@Test
	public void aCoverShowsItsPriceAndFlipsToItsServersSummaryAndBack() throws Exception {
		LEntrepriseActivity activity = startActivity();
		final StandPlugin stand = stand(activity);
		// null opens the first cell, so the test runs on whichever issue the grid lists first.
		String mid = openCover(stand, null);
		assertEquals("4,99 €", ((TextView) stand.requestView("bottom_request_issue_button")).getText().toString());

		// "Sommaire" flips the cover to the issue's summary page, as the server serves it
		final IssueView cover = (IssueView) find(stand.getControllerLayout(), GalleryViewBase.class).get(0).getSelectedView();
		assertTrue(stand.requestView("bottom_issue_summary_button").isShown());
		touch(stand.requestView("bottom_issue_summary_button"));
		// The summary view is created only after the flip, so it is polled for.
		waitFor("the summary", () -> cover.getSummaryView() != null);
		assertTrue(cover.getSummaryView().isShown());
		WebView page = cover.getSummaryView().getWebView();
		String url = shadowOf(page).getLastLoadedUrl();
		// The URL is the server's base followed by /article/summary/lentreprise/ and the mid. The
		// next line fetches it for real from the stub server.
		assertEquals(server().getUrl() + "/article/summary/lentreprise/" + mid + "/", url);
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		assertTrue(cover.isFlipped());
		assertTrue(stand.requestView("bottom_issue_cover_button").isShown());

		// "Couverture" (once the flip lock is over) flips it back
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		touch(stand.requestView("bottom_issue_cover_button"));
		// The summary view is gone as soon as the touch is handled, while the flip back still
		// runs.
		assertEquals(0, find(stand.getControllerLayout(), IssueSummaryView.class).size());
		waitFor("the cover", () -> !cover.isFlipped() && !cover.isFlipping());
		assertTrue(stand.requestView("bottom_issue_summary_button").isShown());

		// a handler that fails is logged by the debug plugin, and the app goes on
		ShadowLog.clear();
		// 9999 makes the stand's handler throw. The logged throwable is an
		// InvocationTargetException, which shows the handler is called by reflection.
		stand.emit("request_issue", "9999");
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MLStandaloneApp")) {
			// |= makes any single matching log item enough.
			logged |= item.type == Log.ERROR && item.throwable instanceof InvocationTargetException;
		}
		assertTrue(logged);
		assertTrue(stand.isCurrent("catalog"));
	}

	/** Taps the grid's cell of this issue (or the first one) and returns the mid of the cover opened large. */
	private static String openCover(StandPlugin stand, String mid) {
		AdapterView<?> grid = find(stand.getControllerLayout(), GridViewBase.class).get(0);
		int position = 0;
		// A linear search of the adapter, where null keeps position 0. A mid the adapter lacks
		// runs past its end and getItem throws.
		while (mid != null && !mid.equals(((Map<?, ?>) grid.getAdapter().getItem(position)).get("mid"))) {
			position++;
		}
		// getChildAt(position) relies on the grid's first visible cell being item 0, so child
		// index and adapter position match.
		grid.performItemClick(grid.getChildAt(position), position, 0);
		// The click's move to the large cover is posted, so the looper is idled before the gallery
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		GalleryViewBase gallery = find(stand.getControllerLayout(), GalleryViewBase.class).get(0);
		return (String) ((Map<?, ?>) gallery.getSelectedItem()).get("mid");
	}

	/** Runs, on a thread of its own as its Timer does, the task the model schedules every 5 minutes. */
	private static void runRefreshTimer(ModelManager model) throws Exception {
		for (int i = 1; ; i++) {
			// The model's anonymous classes are named ModelManager$1, $2 and so on. If none of
			// them is a TimerTask, Class.forName ends the loop with ClassNotFoundException.
			Class<?> type = Class.forName(ModelManager.class.getName() + "$" + i);
			if (TimerTask.class.isAssignableFrom(type)) {
				// The anonymous class's constructor takes its enclosing ModelManager.
				Constructor<?> task = type.getDeclaredConstructor(ModelManager.class);
				task.setAccessible(true);
				Thread timer = new Thread((Runnable) task.newInstance(model));
				timer.start();
				// join waits for the task to end, so its server calls are done when this method
				// returns.
				timer.join();
				return;
			}
		}
	}

	@Test
	public void aPriceComingWhileTheLibraryHidesALargeCoverShowsOnItsButtonBackInTheCatalog() throws Exception {
		LEntrepriseActivity activity = startActivity();
		StandPlugin stand = stand(activity);
		openCover(stand, "3001");
		// The library hides the catalog while a large cover is still open in it.
		touch(stand.requestView("library_button"));

		// the store's price for the issue comes while the library is shown
		ShadowLog.clear();
		((EventDispatcher) activity.get("market")).emit("billing_get_issue_price_result",
				stand.getModelManager().getIssue("3001"), "5,99 €", null, null, "android-market");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MLStandaloneApp")) {
			// Any throwable logged under this tag means a handler failed while the catalog was
			// hidden.
			assertNull("a handler failed", item.throwable);
		}
		touch(stand.requestView("catalog_button"));
		// Idling lets the catalog's posted updates run before the button is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5,99 €", ((TextView) stand.requestView("bottom_request_issue_button")).getText().toString());
	}

	@Test
	public void aCoverFlippedToItsSummaryBackAndOverBeforeItsDelayedLoadShowsOneSummary() throws Exception {
		LEntrepriseActivity activity = startActivity();
		StandPlugin stand = stand(activity);
		openCover(stand, null);
		IssueView cover = (IssueView) find(stand.getControllerLayout(), GalleryViewBase.class).get(0).getSelectedView();
		// as the catalog flips a cover out of sight, its summary is to load 600 ms after the flip
		cover.loadSummaryAfterFlip(600);
		// Flips out, back and out again, all within the 600 ms before the delayed load.
		cover.setFlipped(true, 0);
		cover.setFlipped(false, 0);
		cover.setFlipped(true, 0);
		// 700 ms passes the 600 ms delay, and only one summary view must result from the repeated
		// flips.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(1, find(stand.getControllerLayout(), IssueSummaryView.class).size());
	}
}
