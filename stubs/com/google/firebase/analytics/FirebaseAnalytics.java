// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics SDK; its servers can't be
// reached here): events are written to the local log (android.util.Log) instead of being uploaded.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs any name as given, with no check; the SDK drops events whose names break its naming
     * rules.
     */
    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        StringBuilder line = new StringBuilder(name);
        if (params != null) {
            line.append(" {");
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) {
                    line.append(", ");
                }
                line.append(key).append('=').append(params.get(key));
                first = false;
            }
            line.append('}');
        }
        Log.i(TAG, line.toString());
    }
}
