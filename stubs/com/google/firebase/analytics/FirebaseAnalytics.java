// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics): each event is
// appended as one JSON line {"name":..,"params":{..}} to analytics_events.jsonl in the local
// Firebase folder (see FirebaseApp).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Names are not checked and a failed write is dropped silently, where the SDK checks names and
     * batches events for upload.
     */
    public synchronized void logEvent(String name, Bundle params) {
        JsonObject event = new JsonObject();
        event.addProperty("name", name);
        JsonObject values = new JsonObject();
        if (params != null) {
            for (String key : params.keySet()) {
                // Every value is stored as text, where the SDK keeps numbers as numbers.
                values.addProperty(key, String.valueOf(params.get(key)));
            }
        }
        event.add("params", values);
        try (Writer writer = new FileWriter(new File(FirebaseApp.getLocalDir(), "analytics_events.jsonl"), true)) {
            writer.write(event + "\n");
        } catch (IOException ignored) {
        }
    }
}
