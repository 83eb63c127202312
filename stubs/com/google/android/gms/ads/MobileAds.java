// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK; no ad network can be reached here).
// Initialization completes with no mediation adapters, and no ad is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * Reports completion on the main thread, as the SDK does, with an empty adapter map.
     */
    public static void initialize(@NonNull Context context, @Nullable final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        final InitializationStatus status = new InitializationStatus() {
            @NonNull
            @Override
            public Map<String, AdapterStatus> getAdapterStatusMap() {
                return Collections.emptyMap();
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(status);
            }
        });
    }
}
