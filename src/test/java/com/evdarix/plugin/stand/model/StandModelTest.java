/*
 * Tests of the stand's model against the stub server. Each test starts LEntrepriseActivity through
 * StandTestSupport and emits "request_issue" to the StandPlugin. It then polls ModelManager's
 * issue status until a download, a cancellation or a purchase registration has finished. Probe
 * collects download progress so its order can be checked. status() builds the poll condition,
 * which also requires that no DownloadIssueTask is running, so a status seen halfway through a
 * task is never taken as final. The tests depend on the issue mids and release folders the server
 * serves.
 */
package com.evdarix.plugin.stand.model;

import static com.evdarix.plugin.stand.StandTestSupport.stand;
import static com.evdarix.plugin.stand.StandTestSupport.startActivity;
import static com.evdarix.plugin.stand.StandTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.AlertDialog;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.evdarix.plugin.androidmarket.BillingService;
import com.evdarix.plugin.core.Event;
import com.evdarix.plugin.core.EventDispatcher;
import com.evdarix.plugin.stand.StandPlugin;
import com.evdarix.standalone.app.lentreprise.LEntrepriseActivity;

/** Buying, downloading and pending purchases of the stand, against the stub news-stand server. */
@RunWith(RobolectricTestRunner.class)
public class StandModelTest {

	/** Hears the stand's download progress. */
	public static class Probe extends EventDispatcher {
		/**
		 * Progress values in the order their events arrive.
		 */
		final List<Float> progress = new ArrayList<Float>();

		Probe(LEntrepriseActivity activity) {
			super(activity);
			// Listens to the stand, and routes issue_download_progress to onProgress by name. The
			// method must keep that name and stay public.
			listen(stand(activity));
			bind("issue_download_progress").to("onProgress");
		}

		public void onProgress(Event event) {
			// Only the second parameter, the progress fraction, is kept. The first is not read.
			progress.add((Float) event.params[1]);
		}
	}

