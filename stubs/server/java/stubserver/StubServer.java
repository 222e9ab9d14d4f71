/*
 * Stand-in for the app's back-end servers: not the real services. One small HTTP server on
 * loopback that serves the content files under stubs/server/content and the endpoints listed
 * in routes(). Text content may name "{{server}}", replaced by this server's address.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class StubServer {

    /** Answers requests under its path prefix; false hands the request on to the content files. */
    public interface Endpoint {
        boolean handle(Exchange ex) throws IOException;
    }

    /** The endpoints, one line each: {@code s.route("/api/x/", new XEndpoint(s));} */
    private static void routes(StubServer s) {
        s.route("/api/poll/", new PollEndpoint());
        s.route("/api/foresite/", new ForesiteEndpoint(s));
        s.route("/api/store/order", new StoreOrderEndpoint(s));
        s.route("/api/novo/search", new NovoSearchEndpoint(s));
        s.route("/api/ti/", new TiEndpoint(s));
        s.route("/api/login/", new LoginEndpoint(s));
        s.route("/api/device", new LoginEndpoint(s));
        s.route("/search/_", new ElasticSearchEndpoint(s));
    }

    private static final String TEXT = "text/plain; charset=utf-8";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final HttpServer http;
    private final Path root;
    private final Properties types = new Properties();
    private final TreeMap<String, Endpoint> endpoints = new TreeMap<>();
    private final boolean verbose = Boolean.getBoolean("stub.verbose");

    private StubServer(int port, Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        Path typesFile = this.root.resolve("content-types.properties");
        if (Files.isRegularFile(typesFile)) try (InputStream in = Files.newInputStream(typesFile)) {
            types.load(in);
        }
        // No executor: one dispatcher thread, so endpoints keep plain in-memory state unlocked.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
    }

    /** Starts a server on port (0 picks a free one) over the folder of property stub.content. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port, Paths.get(System.getProperty("stub.content", "stubs/server/content")));
        routes(s);
        s.http.start();
        return s;
    }

    /** Serves on property stub.port (default 8765) until the process is ended. */
    public static void main(String[] args) throws IOException {
        StubServer s = start(Integer.getInteger("stub.port", 8765));
        System.err.println("stub server at " + s.baseUrl() + " serving " + s.root);
    }

    /** "http://127.0.0.1:port/" */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    /** Sends requests whose path starts with prefix to endpoint (longest prefix wins). */
    public void route(String prefix, Endpoint endpoint) { endpoints.put(prefix, endpoint); }

    /** The file at a path relative to the content root, or null if the path uses "..". */
    public Path file(String relative) {
        String rel = relative.startsWith("/") ? relative.substring(1) : relative;
        if (("/" + rel + "/").matches(".*[/\\\\]\\.\\.[/\\\\].*")) return null;
        Path p = root.resolve(rel).normalize();
        return p.startsWith(root) ? p : null;
    }

    /** A content file's text with {{server}} replaced. */
    public String readText(String relative) throws IOException {
        Path p = file(relative);
        if (p == null) throw new IOException("outside content root: " + relative);
        return expand(Files.readString(p));
    }

    /** Replaces {{server}} with the base URL without its trailing slash. */
    public String expand(String text) {
        String base = baseUrl();
        return text.replace("{{server}}", base.substring(0, base.length() - 1));
    }

    /** The content type of a file name: its longest suffix in content-types.properties. */
    private String contentType(String name) {
        String best = null;
        for (String suffix : types.stringPropertyNames()) {
            if (name.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))
                    && (best == null || suffix.length() > best.length())) best = suffix;
        }
        return best == null ? "application/octet-stream" : types.getProperty(best).trim();
    }

    private void serve(HttpExchange he) throws IOException {
        Exchange ex = new Exchange(he);
        try {
            Endpoint e = endpointFor(ex.path());
            if (e == null || !e.handle(ex)) serveStatic(ex);
        } catch (Exception e) {
            e.printStackTrace();
            if (!ex.sent()) ex.send(500, TEXT, String.valueOf(e));
        } finally {
            if (!ex.sent()) ex.send(500, TEXT, "no response");
            if (verbose) System.err.println(ex.method() + " " + he.getRequestURI() + " " + ex.status());
            he.close();
        }
    }

    private Endpoint endpointFor(String path) {
        // Prefixes of one path sort by length, so the first match from the top is the longest.
        for (Map.Entry<String, Endpoint> e : endpoints.descendingMap().entrySet()) {
            if (path.startsWith(e.getKey())) return e.getValue();
        }
        return null;
    }

    private void serveStatic(Exchange ex) throws IOException {
        Path p = file(ex.path());
        if (!ex.method().equals("GET") && !ex.method().equals("HEAD")) {
            ex.send(405, TEXT, "method not allowed");
        } else if (p == null) {
            ex.send(403, TEXT, "forbidden");
        } else if (!Files.isRegularFile(p)) {
            ex.send(404, TEXT, "not found: " + ex.path());
        } else {
            String type = contentType(p.getFileName().toString());
            boolean text = type.startsWith("text/") || type.contains("json") || type.contains("javascript");
            long mtime = Files.getLastModifiedTime(p).toMillis();
            String etag = "\"" + Long.toHexString(Files.size(p)) + "-" + Long.toHexString(mtime)
                    + (text ? "-" + Integer.toHexString(baseUrl().hashCode()) : "") + "\"";
            ex.setHeader("ETag", etag);
            ex.setHeader("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(mtime)));
            String inm = ex.header("If-None-Match");
            String ims = ex.header("If-Modified-Since");
            if (inm != null ? inm.contains(etag) || inm.trim().equals("*") : ims != null && mtime / 1000 <= parseDate(ims)) {
                ex.send(304, null, new byte[0]);
            } else if (text) {
                ex.send(200, type, expand(Files.readString(p)));
            } else {
                ex.send(200, type, Files.readAllBytes(p));
            }
        }
    }

    private static long parseDate(String date) {
        try {
            return ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (RuntimeException e) {
            return Long.MIN_VALUE;
        }
    }
}
