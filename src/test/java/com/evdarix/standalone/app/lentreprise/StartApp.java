/*
 * Runs the app end to end on the wall clock rather than on a paused looper. The main looper is
 * idled in short sleep loops so that background threads can post back to it, and every phase is
 * bounded by one shared 60-second deadline. The server's address is handed to the app through the
 * evdarix.server system property, so it is set before the activity is built. The splash and
 * catalog phases run in order, and each is polled until its screen changes or the deadline passes.
 */
package com.evdarix.standalone.app.lentreprise;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.plugin.stand.StandPlugin;
import com.evdarix.plugin.stand.model.ModelManager;
import com.evdarix.stub.NewsStandServer;

/**
 * The start (README): the host's part of running the app, and no more. It starts the news-stand server
 * stand-in on 127.0.0.1, points the app at it, creates LEntrepriseActivity in Robolectric as Android
 * would, runs the main looper until the splash screen has given way to the catalog, writes screenshots
 * of both under target/ and prints what the catalog shows. Not part of the test suite (no "Test" in its
 * name): run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-xlarge-land")
public class StartApp {

	@Test
	public void start() throws Exception {
		// The port comes from the evdarix.server.port property, or 0 when it is unset.
		NewsStandServer server = new NewsStandServer().start(Integer.getInteger("evdarix.server.port", 0));
		System.setProperty("evdarix.server", server.getUrl());
		System.out.println("News-stand server stand-in on " + server.getUrl());
		try {
			// setup() takes the activity through create, start and resume, as a real launch would.
			LEntrepriseActivity activity = Robolectric.buildActivity(LEntrepriseActivity.class).setup().get();
			StandPlugin stand = (StandPlugin) activity.get("stand");
			// the last frame of the splash screen before it gives way
			long end = System.currentTimeMillis() + 60000;
			while (stand.isCurrent("splashscreen") && System.currentTimeMillis() < end) {
				screenshot(activity, "target/start-splash.png");
				run(20);
			}
			while (!stand.isCurrent("catalog") && System.currentTimeMillis() < end) {
				run(100);
			}
			// covers come through the image loader's threads
			run(3000);
			screenshot(activity, "target/start-catalog.png");
			System.out.println("Screenshots: target/start-splash.png, target/start-catalog.png");

			System.out.println("Screen: " + (stand.isCurrent("catalog") ? "catalog" : "not the catalog"));
			System.out.println("Texts on screen:");
			printTexts(activity.getWindow().getDecorView());
			ModelManager model = stand.getModelManager();
			System.out.println("Issues shown (the first issue of each title):");
			// One entry per title is printed, showing the title's name, the caption, the mid and
			// the download status.
			for (Map<String, Object> issue : model.getFirstIssues()) {
				String mid = "" + issue.get("mid");
				System.out.println("  " + model.getTitleFromIssueMid(mid).get("name") + " | " + model.getCaption(issue)
						+ " | issue " + mid + " | " + model.getIssueStatus(mid));
			}
		} finally {
			// The server is stopped even when the run fails.
			server.stop();
		}
	}

	/** Runs the main looper for about that many milliseconds, letting background tasks post to it. */
	private static void run(long millis) throws InterruptedException {
		// The do-while runs at least one round, even for 0 ms.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private static void screenshot(LEntrepriseActivity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height is rejected by
		// createBitmap. ARGB_8888 takes 4 bytes per pixel.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(path));
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped with its whole subtree. Non-empty texts are
		// printed depth-first, in child order.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
