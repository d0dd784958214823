/*
 * Drives the stand plugin's screens inside an LEntrepriseActivity built by Robolectric and fed by
 * the news-stand server that StandTestSupport supplies, checking what each screen shows and where
 * its buttons lead. Each test starts its own activity with startActivity() and reaches the plugin
 * through stand(). Views are located with find() under a given layout and driven with touch(),
 * performClick() or back presses. Background work is awaited with waitFor() and
 * backgroundWorkDone(), while the main looper is run by hand through its Robolectric shadow, so
 * assertions only follow once posted work has run. The private helpers read the grid's issues,
 * find a cover or a menu item, and submit the sign-in form.
 */
package com.evdarix.plugin.stand.view;

import static com.evdarix.plugin.stand.StandTestSupport.backgroundWorkDone;
import static com.evdarix.plugin.stand.StandTestSupport.find;
import static com.evdarix.plugin.stand.StandTestSupport.meet;
import static com.evdarix.plugin.stand.StandTestSupport.sCatalogHold;
import static com.evdarix.plugin.stand.StandTestSupport.server;
import static com.evdarix.plugin.stand.StandTestSupport.stand;
import static com.evdarix.plugin.stand.StandTestSupport.startActivity;
import static com.evdarix.plugin.stand.StandTestSupport.touch;
import static com.evdarix.plugin.stand.StandTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.api.locale.__;
import com.evdarix.api.view.widget.GalleryViewBase;
import com.evdarix.api.view.widget.GridViewBase;
import com.evdarix.api.view.widget.HorizontalScrollableView;
import com.evdarix.plugin.authexpress.AuthPlugin;
import com.evdarix.plugin.authexpress.AuthenticateView;
import com.evdarix.plugin.reader.ReaderApp;
import com.evdarix.plugin.stand.StandPlugin;
import com.evdarix.plugin.stand.model.ModelManager;
import com.evdarix.standalone.app.lentreprise.LEntrepriseActivity;
import com.evdarix.stub.NewsStandServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;

/**
 * The stand's screens run in LEntrepriseActivity against the stub news-stand server.
 */
@RunWith(RobolectricTestRunner.class)
public class StandViewsTest {

	/**
	 * The French extra-large landscape qualifiers give the tablet layout that the logo-refresh
	 * step below relies on.
	 */
	@Test
	@Config(qualifiers = "fr-xlarge-land")
	public void catalogIsPulledAndShownAndTheSavedOneServesWhenTheServerIsDown() throws Exception {
		LEntrepriseActivity activity = startActivity();
		final StandPlugin stand = stand(activity);
		// The shuffled catalog puts either title first, so the grid is compared as a sorted list
		// of mids.
		assertEquals(List.of("3001", "3101"), gridIssues(stand));

		// a cover opens large; "Précédent" shows its title's other issues, back closes them
		AdapterView<?> grid = find(stand.getControllerLayout(), GridViewBase.class).get(0);
		// The first cell holds whichever title the shuffle put first, so its mid is read before
		// the click to know which strip to expect.
		String mid = (String) ((Map<?, ?>) grid.getAdapter().getItem(0)).get("mid");
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		touch(stand.requestView("bottom_previous_issues_button"));
		final FrameLayout overlay = stand.getOverlayContainer();
		List<IssueWithDateView> previous = find(overlay, IssueWithDateView.class);
		// Issue 3001's title shows three issues in the strip and 3101's shows two, so the expected
		// count is chosen from the mid read above.
		assertEquals(mid.equals("3001") ? 3 : 2, previous.size());
		// its free issue (one a title) is tagged free, the others are not
		for (IssueWithDateView cell : previous) {
			String issue = (String) cell.getIssueView().getData().get("mid");
			String tag = cell.getIssueView().getTagView().getSource();
			// The message pairs the issue with its tag so that a failure names both. Only 3002 and
			// 3102 may carry the free-tag picture, and every other issue must not.
			assertEquals(issue + " " + tag, issue.equals("3002") || issue.equals("3102"), "asset:images/tag-free.png".equals(tag));
		}
		// The first back press closes the strip, which goes away asynchronously, hence the wait.
		// The second leaves the large cover, after which exactly one grid is found again.
		activity.onBackPressed();
		waitFor("the strip to close", () -> find(overlay, HorizontalScrollableView.class).isEmpty());
		activity.onBackPressed();
		assertEquals(1, find(stand.getControllerLayout(), GridViewBase.class).size());

		// on a tablet, a touch on the title's logo refreshes by hand: its screen, then the catalog again
		stand.requestView("catalog_title").performClick();
		// The click switches straight to the refresh screen, whose first text view holds the
		// progress message; the catalog screen returns only after the pull ends, hence the wait.
		assertTrue(stand.isCurrent("refresh"));
		assertEquals("Rafraichissement du catalogue ...", find(stand.getControllerLayout(), TextView.class).get(0).getText().toString());
		waitFor("the catalog", () -> stand.isCurrent("catalog"));
		assertEquals(List.of("3001", "3101"), gridIssues(stand));
		// the refresh screen answers only for its own title
		assertNull(stand.requestView("no_such_view"));

		// the next start, with the server down, shows the catalog saved by this one
		NewsStandServer server = server();
		int port = Integer.parseInt(server.getUrl().replaceAll(".*:", ""));
		server.stop();
		try {
			// A second activity is started while the server is stopped, so its grid can only come
			// from the catalog that the first activity saved.
			assertEquals(List.of("3001", "3101"), gridIssues(stand(startActivity())));
		} finally {
			// Restarting in finally keeps the server reachable for the tests that follow, even
			// when the assertion above fails.
			server.start(port);
		}
	}

