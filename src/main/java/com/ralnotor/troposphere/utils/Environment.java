package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.util.Map;

/**
 * App state shared by the modules (login, ad tags, first run time, orientation...). Values given
 * to persist survive restarts.
 */
public class Environment extends JSONObject {
    private static final String PERSISTED = "persisted";
    public static Environment env = new Environment();

    private final JSONObject persisted = new JSONObject();
    private SharedPreferences prefs;

    /** A new environment with the persisted values, and first_run set on the first start. */
    public static void load(Context context) {
        Environment e = new Environment();
        e.prefs = context.getSharedPreferences("environment", Context.MODE_PRIVATE);
        String saved = e.prefs.getString(PERSISTED, null);
        if (saved != null) {
            e.persisted.putAll(new JSONObject(saved));
            e.putAll(e.persisted);
        }
        if (!e.containsKey("first_run")) {
            e.persist("first_run", System.currentTimeMillis());
        }
        env = e;
    }

    public void persist(String key, Object value) {
        if (value == null) {
            remove(key);
            persisted.remove(key);
        } else {
            put(key, value);
            persisted.put(key, value);
        }
        if (prefs != null) prefs.edit().putString(PERSISTED, persisted.toString()).apply();
    }

    public boolean criteriaMet(JSONObject criteria) {
        return criteriaMet(criteria, null);
    }

    /**
     * Each key of criteria is a path into context (this environment when null) and its value what
     * must be found there: an array of allowed values, or one value (null for absent). Numbers
     * compare by value and true matches "true".
     */
    public boolean criteriaMet(JSONObject criteria, Object context) {
        if (criteria == null) return true;
        JSONObject source = context instanceof JSONObject ? (JSONObject) context : this;
        for (Map.Entry<String, Object> criterion : criteria.entrySet()) {
            Object actual = source.search(criterion.getKey());
            Object expected = criterion.getValue();
            boolean met = false;
            if (expected instanceof JSONArray) {
                for (Object allowed : (JSONArray) expected) met |= matches(actual, allowed);
            } else {
                met = matches(actual, expected);
            }
            if (!met) return false;
        }
        return true;
    }

    private static boolean matches(Object actual, Object expected) {
        if (expected == null || actual == null) return expected == actual;
        if (expected instanceof Number && actual instanceof Number) {
            return ((Number) expected).doubleValue() == ((Number) actual).doubleValue();
        }
        return String.valueOf(expected).equals(String.valueOf(actual));
    }
}
