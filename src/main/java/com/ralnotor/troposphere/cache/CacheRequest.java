/*
 * Describes one request for WebCache: the URL, an optional body and content type, headers and a
 * caller tag; execute hands it to the shared WebCache. The cancelled and delivered flags decide
 * which of cancel and delivery wins, and once either is set the other does nothing.
 */
package com.ralnotor.troposphere.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One GET request, or a POST when it has a body, run by WebCache off the main thread. The
 * listener hears of it on the main thread unless the request is cancelled first.
 */
public class CacheRequest {
    final String url;
    final WebCache.AsyncRequestListener listener;
    final byte[] body;
    final String contentType;
    /**
     * Insertion order is kept, so headers reach the connection in the order they were added;
     * adding a name again replaces its value.
     */
    final Map<String, String> headers = new LinkedHashMap<>();
    private Object tag;
    /**
     * Volatile because WebCache's worker thread reads this flag as well as the main thread.
     */
    private volatile boolean cancelled;
    private volatile boolean delivered;

    public CacheRequest(String url, WebCache.AsyncRequestListener listener) {
        this(url, listener, null, null);
    }

    public CacheRequest(String url, WebCache.AsyncRequestListener listener, byte[] body) {
        this(url, listener, body, null);
    }

    public CacheRequest(String url, WebCache.AsyncRequestListener listener, byte[] body, String contentType) {
        this.url = url;
        this.listener = listener;
        this.body = body;
        this.contentType = contentType;
    }

    public String getUrl() {
        return url;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void addRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    public CacheRequest execute() {
        WebCache.getInstance().get(this);
        return this;
    }

    public void cancel() {
        if (cancelled || delivered) return;
        cancelled = true;
        // A second cancel, or a cancel after delivery, does not call onCancel again.
        if (listener != null) listener.onCancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDelivered() {
        return delivered;
    }

    void setDelivered() {
        delivered = true;
    }
}
