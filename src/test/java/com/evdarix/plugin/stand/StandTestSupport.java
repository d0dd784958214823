/*
 * Helpers shared by the stand and reader tests. server() starts one stub server and publishes its
 * URL as a system property. startActivity calls it before anything else, resets the state left by
 * an earlier test when the external storage folder has changed, and builds the activity. waitFor
 * alternates running the main looper with short real sleeps, so results posted by background
 * threads get handled. meet and sCatalogHold let a test pause catalog requests inside the server,
 * backgroundWorkDone drains AsyncTask's serial queue, and find walks a view tree.
 */
package com.evdarix.plugin.stand;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import com.evdarix.api.util.file.FileUtil;
import com.evdarix.plugin.androidmarket.BillingService;
import com.evdarix.plugin.stand.model.ModelManager;
import com.evdarix.standalone.app.lentreprise.LEntrepriseActivity;
import com.evdarix.stub.NewsStandServer;
import com.sun.net.httpserver.HttpExchange;

/**
 * Shared setup of the stand's Robolectric tests: the stub news-stand server (started once; the app's
 * base URL points at it before the model loads), the real LEntrepriseActivity, and waiting for the
 * app's background work and main looper. The reader tests use its server, waitFor and find too.
 */
public final class StandTestSupport {

	/**
	 * Set once by server() and returned by every later call.
	 */
	private static NewsStandServer sServer;
	/**
	 * The external storage folder seen at the last reset. A different folder marks a new test.
	 */
	private static File sTestStorage;
	/** While set, each catalog call meets it on arrival at the server and again before it is answered. */
	public static volatile CyclicBarrier sCatalogHold;

	private StandTestSupport() {
	}

	/**
	 * The stub server, started on first use, with the app pointed at it.
	 */
	public static synchronized NewsStandServer server() throws IOException {
		// The method is synchronized, so concurrent first calls still start only one server.
		if (sServer == null) {
			sServer = new NewsStandServer() {
				@Override
				protected void handle(HttpExchange exchange) throws IOException {
					// Read once into a local, so a test clearing the field while a request is in
					// flight cannot split the two meetings.
					CyclicBarrier hold = sCatalogHold;
					if (hold != null && exchange.getRequestURI().getPath().endsWith("/catalog")) {
						// The first meeting tells the test the request has arrived. The second
						// holds the answer until the test meets the barrier again, so the test
						// must call meet twice in step with it.
						meet(hold);
						meet(hold);
					}
					super.handle(exchange);
				}
			}.start(0);
			// Set before server() returns, so any code that reads the property after this call
			// sees the stub's URL.
			System.setProperty("evdarix.server", sServer.getUrl());
		}
		return sServer;
	}

	/**
	 * Starts LEntrepriseActivity against the stub server and waits until its catalog is shown. A
	 * test's first activity finds no catalog folder, no purchase registered on the server and no test
	 * purchase allowed; a later one finds what the earlier ones left.
	 */
	public static LEntrepriseActivity startActivity() throws Exception {
		// Runs first, so the server's URL property is in place before the activity and its model
		// are built.
		server();
		if (!Environment.getExternalStorageDirectory().equals(sTestStorage)) {
			// a new test: the catalog folder was fixed when ModelManager loaded (under the storage of
			// the test that loaded it), so it is emptied for this test's first activity
			sTestStorage = Environment.getExternalStorageDirectory();
			// CATALOG_PATH is a private static field, read by reflection. Its parent folder, the
			// catalog folder, is what gets deleted.
			Field catalogPath = ModelManager.class.getDeclaredField("CATALOG_PATH");
			catalogPath.setAccessible(true);
			FileUtil.deleteRecursive(new File((String) catalogPath.get(null)).getParent());
			// Purchases, the catalog hold and the test-purchase flag are reset together, so a new
			// test starts with none of the earlier test's state.
			sServer.forgetPurchases();
			sCatalogHold = null;
			ReflectionHelpers.setStaticField(BillingService.class, "sNextTestPurchaseAllowed", false);
		}
		LEntrepriseActivity activity = Robolectric.buildActivity(LEntrepriseActivity.class).setup().get();
		final StandPlugin stand = stand(activity);
		waitFor("the catalog", new Callable<Boolean>() {
			public Boolean call() {
				return stand.isCurrent("catalog");
			}
		});
		return activity;
	}

	public static StandPlugin stand(LEntrepriseActivity activity) {
		return (StandPlugin) activity.get("stand");
	}

	/**
	 * Lets the background tasks run and the main looper (on a clock moved as real time goes) handle
	 * what they post, until the condition holds; fails after 20 s.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is on the wall clock, 20000 ms ahead, not on the looper's clock.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round moves the main looper 10 ms and runs what is due before the condition is
			// checked. A condition that already holds still passes after one round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The real sleep gives background threads time to finish work and post to the looper.
			Thread.sleep(10);
		}
	}

	/** Meets the other party at the barrier; fails after 20 s. */
	public static void meet(CyclicBarrier barrier) throws IOException {
		try {
			// Timeout, interruption and a broken barrier all end up as one IOException. Inside the
			// server's handler this fails the request instead of hanging it.
			barrier.await(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IOException("the other party did not come", e);
		}
	}

	/** Waits until the background work queued so far, one task at a time as the app's tasks run, is done. */
	public static void backgroundWorkDone() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the countdown runs only after
		// every task queued before it. Tasks queued later are not waited for.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		if (!done.await(20, TimeUnit.SECONDS)) {
			throw new AssertionError("the background work did not end");
		}
	}

	/** A finger put down on the view (the stand's buttons act on ACTION_DOWN), then lifted. */
	public static void touch(View view) {
		// Both events carry time 0 at point (1, 1), just inside the view's top-left corner.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The views of the given type under root, in drawing order. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first, parent before children. root itself is included when it matches.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
