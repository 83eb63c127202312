// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging SDK; its servers can't be
// reached here): topic subscriptions are kept locally, in the SharedPreferences file "firebase_messaging_topics".
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final String PREFS_NAME = "firebase_messaging_topics";
    private static final String KEY_TOPICS = "topics";

    private static FirebaseMessaging instance;

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /**
     * Needs the default FirebaseApp, as the SDK does (throws IllegalStateException before initializeApp).
     */
    @NonNull
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    @NonNull
    public Task<Void> subscribeToTopic(@NonNull String topic) {
        updateTopics(topic, true);
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> unsubscribeFromTopic(@NonNull String topic) {
        updateTopics(topic, false);
        return Tasks.forResult(null);
    }

    private synchronized void updateTopics(String topic, boolean subscribe) {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(prefs.getStringSet(KEY_TOPICS, new HashSet<String>()));
        boolean changed = subscribe ? topics.add(topic) : topics.remove(topic);
        if (changed) {
            prefs.edit().putStringSet(KEY_TOPICS, topics).apply();
        }
        Log.i(TAG, (subscribe ? "subscribed to " : "unsubscribed from ") + topic);
    }
}
