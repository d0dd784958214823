/*
 * Runs Downloader and HtmlDownloader against a local HttpServer. The server serves the byte arrays
 * in files by path, records every Range header, can fail a set number of requests with 503, and
 * answers ranges with 206. One test resumes a download over a partial .tmp file after one failed
 * request. The other two copy pages and their linked files for offline reading, then check the
 * rewritten links and that pages linking to each other are all written.
 */
package com.evdarix.api.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads from a local server: a resumed download after a failed try, and a page copied for offline reading. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Bodies served by the server, keyed by normalized request path. Each test fills it before
	 * downloading.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * Range header of every request in arrival order, null when absent. It is guarded by its own
	 * lock because the handler runs on the server's threads.
	 */
	private final List<String> ranges = new ArrayList<String>();
	/**
	 * Number of upcoming requests to answer with 503 and no body.
	 */
	private int failuresLeft;
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String range = exchange.getRequestHeaders().getFirst("Range");
				// normalize folds "/123/css/../img/bg.png" into "/123/img/bg.png", the path the
				// stylesheet's url() leads to.
				byte[] body = files.get(exchange.getRequestURI().normalize().getPath());
				synchronized (ranges) {
					ranges.add(range);
				}
				int status = 200;
				// Failures are served first, before a missing path or a range is considered.
				if (failuresLeft > 0) {
					failuresLeft--;
					body = null;
					status = 503;
				} else if (body == null) {
					status = 404;
				} else if (range != null) {
					// Only the open-ended form bytes=N- is handled. For example, "bytes=4000-" on
					// 10000 bytes gives Content-Range "bytes 4000-9999/10000" and a 6000-byte
					// body.
					int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
					exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
					body = Arrays.copyOfRange(body, from, body.length);
					status = 206;
				}
				// A length of -1 tells HttpServer that no body follows.
				exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
				OutputStream os = exchange.getResponseBody();
				if (body != null) {
					os.write(body);
				}
				os.close();
			}
		});
		server.start();
		// The chosen port is read back after start so each test's URLs reach this server.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void aResumedDownloadAsksForTheRestAndKeepsThePartAlreadyThere() throws IOException {
		byte[] whole = new byte[10000];
		for (int i = 0; i < whole.length; i++) {
			// A repeating byte pattern, so a misplaced or doubled part would change the file's
			// content.
			whole[i] = (byte) (i * 7);
		}
		files.put("/archive", whole);
		File target = new File(tmp.getRoot(), "issue/archive.complete");
		target.getParentFile().mkdirs();
		// The first 4000 bytes already sit in the target's .tmp file, as a cut-short download
		// leaves them.
		Files.write(new File(target.getPath() + ".tmp").toPath(), Arrays.copyOf(whole, 4000));
		// The first request fails with 503, so the download has to try again.
		failuresLeft = 1;
		final List<String> progress = new ArrayList<String>();

		Downloader.download(null, base + "/archive", target.getPath(), new DownloadConfigurator() {
			public void onDownloadProgress(long downloaded, long total) {
				progress.add(downloaded + "/" + total);
			}
		}, 3, true, false);

		assertArrayEquals(whole, Files.readAllBytes(target.toPath()));
		// the failed try and the retry both ask only for the missing bytes
		assertEquals(Arrays.asList("bytes=4000-", "bytes=4000-"), ranges);
		// Progress starts at the 4000 bytes already on disk and counts against the whole 10000,
		// not the 6000 requested.
		assertEquals("4000/10000", progress.get(0));
		assertEquals("10000/10000", progress.get(progress.size() - 1));
	}

	@Test
	public void aPageAndItsFilesAreCopiedWithLinksPointingAtTheCopies() throws IOException {
		// The page mixes several link forms: a relative href, a root-relative src, a single-quoted
		// src, a link with a fragment to another page, and a mailto link that must stay as it is.
		files.put("/123/", ("<html><head><link rel=\"stylesheet\" href=\"css/style.css\"><script src=\"/123/js/app.js\"></script></head><body><img src='a.png'>"
				+ "<a href=\"notes.html#n1\">notes</a> <a href=\"mailto:desk@example.org\">mail</a></body></html>").getBytes(StandardCharsets.UTF_8));
		// The stylesheet's url() points to a file outside its own folder.
		files.put("/123/css/style.css", "body { background: url(../img/bg.png); }".getBytes(StandardCharsets.UTF_8));
		files.put("/123/img/bg.png", new byte[] { 1, 2, 3 });
		files.put("/123/a.png", new byte[] { 4, 5 });
		files.put("/123/js/app.js", "var ready = true;".getBytes(StandardCharsets.UTF_8));
		files.put("/123/notes.html", "<p id=\"n1\">notes</p>".getBytes(StandardCharsets.UTF_8));
		String dest = new File(tmp.getRoot(), "summary").getPath();

		// The page is stored only under "/123/", so this download of base + "/123" passes only if
		// that path is requested. The copy is read back from index.html.
		HtmlDownloader.download(null, base + "/123", dest);

		String page = read(dest + "/index.html");
		assertTrue(page, page.contains("href=\"file://" + dest + "/css/style.css\""));
		assertTrue(page, page.contains("src='file://" + dest + "/a.png'"));
		// a root-relative link is asked of the page's own host and port
		assertTrue(page, page.contains("src=\"file://" + dest + "/js/app.js\""));
		assertTrue(page, page.contains("href=\"file://" + dest + "/notes.html#n1\""));
		assertTrue(page, page.contains("href=\"mailto:desk@example.org\""));
		assertEquals("body { background: url(file://" + dest + "/css/../img/bg.png); }", read(dest + "/css/style.css"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dest, "img/bg.png").toPath()));
		assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(dest, "a.png").toPath()));
		assertEquals("<p id=\"n1\">notes</p>", read(dest + "/notes.html"));
	}

	@Test
	public void pagesLinkingToEachOtherAreEachCopiedOnce() throws IOException {
		// The pages form a loop, a to b and back to a, plus a self-link with a fragment. The copy
		// must therefore stop at pages it already has.
		files.put("/123/", "<a href=\"a.html\">a</a>".getBytes(StandardCharsets.UTF_8));
		files.put("/123/a.html", "<a href=\"b.html\">b</a> <a href=\"a.html#top\">top</a>".getBytes(StandardCharsets.UTF_8));
		files.put("/123/b.html", "<a href=\"a.html\">back</a>".getBytes(StandardCharsets.UTF_8));
		String dest = new File(tmp.getRoot(), "summary").getPath();

		HtmlDownloader.download(null, base + "/123", dest);

		assertEquals("<a href=\"file://" + dest + "/b.html\">b</a> <a href=\"file://" + dest + "/a.html#top\">top</a>", read(dest + "/a.html"));
		assertEquals("<a href=\"file://" + dest + "/a.html\">back</a>", read(dest + "/b.html"));
	}

	private static String read(String path) throws IOException {
		// trim lets the comparisons ignore leading and trailing whitespace in the written files.
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
	}
}
