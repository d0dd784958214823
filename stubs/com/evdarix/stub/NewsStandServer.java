/*
 * Stand-in for the news-stand server the app talks to, which can't be had here. It also stands in for
 * the sign-in service (the "authenticate" call). A small HTTP server (JDK com.sun.net.httpserver) on
 * 127.0.0.1 that does the server's work from the data files in stubs/data (or the folder named by the
 * system property evdarix.server.data): the catalog of a point of sale with each issue's access terms,
 * the issue archives (tar.gz of a release folder, with Range), purchase registration, sign-in, covers,
 * title logos and icons, issue summary pages and the kewego / brightcove stream look-up.
 * The app is pointed at it with the system property evdarix.server=<getUrl()>.
 * Registered purchases are kept in memory while it runs; forgetPurchases() (for tests) clears them.
 */
package com.evdarix.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.arnx.jsonic.JSON;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("unchecked")
public class NewsStandServer {
    private static final String API = "/api/v3_0/";
    private static final Map<String, String> METHODS = Map.of("catalog", "for_point_of_sale", "spawn", "for_issue",
            "purchase", "register_by_product_id", "authenticate", "at_point_of_sale");

    private final File mData;
    private final Set<String> mPurchases = Collections.synchronizedSet(new HashSet<String>());
    private HttpServer mServer;
    private ExecutorService mExecutor;

    /** Serves the data folder named by evdarix.server.data, else stubs/data under the working directory. */
    public NewsStandServer() {
        this(new File(System.getProperty("evdarix.server.data", "stubs/data")));
    }

    public NewsStandServer(File data) {
        mData = data.getAbsoluteFile();
    }