	private static Callable<Boolean> status(final ModelManager model, final String mid, final String status) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions must hold at once. A status that matches while a download task
				// still runs does not end the wait.
				return !DownloadIssueTask.isRunning() && status.equals(model.getIssueStatus(mid));
			}
		};
	}

	@Test
	public void buyingAnswersUnpaidAndAnEntitledIssueDownloadsWithItsProgress() throws Exception {
		LEntrepriseActivity activity = startActivity();
		StandPlugin stand = stand(activity);
		final ModelManager model = stand.getModelManager();
		Probe probe = new Probe(activity);

		// 3101 is not paid for on the server, so the request ends in the unpaid alert and the
		// issue stays purchasable.
		stand.emit("request_issue", "3101");
		waitFor("the unpaid answer", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && shadowOf(alert).getMessage().toString().contains("votre achat n'a pas abouti");
			}
		});
		assertEquals("purchasable", model.getIssueStatus("3101"));

		stand.emit("request_issue", "3002");
		// The status has changed when emit returns, before any background work has run.
		assertEquals("downloading", model.getIssueStatus("3002"));
		waitFor("3002 downloaded", status(model, "3002", "downloaded"));

		assertFalse(probe.progress.isEmpty());
		// Progress must never go down, must stay within 1, and must end at exactly 1. For example
		// 0.2, 0.6, 1.0 passes, while 0.6, 0.2, 1.0 fails at 0.2.
		float last = 0;
		for (float p : probe.progress) {
			assertTrue(p >= last && p <= 1);
			last = p;
		}
		assertEquals(1f, last, 0);
		// -1 is what the model gives once no download of the issue is under way.
		assertEquals(-1f, model.getIssueDownloadProgression("3002"), 0);

		// the release is the server's folder, byte for byte; the issue data stays beside it
		File release = new File(model.getIssueReleasePath("3002"));
		File served = new File("stubs/data/releases/tile");
		int files = 0;
		// Each served file is compared with the file at the same relative path under the release.
		for (File file : Files.walk(served.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
			String relative = served.toPath().relativize(file.toPath()).toString();
			assertArrayEquals(relative, Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(release, relative).toPath()));
			files++;
		}
		// Requiring more than 10 files keeps a nearly empty served folder from passing the
		// comparison.
		assertTrue(files > 10);
		Map<String, Object> data = JSON.decode(new String(Files.readAllBytes(new File(release.getParentFile(), "data.json").toPath()), "UTF-8"));
		assertEquals("3002", data.get("mid"));
		assertEquals("1001", data.get("title_mid"));
		// A finished download leaves no archive.complete marker. The zombie test creates one to
		// make the release count as unfinished.
		assertFalse(new File(release.getParentFile(), "archive.complete").exists());
	}

	@Test
	public void cancelledDownloadsLeaveNoReleaseAndAQueuedOneNeverStarts() throws Exception {
		LEntrepriseActivity activity = startActivity();
		StandPlugin stand = stand(activity);
		ModelManager model = stand.getModelManager();

		// the download task's background work is held until both are cancelled, so 3002 can't end first
		PausedExecutorService background = new PausedExecutorService();
		// Holding the background work until runAll keeps both downloads pending while the
		// cancelling requests are sent.
		ShadowPausedAsyncTask.overrideExecutor(background);
		stand.emit("request_issue", "3002");
		stand.emit("request_issue", "3102");
		// 3002 is running and 3102 waits behind it, yet the model already reports 3102 as
		// downloading.
		assertTrue(DownloadIssueTask.isRunning());
		assertEquals("downloading", model.getIssueStatus("3102"));
		// both cancelled: the queued one first, then the running one
		stand.emit("request_issue", "3102");
		stand.emit("request_issue", "3002");
		// The held work runs only after both cancels. Running it earlier could let 3002 finish
		// before it is cancelled.
		background.runAll();
		waitFor("the download to end", status(model, "3002", "downloadable"));

		for (String mid : new String[] {"3002", "3102"}) {
			assertEquals("downloadable", model.getIssueStatus(mid));
			assertFalse(new File(model.getIssueReleasePath(mid)).exists());
		}
	}

	@Test
	public void aPaidPurchaseIsRegisteredThenDownloadedAndLeavesNoPendingPurchase() throws Exception {
		LEntrepriseActivity activity = startActivity();
		StandPlugin stand = stand(activity);
		ModelManager model = stand.getModelManager();
		// this title is sold as the store's test product, and the test lets its purchase go through
		activity.getCore().getConfig("product_id_for_lentreprise_hors_serie", "string", "android.test.purchased");
		// Allows only the next test purchase. startActivity sets the flag back to false at the
		// start of the next test.
		BillingService.allowNextTestPurchase();

		stand.emit("request_issue", "3103");
		waitFor("3103 bought and downloaded", status(model, "3103", "downloaded"));

		// emit returns its handlers' results. The first result is the list of pending purchases,
		// which must be empty once the purchase is registered.
		assertEquals(new ArrayList<Object>(), stand.emit("load", "issues_purchase")[0]);
	}

	@Test
	public void aPendingPurchaseIsRegisteredAtTheNextStart() throws Exception {
		// The first activity of the test starts with the reset state, so 3004 is still unbought.
		LEntrepriseActivity first = startActivity();
		assertEquals("purchasable", stand(first).getModelManager().getIssueStatus("3004"));
		Map<String, Object> order = new HashMap<String, Object>();
		order.put("productId", "lentreprise");
		// developerPayload carries the issue mid, the same value as issueMid below.
		order.put("developerPayload", "3004");
		order.put("purchaseState", 0);
		Map<String, Object> orders = new HashMap<String, Object>();
		orders.put("orders", new Object[] {order});
		Map<String, Object> receipt = new HashMap<String, Object>();
		// The receipt nests JSON: signedData is the encoded order list, and the whole receipt is
		// then Base64-encoded into the pending purchase.
		receipt.put("signedData", JSON.encode(orders));
		receipt.put("signature", "");
		HashMap<String, String> pending = new HashMap<String, String>();
		pending.put("productId", "lentreprise");
		pending.put("issueMid", "3004");
		pending.put("provider", "android-market");
		pending.put("receipt", Base64.encode(JSON.encode(receipt).getBytes("UTF-8")));
		// saved as the market plugin saves a purchase before registering it
		((EventDispatcher) first.get("market")).emit("save_purchase_issue", pending);

		// The storage folder has not changed within the test, so startActivity skips its reset and
		// the saved purchase is still there.
		LEntrepriseActivity second = startActivity();
		StandPlugin stand = stand(second);
		// Polling for downloadable, with no download running, shows that the pending purchase was
		// registered on the server.
		waitFor("3004 registered", status(stand.getModelManager(), "3004", "downloadable"));
		assertEquals(new ArrayList<Object>(), stand.emit("load", "issues_purchase")[0]);
	}

	@Test
	public void theFirstIssuesHaveTheirCoversAndNoSupplementsAndAZombieReleaseLeavesNoDownloadedIssue() throws Exception {
		LEntrepriseActivity activity = startActivity();
		StandPlugin stand = stand(activity);
		ModelManager model = stand.getModelManager();
		for (Map<String, Object> issue : model.getFirstIssues()) {
			for (String type : new String[] {ModelManager.TN, ModelManager.LD, ModelManager.HD}) {
				// All three cover sizes must exist as non-empty files. A missing file has length 0
				// and fails too.
				assertTrue(type, new File(model.getIssueCoverPath(type, issue)).length() > 0);
			}
			// None of the first issues may have supplements.
			assertFalse(model.hasSupplements((String) issue.get("mid")));
		}

		// an unpacked issue whose archive is still there (the app stopped before deleting it) is a
		// zombie: the next status check removes its release and its data
		stand.emit("request_issue", "3002");
		waitFor("3002 downloaded", status(model, "3002", "downloaded"));
		File release = new File(model.getIssueReleasePath("3002"));
		// createNewFile returns true only when the file did not exist, which confirms the download
		// left no marker.
		assertTrue(new File(release.getParentFile(), "archive.complete").createNewFile());
		// Calling getIssueStatus directly runs the zombie check, so the status and the downloaded
		// list change without any wait.
		assertEquals("downloadable", model.getIssueStatus("3002"));
		assertEquals(new ArrayList<Object>(), model.getDownloadedIssues());
	}
}