	@Test
	public void libraryListsTheDownloadedIssuesOpensAndDeletesThem() throws Exception {
		LEntrepriseActivity activity = startActivity();
		final StandPlugin stand = stand(activity);
		final ModelManager model = stand.getModelManager();
		// the free issue 3002, downloaded as the catalog's request button does it
		stand.emit("request_issue", "3002");
		waitFor("the download", () -> model.getIssueStatus("3002").equals("downloaded"));
		// the catalog is left on a large cover
		AdapterView<?> grid = find(stand.getControllerLayout(), GridViewBase.class).get(0);
		// Leaving the catalog on a large cover (one gallery) sets up the final check that visiting
		// the library leaves it undisturbed.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(1, find(stand.getControllerLayout(), GalleryViewBase.class).size());

		touch(stand.requestView("library_button"));
		assertTrue(stand.isCurrent("library"));
		// The library shows one title bar per title, so a single downloaded issue gives one bar
		// and one cell.
		List<TitleTopBarView> titles = find(stand.getControllerLayout(), TitleTopBarView.class);
		assertEquals(1, titles.size());
		assertEquals("L'Entreprise", find(titles.get(0), TextView.class).get(0).getText().toString());
		List<IssueWithDateView> issues = find(stand.getControllerLayout(), IssueWithDateView.class);
		assertEquals(1, issues.size());

		// a tap reads it, and the reader's return comes back to the library
		issues.get(0).performClick();
		// While the reader runs, the stand shows its "empty" screen. The intent it started is read
		// from the shadow and fed back as a result, which must bring the library back.
		waitFor("the reader", () -> stand.isCurrent("empty"));
		Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ReaderApp.class.getName(), reader.getComponent().getClassName());
		assertTrue(reader.getData().getPath().endsWith("/issue3002/release"));
		shadowOf(activity).receiveResult(reader, Activity.RESULT_OK, null);
		assertTrue(stand.isCurrent("library"));

		// a long press offers to delete it
		issues = find(stand.getControllerLayout(), IssueWithDateView.class);
		// The long press opens an alert whose first item deletes: the cell disappears and the
		// issue leaves the downloaded state.
		issues.get(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, find(stand.getControllerLayout(), IssueWithDateView.class).size());
		assertFalse(model.getIssueStatus("3002").equals("downloaded"));

