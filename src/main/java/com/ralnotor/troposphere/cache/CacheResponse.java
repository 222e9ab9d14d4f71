/*
 * Holds a fetched or built response: bytes, status, a normalized content type, the final location,
 * lower-cased headers and a value set by response processing. The JSON views of the body are
 * parsed lazily and cached. getJSONResources parses the bytes, getMetadata takes "meta" from the
 * processed value or from that parse, and setData clears both caches.
 */
package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What a request got: status, content type (without parameters), final location, bytes, headers,
 * and the value that processing made of it (JSON, text or Drawable). A page response also carries
 * the jump state of its history entry.
 */
public class CacheResponse {
    public static final CacheResponse NOT_FOUND = notFoundResponse("action");
    public static final CacheResponse OK = jsonResponse("{\"status\":\"ok\"}");

    private final String url;
    private String location;
    private int statusCode;
    private final String contentType;
    private byte[] data;
    /**
     * WebCache.fetch lower-cases the keys, which is why getHeader lower-cases the name it looks
     * up.
     */
    final Map<String, String> headers = new HashMap<>();
    /**
     * getMetadata and BaseController read this before parsing the bytes when it is a JSONObject.
     */
    public Object value;
    private JSONObject json;
    private JSONObject metadata;
    private JSONObject state;

    public CacheResponse(String url, byte[] data, int statusCode, String contentType) {
        this.url = url;
        this.location = url;
        this.data = data;
        this.statusCode = statusCode;
        // Cuts the parameters at the first semicolon, then trims and lower-cases, so "Text/HTML;
        // charset=UTF-8" becomes "text/html" and a null type becomes an empty string.
        int semicolon = contentType == null ? -1 : contentType.indexOf(';');
        this.contentType = contentType == null ? ""
                : (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase(Locale.US);
    }

    public static CacheResponse notFoundResponse(String name) {
        // The name also serves as the response's URL and initial location.
        return new CacheResponse(name, new JSONObject("error", "Not found: " + name).getBytes(), 404, "application/json");
    }

    public static CacheResponse jsonResponse(String json) {
        return new CacheResponse(null, json.getBytes(StandardCharsets.UTF_8), 200, "application/json");
    }

    public static CacheResponse jsonResponse(JSONObject json) {
        return new CacheResponse(null, json.getBytes(), 200, "application/json");
    }

    public String getURL() {
        return url;
    }

    /** The address the content came from after redirects. */
    public String getLocation() {
        return location;
    }

    void setLocation(String location) {
        this.location = location;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only 2xx counts: a 3xx, or the 0 that fetch uses for a network failure, is not success.
        return statusCode >= 200 && statusCode < 300;
    }

    public boolean isValid() {
        // A success without body bytes is not valid, and WebCache does not keep it.
        return isSuccess() && data != null;
    }

    public String getContentType() {
        return contentType;
    }

    public String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        // Dropping the cached parses makes the next getJSONResources or getMetadata work from the
        // new bytes.
        json = null;
        metadata = null;
    }

    public String getStringValue() {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object, or null when it is not one. */
    public JSONObject getJSONResources() {
        // A failed parse is not remembered: json stays null and every later call tries again.
        if (json == null && data != null) {
            try {
                json = new JSONObject(getStringValue());
            } catch (RuntimeException e) {
                return null;
            }
        }
        return json;
    }

    /** The "meta" object of a JSON page, or an empty object. */
    public JSONObject getMetadata() {
        if (metadata == null) {
            // For example, a processed value {"meta":{"title":"A"}} gives {"title":"A"}, while a
            // body that isn't a JSON object gives an empty object that then stays cached.
            JSONObject resources = value instanceof JSONObject ? (JSONObject) value : getJSONResources();
            JSONObject meta = resources == null ? null : resources.optJSONObject("meta");
            metadata = meta != null ? meta : new JSONObject();
        }
        return metadata;
    }

    public JSONObject getState() {
        return state;
    }

    public void setState(JSONObject state) {
        this.state = state;
    }

    public void notifyListener(NavigationManager.ActionRequestListener listener) {
        Utils.notifyAsyncListener(listener, this);
    }

    @Override
    public String toString() {
        return statusCode + " " + contentType + " " + url;
    }
}
