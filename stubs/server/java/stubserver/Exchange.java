/*
 * Stand-in for the app's back-end servers: one request to the stub server and its answer,
 * as handed to a StubServer.Endpoint.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Exchange {
    private final HttpExchange he;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final byte[] body;
    private int status;

    Exchange(HttpExchange he) throws IOException {
        this.he = he;
        this.body = he.getRequestBody().readAllBytes();
        addParams(he.getRequestURI().getRawQuery());
        String type = header("Content-Type");
        if (type != null && type.contains("x-www-form-urlencoded")) addParams(bodyText());
    }

    private void addParams(String encoded) {
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    public String method() { return he.getRequestMethod(); }

    /** The decoded path, e.g. "/api/poll/12". */
    public String path() { return he.getRequestURI().getPath(); }

    /** The first value of a decoded query (or posted form) parameter, or null. */
    public String param(String name) {
        List<String> v = params.get(name);
        return v == null ? null : v.get(0);
    }

    /** A request header (any case), or null. */
    public String header(String name) { return he.getRequestHeaders().getFirst(name); }

    public byte[] body() { return body; }

    public String bodyText() { return new String(body(), StandardCharsets.UTF_8); }

    /** Sets a response header; call before send. */
    public void setHeader(String name, String value) { he.getResponseHeaders().set(name, value); }

    /** Sends the answer (once); contentType may be null. */
    public void send(int status, String contentType, byte[] bytes) throws IOException {
        this.status = status;
        if (contentType != null) setHeader("Content-Type", contentType);
        boolean empty = bytes.length == 0 || status == 304 || status == 204 || method().equals("HEAD");
        he.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = he.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public void send(int status, String contentType, String text) throws IOException {
        send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public void json(int status, String json) throws IOException { send(status, "application/json; charset=utf-8", json); }

    public boolean sent() { return status != 0; }

    public int status() { return status; }
}