    /** Listens on 127.0.0.1:port; port 0 takes a free one. */
    public NewsStandServer start(int port) throws IOException {
        if (!new File(mData, "catalog.json").isFile()) {
            throw new IOException("no catalog.json in " + mData);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "news-stand-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** For tests: forgets every registered purchase, so each test starts from the served data alone. */
    public void forgetPurchases() {
        mPurchases.clear();
    }

    /** The base URL to give the app as -Devdarix.server. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        NewsStandServer server = new NewsStandServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("news-stand server at " + server.getUrl() + " serving " + server.mData);
        System.out.println("run the app with -Devdarix.server=" + server.getUrl());
    }

    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.startsWith(API)) {
                call(exchange, path.substring(API.length()).replaceAll("/+$", ""));
            } else if (method.equals("GET")) {
                get(exchange, path.substring(1).split("/", -1));
            } else {
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // ---- JSON-RPC calls: form field "jsonrpc" = {"jsonrpc","method","id","params":{"business","basic_auth","params":{…}}}

    private void call(HttpExchange exchange, String name) throws IOException {
        Map<String, Object> envelope = readEnvelope(exchange);
        Object id = envelope == null ? null : envelope.get("id");
        Map<String, Object> params = envelope == null ? null : map(map(envelope.get("params")).get("params"));
        if (envelope == null || !(envelope.get("method") instanceof String) || params == null) {
            error(exchange, 400, id, -32600, "invalid request: form field jsonrpc must hold a JSON-RPC envelope");
            return;
        }
        String method = (String) envelope.get("method");
        String expected = METHODS.get(name);
        if (expected == null) {
            error(exchange, 404, id, -32601, "no API " + name);
            return;
        }
        if (!method.equals(expected)) {
            error(exchange, 400, id, -32601, "method not found: " + method);
            return;
        }
        Map<String, Object> pointOfSale = pointOfSale("name", params.get("point_of_sale"));
        if (pointOfSale == null || !pointOfSale.get("basic_auth").equals(map(envelope.get("params")).get("basic_auth"))) {
            error(exchange, 403, id, 1, "unknown point of sale or wrong basic_auth");
        } else if (name.equals("catalog")) {
            catalog(exchange, id, pointOfSale, params);
        } else if (name.equals("spawn")) {
            spawn(exchange, id, pointOfSale, params);
        } else if (name.equals("purchase")) {
            purchase(exchange, id, pointOfSale, params);
        } else {
            authenticate(exchange, id, params);
        }
    }

    private void catalog(HttpExchange exchange, Object id, Map<String, Object> pointOfSale, Map<String, Object> params) throws IOException {
        String device = string(params.get("with_device_id"));
        List<Object> members = list(params.get("with_members"));
        int maxIssues = params.get("version_max_issues") instanceof Number ? ((Number) params.get("version_max_issues")).intValue() : 0;
        boolean onlyMainVersion = Boolean.TRUE.equals(params.get("only_main_version"));
        boolean withPrice = Boolean.TRUE.equals(params.get("with_price"));

        List<Object> catalog = new ArrayList<Object>();
        for (Object titleData : list(pointOfSale.get("titles"))) {
            Map<String, Object> title = new LinkedHashMap<String, Object>(map(titleData));
            List<Object> versions = new ArrayList<Object>();
            for (Object versionData : list(title.get("versions"))) {
                if (onlyMainVersion && !versions.isEmpty()) {
                    break;
                }
                Map<String, Object> version = new LinkedHashMap<String, Object>(map(versionData));
                List<Object> issues = new ArrayList<Object>();
                for (Object issueData : list(version.get("issues"))) {
                    if (maxIssues > 0 && issues.size() >= maxIssues) {
                        break;
                    }
                    Map<String, Object> issue = new LinkedHashMap<String, Object>(map(issueData));
                    issue.put("access_terms", accessTerms(title, issue, device, members));
                    issue.remove("release");
                    if (!withPrice) {
                        issue.remove("price");
                    }
                    issues.add(issue);
                }
                version.put("issues", issues);
                versions.add(version);
            }
            title.put("versions", versions);
            catalog.add(title);
        }
        Map<String, Object> value = new LinkedHashMap<String, Object>();
        value.put("catalog", catalog);
        result(exchange, id, value);
    }

    /** Why the device or member may read the issue: its free tag, a member's subscription to its title, a registered purchase. */
    private List<String> accessTerms(Map<String, Object> title, Map<String, Object> issue, String device, List<Object> members) throws IOException {
        List<String> terms = new ArrayList<String>();
        if (list(issue.get("tags")).contains("free")) {
            terms.add("free");
        }
        for (Object user : list(load("users.json"))) {
            if (members.contains(map(user).get("member")) && list(map(user).get("subscriptions")).contains(title.get("mid"))) {
                terms.add("subscription:" + map(user).get("member"));
            }
        }
        if (device != null && mPurchases.contains(device + "/" + issue.get("mid"))) {
            terms.add("purchase");
        }
        return terms;
    }

    /** The issue's release folder as a tar.gz; params: issue, device_id, with_members. */
    private void spawn(HttpExchange exchange, Object id, Map<String, Object> pointOfSale, Map<String, Object> params) throws IOException {
        Map<String, Object>[] found = findIssue(pointOfSale, string(params.get("issue")));
        File release = found == null ? null : child(new File(mData, "releases"), string(found[1].get("release")));
        if (release == null || !release.isDirectory()) {
            error(exchange, 404, id, 2, "unknown issue or issue without release: " + params.get("issue"));
            return;
        }
        if (accessTerms(found[0], found[1], string(params.get("device_id")), list(params.get("with_members"))).isEmpty()) {
            error(exchange, 403, id, 3, "no access to issue " + params.get("issue"));
            return;
        }
        byte[] archive = targz(release);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            long start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= archive.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + archive.length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (archive.length - 1) + "/" + archive.length);
            send(exchange, 206, "application/x-gzip", Arrays.copyOfRange(archive, (int) start, archive.length));
        } else {
            send(exchange, 200, "application/x-gzip", archive);
        }
    }

    /** Records a purchase when the receipt decodes and names the product (title slug) and the issue. */
    private void purchase(HttpExchange exchange, Object id, Map<String, Object> pointOfSale, Map<String, Object> params) throws IOException {
        String productId = string(params.get("product_id"));
        String issueMid = string(params.get("issue"));
        String device = string(params.get("device_id"));
        Map<String, Object>[] found = findIssue(pointOfSale, issueMid);
        if (found == null || productId == null || !productId.equals(found[0].get("slug")) || device == null) {
            error(exchange, 200, id, 2, "unknown product " + productId + " or issue " + issueMid);
            return;
        }
        if (!receiptNames(string(params.get("receipt")), productId, issueMid)) {
            error(exchange, 200, id, 4, "receipt does not name product " + productId + " and issue " + issueMid);
            return;
        }
        mPurchases.add(device + "/" + issueMid);
        Map<String, Object> value = new LinkedHashMap<String, Object>();
        value.put("issue", issueMid);
        value.put("access_terms", Arrays.asList("purchase"));
        result(exchange, id, value);
    }

