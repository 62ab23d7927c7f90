// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a path
// in the JSON tree kept in database.json in the local Firebase folder. setValue writes at once
// and never throws; the returned task completes on the main thread a moment later, as the
// server's acknowledgement would, and a failed write fails it. Objects are stored through Gson,
// null removes the value.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private static final Object LOCK = new Object();
    private static final long ACKNOWLEDGEMENT_DELAY_MS = 100;
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    /**
     * Keys are not checked for the characters the real database refuses, such as '.', '#', '$',
     * '[' and ']'.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new DatabaseReference(childPath);
    }

    /**
     * A new child whose key starts with the time, so keys sort in the order they were made.
     */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            key.insert(0, PUSH_CHARS.charAt((int) (now % 64)));
            now /= 64;
        }
        // The random part is drawn afresh for each key, so two keys made in the same millisecond
        // need not sort in the order they were made, unlike real push keys.
        for (int i = 0; i < 12; i++) {
            key.append(PUSH_CHARS.charAt(RANDOM.nextInt(64)));
        }
        return child(key.toString());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        Exception failure = null;
        try {
            JsonElement element = new Gson().toJsonTree(value);
            synchronized (LOCK) {
                File file = new File(FirebaseApp.getLocalDir(), "database.json");
                JsonObject root = new JsonObject();
                if (file.isFile()) {
                    try (Reader reader = new FileReader(file)) {
                        JsonElement stored = JsonParser.parseReader(reader);
                        if (stored.isJsonObject()) {
                            root = stored.getAsJsonObject();
                        }
                    }
                }
                if (path.isEmpty()) {
                    // A value that is not an object empties the whole tree, where the real
                    // database stores it at the root.
                    root = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
                } else {
                    JsonObject node = root;
                    for (String segment : path.subList(0, path.size() - 1)) {
                        if (!node.has(segment) || !node.get(segment).isJsonObject()) {
                            node.add(segment, new JsonObject());
                        }
                        node = node.getAsJsonObject(segment);
                    }
                    if (element.isJsonNull()) {
                        // Parents left empty stay as empty objects, while the real database keeps
                        // no empty nodes.
                        node.remove(getKey());
                    } else {
                        node.add(getKey(), element);
                    }
                }
                try (Writer writer = new FileWriter(file)) {
                    new GsonBuilder().setPrettyPrinting().create().toJson(root, writer);
                }
            }
        } catch (Exception e) {
            failure = e;
        }
        final Exception result = failure;
        final TaskCompletionSource<Void> acknowledgement = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    acknowledgement.setResult(null);
                } else {
                    acknowledgement.setException(result);
                }
            }
        }, ACKNOWLEDGEMENT_DELAY_MS);
        return acknowledgement.getTask();
    }
}
