/** Stand-in for the org.jsonmap JSON library (not served): a JSON object as a map; parsing is done by Android's org.json. */
package org.jsonmap;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class JSONObject extends LinkedHashMap<String, Object> {

    /** Builds an object from key/value pairs. */
    public JSONObject(Object... kv) {
        if (kv.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of key/value arguments");
        }
        for (int i = 0; i < kv.length; i += 2) {
            put((String) kv[i], kv[i + 1]);
        }
    }

    /** Parses JSON text holding an object. */
    public JSONObject(String json) {
        Object value = parse(json);
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException("not a JSON object: " + json);
        }
        putAll((JSONObject) value);
    }

    private static Object parse(String json) {
        try {
            return convert(new org.json.JSONTokener(json).nextValue());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object convert(Object value) throws org.json.JSONException {
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject in = (org.json.JSONObject) value;
            JSONObject out = new JSONObject();
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String key = it.next();
                out.put(key, convert(in.get(key)));
            }
            return out;
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray in = (org.json.JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                out.add(convert(in.get(i)));
            }
            return out;
        }
        return value == org.json.JSONObject.NULL ? null : value;
    }

    // Dotted path with [i] indexes, e.g. "Questions[0].Answers[1]"; null when any step is missing.
    public Object search(String path) {
        Object current = this;
        for (String step : path.split("\\.")) {
            int bracket = step.indexOf('[');
            String key = bracket < 0 ? step : step.substring(0, bracket);
            if (!key.isEmpty()) {
                current = current instanceof Map ? ((Map<?, ?>) current).get(key) : null;
            }
            while (bracket >= 0 && current != null) {
                int end = step.indexOf(']', bracket);
                int index = Integer.parseInt(step.substring(bracket + 1, end));
                List<?> list = current instanceof List ? (List<?>) current : null;
                current = list != null && index >= 0 && index < list.size() ? list.get(index) : null;
                bracket = step.indexOf('[', end);
            }
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    public String searchString(String path) {
        Object value = search(path);
        return value == null ? null : String.valueOf(value);
    }

    public Integer searchInt(String path) {
        return searchInt(path, null);
    }

    public Integer searchInt(String path, Integer def) {
        Number number = toNumber(search(path));
        return number == null ? def : Integer.valueOf(number.intValue());
    }

    public Boolean searchBoolean(String path) {
        return toBoolean(search(path));
    }

    public JSONObject searchJSONObject(String path) {
        return searchJSONObject(path, null);
    }

    public JSONObject searchJSONObject(String path, JSONObject def) {
        Object value = search(path);
        return value instanceof JSONObject ? (JSONObject) value : def;
    }

    public JSONArray searchJSONArray(String path) {
        Object value = search(path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public Object opt(String key) {
        return get(key);
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String def) {
        Object value = get(key);
        return value == null ? def : String.valueOf(value);
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int def) {
        Number number = toNumber(get(key));
        return number == null ? def : number.intValue();
    }

    public long optLong(String key, long def) {
        Number number = toNumber(get(key));
        return number == null ? def : number.longValue();
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean def) {
        Boolean value = toBoolean(get(key));
        return value == null ? def : value;
    }

    public JSONObject optJSONObject(String key) {
        Object value = get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray optJSONArray(String key) {
        Object value = get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    private Object require(String key) {
        Object value = get(key);
        if (value == null) {
            throw new NoSuchElementException("no value for " + key);
        }
        return value;
    }

    public String getString(String key) {
        return String.valueOf(require(key));
    }

    public int getInt(String key) {
        Number number = toNumber(require(key));
        if (number == null) {
            throw new NumberFormatException("not a number: " + key);
        }
        return number.intValue();
    }

    public JSONObject getJSONObject(String key) {
        return (JSONObject) require(key);
    }

    public JSONArray getJSONArray(String key) {
        return (JSONArray) require(key);
    }

    /** The string at path resolved against base (as is when base is null); null when missing. */
    public String getUrl(String path, String base) {
        String url = searchString(path);
        return url == null || base == null ? url : URI.create(base).resolve(url).toString();
    }

    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out, this);
        return out.toString();
    }

    public static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    static void write(StringBuilder out, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(sep).append('"').append(escape(String.valueOf(e.getKey()))).append("\":");
                write(out, e.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof Collection || value.getClass().isArray()) {
            Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : null;
            int n = items != null ? items.length : Array.getLength(value);
            out.append('[');
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    out.append(',');
                }
                write(out, items != null ? items[i] : Array.get(value, i));
            }
            out.append(']');
        } else {
            out.append('"').append(escape(String.valueOf(value))).append('"');
        }
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                return new BigDecimal((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return "true".equals(value) ? Boolean.TRUE : "false".equals(value) ? Boolean.FALSE : null;
    }
}
