// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics SDK; its servers can't
// be reached here): log lines, recorded exceptions and custom keys are written to the local log (android.util.Log).
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(@NonNull String message) {
        Log.i(TAG, message);
    }

    public void recordException(@NonNull Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with null");
            return;
        }
        Log.w(TAG, "non-fatal exception", throwable);
    }

    public void setCustomKey(@NonNull String key, @NonNull String value) {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public void setCustomKey(@NonNull String key, boolean value) {
        Log.i(TAG, "key " + key + " = " + value);
    }
}
