package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for Firebase's Query: reads the JSON file and answers a listener at once, on the
 * caller's thread. Children always come in key order, so orderByKey() changes nothing.
 */
public class Query {

    private final String path;

    Query(String path) {
        this.path = path;
    }

    public Query orderByKey() {
        return this;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object node;
        try {
            String file = System.getProperty("firebase.database", "stubs/database.json");
            node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            listener.onCancelled(new DatabaseError(e.toString()));
            return;
        }
        String key = null;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
            key = part;
        }
        listener.onDataChange(new DataSnapshot(key, node));
    }
}
