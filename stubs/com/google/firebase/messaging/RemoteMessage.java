// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging SDK; no message can arrive
// here): a message built from a Bundle, whose string entries are its data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(@NonNull Bundle bundle) {
        this.bundle = bundle;
    }

    @NonNull
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }
}
