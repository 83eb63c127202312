// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database SDK; its servers can't be
// reached here). The tree is kept in a local JSON file, firebase-database.json in the app's files dir, so what the
// app saves (feedback, reviews, bug reports) can be read back from there.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class FirebaseDatabase {
    static final String FILE_NAME = "firebase-database.json";

    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    private final Gson gson = new GsonBuilder().create();

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    /**
     * Needs the default FirebaseApp, as the SDK does (throws IllegalStateException before initializeApp).
     */
    @NonNull
    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return getReference().child(path);
    }

    /**
     * Writes value (serialised with Gson) at the path, replacing what was there; null removes the node.
     */
    synchronized void write(List<String> path, Object value) throws IOException {
        File file = new File(app.getApplicationContext().getFilesDir(), FILE_NAME);
        JsonElement node = value == null ? null : gson.toJsonTree(value);
        JsonObject root = readRoot(file);
        if (path.isEmpty()) {
            root = node != null && node.isJsonObject() ? node.getAsJsonObject() : new JsonObject();
        } else {
            JsonObject parent = root;
            for (int i = 0; i < path.size() - 1; i++) {
                JsonElement child = parent.get(path.get(i));
                if (child == null || !child.isJsonObject()) {
                    child = new JsonObject();
                    parent.add(path.get(i), child);
                }
                parent = child.getAsJsonObject();
            }
            String key = path.get(path.size() - 1);
            if (node == null) {
                parent.remove(key);
            } else {
                parent.add(key, node);
            }
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(root, writer);
        }
    }

    private JsonObject readRoot(File file) throws IOException {
        if (!file.exists()) {
            return new JsonObject();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            return root != null && root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
        }
    }
}