		// back in the library leaves the hidden catalog as it was
		activity.onBackPressed();
		assertTrue(stand.isCurrent("library"));
		assertEquals(0.5f, stand.requestView("catalog_button").getAlpha(), 0);
		assertEquals(1f, stand.requestView("library_button").getAlpha(), 0);
	}

	@Test
	public void settingsMenuOpensItsPopupsMailsAndBlogAndTheAboutButtonItsOwn() throws Exception {
		LEntrepriseActivity activity = startActivity();
		StandPlugin stand = stand(activity);
		View settingsButton = stand.requestView("settings_button");
		// The settings button must be a direct child of the top children layout, not nested
		// deeper.
		assertSame(stand.getTopChildrenLayout(), settingsButton.getParent());

		// menuItem finds each entry by its exact French text in the controller layout, which needs
		// the menu this click opens.
		settingsButton.performClick();
		touch(menuItem(stand, "Les offres"));
		OffersView offers = find(stand.getAppContainer(), OffersView.class).get(0);
		// Offers and About load bundled asset pages, whereas CGU is only expected to have loaded
		// "about:blank".
		assertEquals("file:///android_asset/offers.html", shadowOf(find(offers, WebView.class).get(0)).getLastLoadedUrl());
		// Each popup is closed before the next menu item is touched.
		offers.close();
		touch(menuItem(stand, "À propos"));
		AboutView about = find(stand.getAppContainer(), AboutView.class).get(0);
		assertEquals("file:///android_asset/about.html", shadowOf(find(about, WebView.class).get(0)).getLastLoadedUrl());
		about.close();
		touch(menuItem(stand, "CGU/CGV"));
		CGUView cgu = find(stand.getAppContainer(), CGUView.class).get(0);
		assertEquals("about:blank", shadowOf(find(cgu, WebView.class).get(0)).getLastLoadedUrl());
		cgu.close();

		// the mails and the share go through a chooser, the blog to the browser
		String[][] mails = { { "Vos suggestions", "SUGGESTIONS - application android" },
				{ "Support client", "SUPPORT CLIENT - application android" },
				{ "Partager cette application", "Cette personne vous recommande l'application Kiosque" } };
		// All three entries share one shape: a chooser wrapping an ACTION_SEND intent whose first
		// recipient and whose subject are checked against the table above.
		for (String[] mail : mails) {
			touch(menuItem(stand, mail[0]));
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("contact@newsstand.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			assertEquals(mail[1], send.getStringExtra(Intent.EXTRA_SUBJECT));
		}
		touch(menuItem(stand, "Plus d'infos sur le blog Kiosque"));
		// Unlike the mails, the blog entry starts a plain ACTION_VIEW intent with no chooser.
		Intent blog = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, blog.getAction());
		assertEquals("http://blog.newsstand.example", blog.getDataString());

		// the About button the about plugin puts in the top bar opens its popup; back closes it
		touch(stand.requestView("about_button"));
		// The fully qualified name separates the about plugin's AboutView from this package's
		// AboutView. It is looked for in the overlay container, not the app container.
		List<com.evdarix.plugin.about.AboutView> popups = find(stand.getOverlayContainer(), com.evdarix.plugin.about.AboutView.class);
		assertEquals(1, popups.size());
		assertEquals("file:///android_asset/about.html", shadowOf(find(popups.get(0), WebView.class).get(0)).getLastLoadedUrl());
		activity.onBackPressed();
		assertEquals(0, find(stand.getOverlayContainer(), com.evdarix.plugin.about.AboutView.class).size());
	}

	@Test
	public void signingInThroughTheProfileFormEntitlesTheMembersIssuesUntilSignOutAndAWrongPasswordAlerts() throws Exception {
		LEntrepriseActivity activity = startActivity();
		final StandPlugin stand = stand(activity);
		final ModelManager model = stand.getModelManager();
		// Before any sign-in, the member's issue 3101 is only for sale.
		assertEquals("purchasable", model.getIssueStatus("3101"));

		// the page the form is: it comes back as authenticate.html?login=…&password=…&disconnect=…
		String page = new String(activity.getAssets().open("authenticate.html").readAllBytes(), StandardCharsets.UTF_8);
		for (String part : new String[] { "id=\"container\"", "action=\"authenticate.html\"", "id=\"form_login\" name=\"login\"",
				"id=\"form_password\" name=\"password\"", "id=\"form_disconnect\" name=\"disconnect\"", "id=\"current_login\"" }) {
			assertTrue(part, page.contains(part));
		}

		submitProfileForm(stand, "abonne@example.org", "wrong+1");
		waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(__.get("Your account doesn't seem to be valid. The authentication failed."),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(stand.isAuthenticated());
		// the password was tried as typed, its "+" kept
		assertEquals("wrong+1", ((AuthPlugin) activity.get("auth")).getAccountInfos().get("password"));

		// the sign-in pulls the catalog at once and again on the sign-in's answer; the second pull's
		// answer is held at the server until the first pull has ended, which must leave its client open
		backgroundWorkDone();
		// This barrier has two parties. Each meet(hold) is one round with the other side, so the
		// rounds below must pair up one for one with the holds at the server, or one side is left
		// waiting.
		CyclicBarrier hold = new CyclicBarrier(2);
		sCatalogHold = hold;
		submitProfileForm(stand, "abonne@example.org", "abonne");
		shadowOf(Looper.getMainLooper()).idle();
		meet(hold);
		meet(hold);
		// until the second pull is at the server, the main looper runs (its clock still) the sign-in's
		// answer and the first pull's end, but not what that end posts for 100 ms later
		for (int i = 0; i < 2000 && hold.getNumberWaiting() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		meet(hold);
		// Advancing the looper clock by 200 ms runs the work that the first pull's end posted 100
		// ms ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The hold is cleared before the last round, so no later request finds it set.
		sCatalogHold = null;
		meet(hold);
		backgroundWorkDone();
		shadowOf(Looper.getMainLooper()).idle();
		// Once signed in, the member's issue turns downloadable.
		assertEquals("downloadable", model.getIssueStatus("3101"));
		assertTrue(stand.isAuthenticated());

		// signed in, the profile button opens the account, whose sign-out sells the member's issue
		// again: its cover's tag loses its picture
		final IssueTagView tag = gridCell(stand, "3101").getTagView();
		waitFor("the tag's picture", () -> tag.getImageBitmap() != null);
		stand.requestView("profile_button").performClick();
		AlertDialog account = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Mon compte", shadowOf(account).getTitle().toString());
		// The account dialog's first list row is built directly from its adapter to read the login
		// line.
		TextView login = (TextView) account.getListView().getAdapter().getView(0, null, null);
		assertEquals("Compte : abonne@example.org", login.getText().toString());
		// The negative button signs out. Idling runs the sign-out before the authentication check.
		account.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(stand.isAuthenticated());
		waitFor("the cover without the member's tag", () -> tag.getSource() == null);
		assertEquals("purchasable", model.getIssueStatus("3101"));
		assertNull(tag.getImageBitmap());
	}

	/** The catalog grid's cover of this issue. */
	private static IssueView gridCell(StandPlugin stand, String mid) {
		// Only the first grid is searched, so covers elsewhere, such as the strip, never match.
		// Comparing from the argument side means a cell without a mid is skipped instead of
		// throwing.
		for (IssueView cell : find(find(stand.getControllerLayout(), GridViewBase.class).get(0), IssueView.class)) {
			if (mid.equals(cell.getData().get("mid"))) {
				return cell;
			}
		}
		// A missing cover raises an AssertionError, so it reads as a test failure rather than a
		// null.
		throw new AssertionError("no cover of " + mid);
	}

	/** The mids of the catalog grid's issues, sorted: a catalog of several titles comes shuffled. */
	private static List<String> gridIssues(StandPlugin stand) {
		// The adapter's items are read instead of child views, so cells that are not laid out
		// still count.
		List<String> mids = new ArrayList<String>();
		AdapterView<?> grid = find(stand.getControllerLayout(), GridViewBase.class).get(0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			mids.add((String) ((Map<?, ?>) grid.getAdapter().getItem(i)).get("mid"));
		}
		Collections.sort(mids);
		return mids;
	}

	/** Opens the sign-in form with the profile button and submits it as its page does. */
	private static void submitProfileForm(StandPlugin stand, String login, String password) {
		// The URL the form would load is handed to the view's WebViewClient instead of being
		// rendered. Uri.encode escapes "+" as %2B, so the password arrives as typed rather than
		// with a space.
		stand.requestView("profile_button").performClick();
		WebView form = find(stand.getOverlayContainer(), AuthenticateView.class).get(0);
		assertEquals("file:///android_asset/authenticate.html", shadowOf(form).getLastLoadedUrl());
		shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, "file:///android_asset/authenticate.html?login="
				+ Uri.encode(login) + "&password=" + Uri.encode(password) + "&disconnect=0");
	}

	/** The settings menu's item with this text. */
	private static View menuItem(StandPlugin stand, String text) {
		// All text views in the controller layout are scanned, and the first exact match wins when
		// several share a text.
		for (TextView item : find(stand.getControllerLayout(), TextView.class)) {
			if (item.getText().toString().equals(text)) {
				return item;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	@Test
	public void aPopupShownAgainUnderItsKeyStaysOpen() throws Exception {
		StandPlugin stand = stand(startActivity());
		// Showing a second view under the same key must not dismiss the dialog: after the posted
		// work runs, the latest dialog still shows.
		stand.showPopupView("popup", new TextView(stand.getContext()));
		stand.showPopupView("popup", new TextView(stand.getContext()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
