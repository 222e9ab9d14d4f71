/*
 * Static helpers that read the running app's resources through BaseApp: dp and pixel conversion,
 * choosing a resource URL by screen size and density, resolving URLs and reading their parameters,
 * deep copy and merge of JSON, and turning response bytes into values. URL helpers take the base
 * address from Config.getServer, and the country code goes into Environment.env.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the modules: device and layout facts, URLs, JSON, responses.
 */
public final class Utils {
    private static final String[] DENSITIES = {"xxxhdpi", "xxhdpi", "xhdpi", "hdpi", "mdpi"};

    private Utils() {
    }

    private static Context app() {
        return BaseApp.getInstance();
    }

    // Device and layout

    public static boolean isTablet() {
        // A smallest width of 600 dp or more counts as a tablet in either orientation, since the
        // smallest width ignores rotation.
        return app().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dp2px(int dp) {
        return dp2px((float) dp);
    }

    public static int dp2px(float dp) {
        // Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, giving 32.
        return Math.round(dp * app().getResources().getDisplayMetrics().density);
    }

    public static int px2dpx(int px) {
        return Math.round(px / app().getResources().getDisplayMetrics().density);
    }

    /** "12", "12dp" or "12dpx" are dp, "12px" pixels; the result is in pixels. */
    public static int dpxString2px(String value) {
        String v = value.trim().toLowerCase(Locale.US);
        // "8px" is taken as 8 pixels; "dpx" is excluded because it also ends in "px" but means dp.
        // Text that doesn't parse throws NumberFormatException.
        if (v.endsWith("px") && !v.endsWith("dpx")) return Math.round(Float.parseFloat(v.substring(0, v.length() - 2)));
        // Trailing letters are stripped, so "12", "12dp" and "12dpx" are all 12 dp, which is 24 px
        // at density 2.
        return dp2px(Float.parseFloat(v.replaceAll("[a-z]+$", "")));
    }

    public static int getStatusBarHeight() {
        Resources res = app().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static void setBackground(View view, Drawable background) {
        if (view != null) view.setBackground(background);
    }

    /** "#RRGGBB" or "#AARRGGBB"; null gives transparent. */
    public static int string2color(String color) {
        // Color.parseColor throws IllegalArgumentException on text it can't read; the 0 for null
        // is fully transparent.
        return color == null ? 0 : android.graphics.Color.parseColor(color.trim());
    }

    // Connectivity and locale

    public static boolean isInternetAvailable() {
        NetworkInfo info = network();
        return info != null && info.isConnected();
    }

    public static boolean isWiFiConnected() {
        NetworkInfo info = network();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo network() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Puts the network's country, or the locale's, into the environment as country_code. */
    public static void refreshCountryCode() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // The network country can be empty, and the locale's country is then used.
        String code = tm == null ? null : tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(code)) code = Locale.getDefault().getCountry();
        // Written with put, not persist, so the value is not saved across restarts.
        Environment.env.put("country_code", code.toUpperCase(Locale.US));
    }

    // Strings and URLs

    public static String format(String format, Object... args) {
        // The US locale keeps number formatting, such as the decimal point, the same on every
        // device.
        return String.format(Locale.US, format, args);
    }

    public static String encode(String value) {
        try {
            // null encodes to an empty string; URLEncoder writes spaces as '+'.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException;
            // the raw text is returned instead.
            return value;
        }
    }

    /** url resolved against base; absolute URLs and a null base leave it as it is. */
    public static String realUrl(String url, String base) {
        if (url == null) return null;
        if (base == null || url.contains("://") || url.startsWith("javascript:") || url.startsWith("tel:")
                || url.startsWith("mailto:")) {
            return url;
        }
        try {
            return URI.create(base.replace(" ", "%20")).resolve(url.replace(" ", "%20")).toString();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    /** url resolved against the back-end address. */
    public static String realUrl(String url) {
        return realUrl(url, Config.getServer() + "/");
    }

    public static String getAlternativeResourceUrl(Object resource) {
        return getAlternativeResourceUrl(resource, Config.getServer() + "/");
    }

    /**
     * A resource is a URL, or alternatives keyed "tablet"/"phone", by density ("xhdpi", "mdpi"...)
     * or "url"; the one that fits this device best, resolved against base.
     */
    public static String getAlternativeResourceUrl(Object resource, String base) {
        if (resource instanceof JSONObject) {
            JSONObject alternatives = (JSONObject) resource;
            // A device-type entry wins over densities; it may itself be an object of alternatives,
            // resolved by the recursive call below.
            Object choice = alternatives.get(isTablet() ? "tablet" : "phone");
            if (choice == null) {
                float density = app().getResources().getDisplayMetrics().density;
                // Maps density to the nearest bucket index: 2.0 gives 2 (xhdpi), 3.0 gives 1
                // (xxhdpi).
                int wanted = density >= 3.5 ? 0 : density >= 2.5 ? 1 : density >= 1.75 ? 2 : density >= 1.25 ? 3 : 4;
                for (int d = 0; d < DENSITIES.length && choice == null; d++) {
                    // Tries the wanted density, then lower ones, then wraps to higher ones: for
                    // xhdpi the order is xhdpi, hdpi, mdpi, xxxhdpi, xxhdpi.
                    choice = alternatives.get(DENSITIES[(wanted + d) % DENSITIES.length]);
                }
            }
            if (choice == null) choice = alternatives.get("url");
            // The choice is resolved again, so nested alternatives work and a missing choice ends
            // as null.
            return getAlternativeResourceUrl(choice, base);
        }
        if (resource == null || resource.toString().isEmpty()) return null;
        return realUrl(resource.toString(), base);
    }

    public static String getFragment(String url) {
        if (url == null) return null;
        int hash = url.indexOf('#');
        // Everything after the first '#'; a URL ending in '#' gives an empty string.
        return hash < 0 ? null : url.substring(hash + 1);
    }

    public static String getFragmentWithoutParams(String url) {
        String fragment = getFragment(url);
        if (fragment == null) return null;
        int q = fragment.indexOf('?');
        // "page#list?id=3" gives "list".
        return q < 0 ? fragment : fragment.substring(0, q);
    }

    /** The decoded parameters after the first '?', separated by '&' (a '#' ends a value too). */
    public static HashMap<String, String> parseParameters(String url) {
        HashMap<String, String> params = new HashMap<>();
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) return params;
        // Splitting on '#' and '?' as well as '&' reads a fragment's parameters too:
        // "p?a=1&b=%20#c=2" gives a="1", b=" ", c="2".
        for (String pair : url.substring(q + 1).split("[&#?]")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, and a later duplicate name
            // overwrites an earlier one.
            if (eq > 0) params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    public static Map<String, String> decodeParameters(String url) {
        return parseParameters(url);
    }

    public static String decodeParamFromUrl(String url, String name) {
        return parseParameters(url).get(name);
    }

    public static String createActionUrl(String module, String action) {
        return "action://" + module + "/" + action;
    }

    // JSON and maps

    public static JSONObject json(Object... keysAndValues) {
        return new JSONObject(keysAndValues);
    }

    /** A copy sharing no map or list with the original; null gives an empty object. */
    public static JSONObject deepCopy(JSONObject source) {
        JSONObject copy = new JSONObject();
        if (source != null) {
            // Only objects and arrays are copied; other values such as strings and numbers are put
            // as the same instances.
            for (Map.Entry<String, Object> e : source.entrySet()) copy.put(e.getKey(), copyValue(e.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof JSONObject) return deepCopy((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object o : (JSONArray) value) copy.add(copyValue(o));
            return copy;
        }
        return value;
    }

    /** Puts the entries of source into destination, merging nested objects. */
    public static void merge(JSONObject destination, JSONObject source) {
        if (source == null) return;
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object old = destination.get(e.getKey());
            // Two objects under one key merge key by key, so destination keeps keys the source
            // lacks: {"a":{"x":1,"y":2}} merged with {"a":{"y":3}} gives {"a":{"x":1,"y":3}}.
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) e.getValue());
            } else {
                // Anything else, arrays included, replaces the old value whole, as a copy, so
                // later changes to source don't reach destination.
                destination.put(e.getKey(), copyValue(e.getValue()));
            }
        }
    }

    public static Object getFromMap(String path, JSONObject map) {
        return map == null ? null : map.search(path);
    }

    public static Map<String, Object> mapFromArray(Object... keysAndValues) {
        return json(keysAndValues);
    }

    // Responses

    public static void notifyAsyncListener(NavigationManager.ActionRequestListener listener, CacheResponse response) {
        // Called on the current thread; with a null listener the response is dropped.
        if (listener != null) listener.onActionResponse(response);
    }

    /** Sets response.value from its bytes: a JSON object, a Drawable for images, text otherwise. */
    public static void processResponse(CacheResponse response, Object target, String contentType) {
        // Missing data or a failed response leaves value as it was.
        if (response.getData() == null || !response.isSuccess()) return;
        String type = contentType == null ? "" : contentType;
        // contains rather than equals, so "application/json; charset=utf-8" counts; a null content
        // type falls through to text.
        if (type.contains("json")) {
            JSONObject json = response.getJSONResources();
            if (json == null) throw new IllegalArgumentException("Not a JSON object: " + response.getURL());
            response.value = json;
        } else if (type.startsWith("image/")) {
            byte[] data = response.getData();
            // decodeByteArray returns null, not an exception, for bytes it can't decode, hence the
            // check that follows.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) throw new IllegalArgumentException("Not an image: " + response.getURL());
            response.value = new BitmapDrawable(app().getResources(), bitmap);
        } else {
            response.value = response.getStringValue();
        }
    }

    /**
     * Gives the links from offset on the link font's colour and typeface, underlined or not.
     * Returns whether there were any.
     */
    public static boolean styleUrls(Spannable text, int offset, final Font linkFont, final boolean underline) {
        // The start is clamped so an offset past the end still gives a valid range; getSpans also
        // returns links that begin before offset but reach into it.
        URLSpan[] spans = text.getSpans(Math.min(offset, text.length()), text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // Each span is replaced with a subclass keeping the same URL and range, since a span's
            // drawing can't be changed in place.
            text.removeSpan(span);
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint paint) {
                    // The base call sets the link colour and underline first; apply then sets the
                    // font colour only when it has one, and the explicit underline overrides.
                    super.updateDrawState(paint);
                    linkFont.apply(paint);
                    paint.setUnderlineText(underline);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spans.length > 0;
    }

    // Crypto and keys

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // Formatter treats a negative byte as unsigned for %x, so (byte) -1 gives "ff" and every
        // byte is exactly two digits.
        for (byte b : bytes) hex.append(String.format(Locale.US, "%02x", b));
        return hex.toString();
    }

    /** Random Base64 text, made anew on each call. */
    public static String rand() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // 32 bytes give 44 Base64 characters ending in one '='; NO_WRAP keeps out line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
