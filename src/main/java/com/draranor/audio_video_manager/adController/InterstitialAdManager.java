package com.draranor.audio_video_manager.adController;

import android.content.Context;

/**
 * Preloads the app's interstitial once the ads SDK is initialized; shared with AdManager, so the
 * same no-fill answer applies.
 */
public class InterstitialAdManager {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private static InterstitialAdManager instance;

        private Companion() {
        }

        public synchronized InterstitialAdManager getInstance() {
            if (instance == null) instance = new InterstitialAdManager();
            return instance;
        }
    }

    public void preload(Context context) {
        AdManager.Companion.getInstance().preload(context);
    }
}
