/*
 * Robolectric tests covering two things. The first is api.json.JSON decoding plain text, JSONP
 * text with a named callback, and the bodies served by a local HttpServer. The second is
 * ConfigFile writing values to a JSON file in a temporary folder and reading them back through a
 * new instance.
 */
package com.evdarix.api.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import com.evdarix.api.config.ConfigFile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** api.json.JSON from text, JSONP text and a URL; ConfigFile keeping its values in a JSON file. */
@RunWith(RobolectricTestRunner.class)
public class JSONTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void decodesTextJsonpAndTheBodyOfAUrl() throws IOException {
		Map<?, ?> plain = (Map<?, ?>) JSON.decode("{\"a\":[1,2]}");
		// The list is compared through its text, so the number type the decoder picks does not
		// matter.
		assertEquals("[1, 2]", "" + plain.get("a"));

		// Surrounding spaces and the trailing semicolon around the callback are accepted.
		Map<?, ?> wrapped = (Map<?, ?>) JSON.decode(" cb({\"b\":\"x\"}); ", "cb");
		assertEquals("x", wrapped.get("b"));
		// A callback of another name gives null, not the object.
		assertNull(JSON.decode("other({\"b\":\"x\"})", "cb"));

		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Both bodies break a line inside the object, so decoding from a URL must read
				// across lines. /jsonp answers with a JSONP call; every other path answers with
				// plain JSON.
				byte[] body = (exchange.getRequestURI().getPath().equals("/jsonp") ? "cb({\"c\":\n3});" : "{\"c\":\n\"d\"}")
						.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The same decode call, given a URL instead of JSON text, fetches and decodes the
			// body.
			assertEquals("d", ((Map<?, ?>) JSON.decode(base + "/plain")).get("c"));
			assertEquals("3", "" + ((Map<?, ?>) JSON.decode(base + "/jsonp", "cb")).get("c"));
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			server.stop(0);
		}
		// an unreachable URL gives null
		assertNull(JSON.decode("http://127.0.0.1:1/none"));
	}

	@Test
	public void configFileKeepsItsValuesAcrossInstances() {
		// The folder "account" does not exist yet under the temporary root.
		String path = new File(tmp.getRoot(), "account/account.json").getPath();
		ConfigFile<Object> config = new ConfigFile<Object>(path);
		// A new file starts empty, so an unknown key gives null.
		assertNull(config.get("login"));
		config.set("login", "marie");
		config.set("issues", Arrays.asList("12", "13"));
		config.save();

		// A second instance on the same path can only see what save wrote to disk.
		ConfigFile<Object> again = new ConfigFile<Object>(path);
		assertEquals("marie", again.get("login"));
		assertEquals(Arrays.asList("12", "13"), again.get("issues"));
	}
}
