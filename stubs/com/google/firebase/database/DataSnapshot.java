package com.google.firebase.database;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Firebase's DataSnapshot over one node of the JSON tree. Children come in
 * Firebase's key order: integer keys first by value, then the other keys as strings.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value == JSONObject.NULL ? null : value;
    }

    public String getKey() {
        return key;
    }

    /** A leaf's value; a node with children gives its JSONObject. */
    public Object getValue() {
        return value;
    }

    public long getChildrenCount() {
        return value instanceof JSONObject ? ((JSONObject) value).length() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            keys.sort((a, b) -> {
                Long x = asInteger(a), y = asInteger(b);
                if (x != null && y != null) return x.compareTo(y);
                if (x != null || y != null) return x != null ? -1 : 1;
                return a.compareTo(b);
            });
            for (String k : keys) children.add(new DataSnapshot(k, object.opt(k)));
        }
        return children;
    }

    private static Long asInteger(String k) {
        try {
            long n = Long.parseLong(k);
            return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