    /**
     * receipt = Base64(JSON {"signedData","signature"}); signedData = JSON {"orders":[{"productId",
     * "developerPayload","purchaseState"}]}. An order names the purchase when its productId is the slug
     * (or the slug with "-" as "_", the store's product id, or the store's test product
     * "android.test.purchased", which a title may be sold as in tests), its developerPayload is the issue mid or
     * JSON whose "p" is the issue mid, and its purchaseState, when given, is 0 (purchased).
     * The signature is not checked.
     */
    private boolean receiptNames(String receipt, String productId, String issueMid) {
        try {
            Map<String, Object> infos = map(JSON.decode(new String(Base64.getMimeDecoder().decode(receipt), StandardCharsets.UTF_8)));
            for (Object orderData : list(map(JSON.decode(string(infos.get("signedData")))).get("orders"))) {
                Map<String, Object> order = map(orderData);
                String payload = string(order.get("developerPayload"));
                if (payload != null && payload.startsWith("{")) {
                    payload = string(map(JSON.decode(payload)).get("p"));
                }
                boolean product = productId.equals(order.get("productId")) || productId.replace('-', '_').equals(order.get("productId"))
                        || "android.test.purchased".equals(order.get("productId"));
                Object state = order.get("purchaseState");
                if (product && issueMid.equals(payload) && (state == null || ((Number) state).intValue() == 0)) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // not Base64, not JSON or not the expected shape: names nothing
        }
        return false;
    }

    /** The sign-in service: params.proxy_param {user_name, password} checked against users.json. */
    private void authenticate(HttpExchange exchange, Object id, Map<String, Object> params) throws IOException {
        Map<String, Object> credentials = map(params.get("proxy_param"));
        for (Object userData : list(load("users.json"))) {
            Map<String, Object> user = map(userData);
            if (credentials != null && user.get("login").equals(credentials.get("user_name")) && user.get("password").equals(credentials.get("password"))) {
                Map<String, Object> value = new LinkedHashMap<String, Object>();
                value.put("member", user.get("member"));
                result(exchange, id, value);
                return;
            }
        }
        error(exchange, 200, id, 5, "wrong login or password");
    }

    // ---- GET: covers, title logo and icon, summary pages, video look-up, media

    private void get(HttpExchange exchange, String[] segments) throws IOException {
        File file = null;
        String route = segments[0];
        if (route.equals("thumbnail") && segments.length == 5 && segments[1].equals("issue") && segments[3].equals("front")) {
            String size = segments[4].equals("catalog-cover-thumbnail.jpeg") ? "-thumbnail"
                    : segments[4].equals("catalog-cover.jpeg") ? "" : segments[4].equals("catalog-cover-large.jpeg") ? "-large" : null;
            file = size == null ? null : child(new File(mData, "covers"), segments[2] + size + ".png");
        } else if (route.equals("resources") && segments.length == 5 && segments[3].equals("img")
                && (segments[4].equals("logo.png") || segments[4].equals("icon.png"))) {
            Map<String, Object> pointOfSale = pointOfSale("slug", segments[1]);
            if (pointOfSale != null && findTitle(pointOfSale, segments[2]) != null) {
                file = child(new File(mData, "titles"), segments[2] + "/" + segments[4]);
            }
        } else if (route.equals("article") && segments.length >= 4 && segments[1].equals("summary")) {
            Map<String, Object> pointOfSale = pointOfSale("slug", segments[2]);
            Map<String, Object>[] found = pointOfSale == null ? null : findIssue(pointOfSale, segments[3]);
            File summary = found == null ? null : summaryFolder(child(new File(mData, "releases"), string(found[1].get("release"))));
            if (summary != null) {
                String rest = String.join("/", Arrays.copyOfRange(segments, 4, segments.length));
                file = child(summary, rest.isEmpty() ? "index.html" : rest);
            }
        } else if (route.equals("video") && segments.length == 4) {
            videoStream(exchange, segments[1], segments[2], segments[3]);
            return;
        } else if (route.equals("media") && segments.length == 2) {
            file = child(new File(mData, "media"), segments[1]);
        }
        if (file == null || !file.isFile()) {
            // titled as the news-stand server's 404 page, which the app looks for in a summary page
            send(exchange, 404, "text/html; charset=utf-8",
                    "<html><head><title>Erreur 404</title></head><body>Page introuvable</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    /** GET /video/kewego/{user}/{key} and /video/brightcove/{account}/{track}: {"url": stream URL} from videos.json. */
    private void videoStream(HttpExchange exchange, String service, String first, String second) throws IOException {
        String[] keys = service.equals("kewego") ? new String[] {"user", "key"} : new String[] {"account", "track"};
        for (Object videoData : list(map(load("videos.json")).get(service))) {
            Map<String, Object> video = map(videoData);
            if (first.equals(video.get(keys[0])) && second.equals(video.get(keys[1]))) {
                Map<String, Object> reply = new LinkedHashMap<String, Object>();
                reply.put("url", getUrl() + "/" + video.get("stream"));
                send(exchange, 200, "application/json", JSON.encode(reply).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 404, "application/json", "{\"error\":\"unknown video\"}".getBytes(StandardCharsets.UTF_8));
    }

    /** summary/ of the first product of a release (release/manifest.json) that has summary/index.html. */
    private File summaryFolder(File release) throws IOException {
        File manifest = release == null ? null : new File(release, "manifest.json");
        if (manifest == null || !manifest.isFile()) {
            return null;
        }
        for (Object product : list(map(decode(manifest)).get("products"))) {
            File summary = child(release, map(product).get("href") + "/summary");
            if (summary != null && new File(summary, "index.html").isFile()) {
                return summary;
            }
        }
        return null;
    }

    // ---- data

    private Object load(String name) throws IOException {
        return decode(new File(mData, name));
    }

    private static Object decode(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return JSON.decode(in);
        }
    }

    /** The point of sale of catalog.json whose key ("name" or "slug") has that value. */
    private Map<String, Object> pointOfSale(String key, Object value) throws IOException {
        for (Object pointOfSale : list(map(load("catalog.json")).get("points_of_sale"))) {
            if (map(pointOfSale).get(key).equals(value)) {
                return map(pointOfSale);
            }
        }
        return null;
    }

    private static Map<String, Object> findTitle(Map<String, Object> pointOfSale, String slug) {
        for (Object title : list(pointOfSale.get("titles"))) {
            if (map(title).get("slug").equals(slug)) {
                return map(title);
            }
        }
        return null;
    }

    /** {title, issue} of the point of sale's issue with that mid, or null. */
    private static Map<String, Object>[] findIssue(Map<String, Object> pointOfSale, String mid) {
        for (Object title : list(pointOfSale.get("titles"))) {
            for (Object version : list(map(title).get("versions"))) {
                for (Object issue : list(map(version).get("issues"))) {
                    if (map(issue).get("mid").equals(mid)) {
                        return new Map[] {map(title), map(issue)};
                    }
                }
            }
        }
        return null;
    }

    /** A file under the folder, or null when the relative path is missing or leaves it. */
    private static File child(File folder, String relative) throws IOException {
        if (relative == null) {
            return null;
        }
        File file = new File(folder, relative).getCanonicalFile();
        return file.toPath().startsWith(folder.getCanonicalFile().toPath()) ? file : null;
    }

    /** The folder's content as tar.gz: every directory entry first, then the files, in name order. */
    private static byte[] targz(File folder) throws IOException {
        List<File> directories = new ArrayList<File>();
        List<File> files = new ArrayList<File>();
        collect(folder, directories, files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (File file : directories) {
                TarArchiveEntry entry = new TarArchiveEntry(relative(folder, file) + "/");
                entry.setModTime(file.lastModified());
                tar.putArchiveEntry(entry);
                tar.closeArchiveEntry();
            }
            for (File file : files) {
                TarArchiveEntry entry = new TarArchiveEntry(relative(folder, file));
                entry.setSize(file.length());
                entry.setModTime(file.lastModified());
                tar.putArchiveEntry(entry);
                Files.copy(file.toPath(), tar);
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void collect(File folder, List<File> directories, List<File> files) {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                directories.add(child);
                collect(child, directories, files);
            } else {
                files.add(child);
            }
        }
    }

    private static String relative(File folder, File file) {
        return folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    // ---- HTTP and JSON helpers

    private static Map<String, Object> readEnvelope(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "UTF-8";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            if (pair.startsWith("jsonrpc=")) {
                try {
                    Object envelope = JSON.decode(URLDecoder.decode(pair.substring(8), charset));
                    return envelope instanceof Map && map(((Map<String, Object>) envelope).get("params")) != null ? (Map<String, Object>) envelope : null;
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void result(HttpExchange exchange, Object id, Object value) throws IOException {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("value", value);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("jsonrpc", "2.0");
        reply.put("id", id);
        reply.put("result", result);
        send(exchange, 200, "application/json; charset=utf-8", JSON.encode(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, Object id, int code, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("message", message);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("jsonrpc", "2.0");
        reply.put("id", id);
        reply.put("error", error);
        send(exchange, status, "application/json; charset=utf-8", JSON.encode(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "png": return "image/png";
            case "html": return "text/html; charset=utf-8";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
