package com.ralnotor.troposphere.utils;

import android.content.Context;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's settings, read from assets/config.json. Paths are dotted, with [i] indexes. The token
 * {{server}} in the file stands for the back-end address, set by the system property
 * troposphere.server.
 */
public final class Config {
    public static final String SERVER_PROPERTY = "troposphere.server";
    private static JSONObject root = new JSONObject();

    private Config() {
    }

    public static void load(Context context) {
        try (InputStream in = context.getAssets().open("config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            String text = out.toString(StandardCharsets.UTF_8.name());
            root = new JSONObject(text.replace("{{server}}", getServer()));
            // A second setting for a run: JSON merged over the file, e.g. to give one controller another value.
            String overlay = System.getProperty("troposphere.config.overlay");
            if (overlay != null) Utils.merge(root, new JSONObject(overlay.replace("{{server}}", getServer())));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read config.json", e);
        }
    }

    /** The back-end address without a trailing slash. */
    public static String getServer() {
        String server = System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:8765");
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    @SuppressWarnings("unchecked")
    public static <T> T opt(String path) {
        return (T) root.search(path);
    }

    @SuppressWarnings("unchecked")
    public static <T> T opt(String path, T def) {
        Object value = root.search(path);
        return value == null ? def : (T) value;
    }

    /** A size in dp (a number, or a string such as "12dpx" or "8px") as pixels. */
    public static int optSize(String path, int def) {
        Object value = root.search(path);
        if (value == null) return def < 0 ? def : Utils.dp2px(def);
        if (value instanceof Number) return Utils.dp2px(((Number) value).floatValue());
        return Utils.dpxString2px(value.toString());
    }

    public static String getString(String path) {
        return String.valueOf(required(path));
    }

    public static int getInt(String path) {
        Object value = required(path);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public static String getURL(String path) {
        return Utils.getAlternativeResourceUrl(required(path));
    }

    public static JSONArray getArray(String path) {
        Object value = root.search(path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static JSONObject getJSONObject(String path) {
        Object value = root.search(path);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    private static Object required(String path) {
        Object value = root.search(path);
        if (value == null) throw new IllegalStateException("Missing config value " + path);
        return value;
    }
}
