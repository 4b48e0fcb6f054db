// Stand-in for Firebase Realtime Database (Google's server): an in-memory JSON tree, loaded from the file named by the system property firebase.database.file when that file changes.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private Map<String, Object> root = new LinkedHashMap<>();
    private String loadedFile;
    private long loadedTime;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        // Unlike the real client, which syncs with a server, each call reloads the whole tree from
        // the firebase.database.file file when its name or modification time has changed.
        instance.load();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    private void load() {
        String name = System.getProperty("firebase.database.file");
        if (name == null) {
            return;
        }
        File f = new File(name);
        if (!f.isFile() || (name.equals(loadedFile) && f.lastModified() == loadedTime)) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            root = toMap(new JSONObject(text));
            loadedFile = name;
            loadedTime = f.lastModified();
        } catch (Exception e) {
            throw new IllegalStateException("database file " + name + " unreadable", e);
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            // the server keeps arrays as children keyed 0, 1, 2 ...
            JSONArray array = (JSONArray) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                map.put(String.valueOf(i), toValue(array.get(i)));
            }
            return map;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** The value at a slash-separated path, or null. */
    synchronized Object get(String path) {
        Object node = root;
        for (String key : split(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    synchronized void update(String path, Map<String, Object> children) {
        Map<String, Object> node = root;
        for (String key : split(path)) {
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(key, child);
            }
            node = (Map<String, Object>) child;
        }
        // Keys go in as they stand, so a slash in a key names a single child, where the real
        // updateChildren treats it as a deeper path.
        node.putAll(children);
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }
}
