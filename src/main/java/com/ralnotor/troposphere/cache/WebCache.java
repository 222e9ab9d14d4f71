package com.ralnotor.troposphere.cache;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests off the main thread and answers their listeners on it. Successful GET responses
 * are kept in memory, where get(url) and web views (through CACHE_URL) find them. action:// URLs
 * go to the navigation manager's controllers.
 */
public class WebCache {
    /** Prefix under which web views reach kept responses; asset fonts live under its fonts/. */
    public static final String CACHE_URL = "https://cache.troposphere/";
    private static final String FONTS = CACHE_URL + "fonts/";
    /**
     * Cap on the kept map: adding the 201st response drops the least recently used one.
     */
    private static final int KEPT = 200;
    private static WebCache instance;

    /** Hears of one request; everything but requestFinished has a default. */
    public interface AsyncRequestListener {
        void requestFinished(CacheResponse response);

        default void requestFailed(CacheResponse response) {
        }

        /** Runs off the main thread before the response is delivered. */
        default void processResponse(CacheResponse response) {
            Utils.processResponse(response, null, response.getContentType());
        }

        default void onCancel() {
        }
    }

    /** A listener that must handle both outcomes. */
    public abstract static class AsyncRequestAdapter implements AsyncRequestListener {
        @Override
        public abstract void requestFailed(CacheResponse response);
    }

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "WebCache");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With access order on, every read or write moves an entry to the end, so removeEldestEntry
     * drops the one used longest ago. The map is synchronized because worker threads write to it
     * while other threads read.
     */
    private final Map<String, CacheResponse> kept = Collections.synchronizedMap(
            new LinkedHashMap<String, CacheResponse>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheResponse> eldest) {
                    return size() > KEPT;
                }
            });
    private NavigationManager navigationManager;

    public static synchronized WebCache getInstance() {
        if (instance == null) instance = new WebCache();
        return instance;
    }

    public void setNavigationManager(NavigationManager navigationManager) {
        this.navigationManager = navigationManager;
    }

    public void get(final CacheRequest request) {
        if (request.url != null && request.url.startsWith("action://")) {
            // Without a navigation manager an action gets a 404 response, still posted so that the
            // listener hears of it on the main thread after get returns.
            if (navigationManager == null) {
                main.post(() -> deliver(request, CacheResponse.notFoundResponse(request.url)));
            } else {
                // performAction runs on the main thread, and its answer is posted again, so
                // deliver never runs inside performAction's own call.
                main.post(() -> navigationManager.performAction(request.url, request.body, request.getTag(),
                        response -> main.post(() -> deliver(request, response))));
            }
            return;
        }
        executor.execute(() -> {
            // A request cancelled while it waited is dropped before any network work; its listener
            // already had onCancel.
            if (request.isCancelled()) return;
            CacheResponse response = fetch(request);
            try {
                // A processing exception turns the response into a 422, so the listener gets
                // requestFailed instead of requestFinished.
                if (request.listener != null) request.listener.processResponse(response);
            } catch (RuntimeException e) {
                TropoLogger.log(TropoLogger.ROOT, android.util.Log.WARN, "Cannot process " + request.url, e);
                response.setStatusCode(422);
            }
            // deliver checks cancellation again on the main thread, because cancel may arrive
            // during the fetch.
            main.post(() -> deliver(request, response));
        });
    }

    /** A kept response for url (with or without CACHE_URL before it), fetched now when none is kept. */
    public CacheResponse get(String url) {
        if (url == null) return null;
        // Stripping the CACHE_URL prefix makes both forms share one key. On a miss, only keys
        // starting with "http" are fetched, synchronously on the calling thread and without
        // processing.
        String real = url.startsWith(CACHE_URL) ? url.substring(CACHE_URL.length()) : url;
        CacheResponse response = kept.get(real);
        if (response == null && real.startsWith("http")) {
            response = fetch(new CacheRequest(real, null));
        }
        return response;
    }

    public void delete(String url) {
        kept.remove(url);
    }

    public static boolean isAssetFont(String url) {
        return url != null && url.startsWith(FONTS);
    }

    public static WebResourceResponse assetFont(String url) {
        String name = url.substring(FONTS.length());
        try {
            InputStream in = BaseApp.getInstance().getAssets().open("fonts/" + name);
            return new WebResourceResponse(name.endsWith(".otf") ? "font/otf" : "font/ttf", null, in);
        } catch (IOException e) {
            return null;
        }
    }

    private void deliver(CacheRequest request, CacheResponse response) {
        // Whichever of cancel and delivery comes first wins, and a request is delivered at most
        // once.
        if (request.isCancelled() || request.isDelivered()) return;
        request.setDelivered();
        if (request.listener == null) return;
        if (response.isSuccess()) {
            request.listener.requestFinished(response);
        } else {
            request.listener.requestFailed(response);
        }
    }

    private CacheResponse fetch(CacheRequest request) {
        String url = request.url;
        if (url == null) return new CacheResponse(null, null, 400, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s per read; a timeout is an IOException and becomes status 0.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A body makes this a POST with Content-Type defaulting to application/json. It is set
            // after the caller's headers, so it overrides any Content-Type among them.
            if (request.body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        request.contentType != null ? request.contentType : "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            int status = connection.getResponseCode();
            // Error statuses read the error stream so the error body is kept; when that stream is
            // null, data stays null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            CacheResponse response = new CacheResponse(url, in == null ? null : readAll(in), status,
                    connection.getContentType());
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes with a null key and is skipped; for repeated headers only
                // the first value is kept.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    response.headers.put(header.getKey().toLowerCase(Locale.US), header.getValue().get(0));
                }
            }
            String location = connection.getHeaderField("Location");
            // A Location header is resolved against the request URL; without one, the connection's
            // final URL is used, which differs from url after followed redirects.
            response.setLocation(location != null ? Utils.realUrl(location, url) : connection.getURL().toString());
            // Only bodyless successes with data are kept, under the request URL rather than the
            // final location.
            if (request.body == null && response.isValid()) kept.put(url, response);
            return response;
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure, such as a malformed URL or a non-HTTP scheme, becomes
            // status 0 with no data, which deliver treats as failure.
            return new CacheResponse(url, null, 0, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
