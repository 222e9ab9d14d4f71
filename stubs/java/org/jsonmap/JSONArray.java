/** Stand-in for the org.jsonmap JSON library (not served): a JSON array as a list. */
package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public class JSONArray extends ArrayList<Object> {

    public JSONArray() {
    }

    public JSONArray(Collection<?> items) {
        super(items);
    }

    /** The elements as objects; a non-object element throws ClassCastException. */
    public List<JSONObject> toJSONList() {
        List<JSONObject> list = new ArrayList<>(size());
        for (Object item : this) {
            list.add((JSONObject) item);
        }
        return list;
    }

    public int length() {
        return size();
    }

    public JSONObject getJSONObject(int index) {
        return (JSONObject) require(index);
    }

    public JSONObject optJSONObject(int index) {
        Object value = index >= 0 && index < size() ? get(index) : null;
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public String getString(int index) {
        return String.valueOf(require(index));
    }

    private Object require(int index) {
        Object value = get(index);
        if (value == null) {
            throw new NoSuchElementException("null at index " + index);
        }
        return value;
    }

    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        JSONObject.write(out, this);
        return out.toString();
    }
}
