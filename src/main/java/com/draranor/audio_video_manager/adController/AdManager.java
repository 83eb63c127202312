package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.content.Context;

import com.draranor.adhelper.util.AdType;

/**
 * Full-screen ads of the processing screens: preload an interstitial, show it with an
 * AdListener, or show a cross-promotion interstitial. The ad network behind it answers no fill:
 * preload never yields an ad, so showInterstitial reports onAdFailedToShow and showCrossAd shows
 * nothing.
 */
public class AdManager {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private static AdManager instance;

        private Companion() {
        }

        public synchronized AdManager getInstance() {
            if (instance == null) instance = new AdManager();
            return instance;
        }
    }

    private boolean interstitialLoaded;
    private boolean loading;

    private AdManager() {
    }

    /**
     * Asks the network for an interstitial. No fill: none becomes available.
     */
    public synchronized void preload(Context context) {
        if (interstitialLoaded || loading) return;
        loading = true;
        onLoadFailed();
    }

    private synchronized void onLoadFailed() {
        loading = false;
        interstitialLoaded = false;
    }

    public synchronized boolean isInterstitialLoaded() {
        return interstitialLoaded;
    }

    /**
     * Shows the loaded interstitial; with none loaded the listener hears onAdFailedToShow.
     */
    public void showInterstitial(Activity activity, AdListener listener) {
        if (!isInterstitialLoaded() || activity == null || activity.isFinishing()) {
            if (listener != null) listener.onAdFailedToShow(AdType.INTERSTITIAL_AD);
            return;
        }
        interstitialLoaded = false;
        if (listener != null) {
            listener.onAdShown(AdType.INTERSTITIAL_AD);
            listener.onAdClosed(AdType.INTERSTITIAL_AD);
        }
    }

    /**
     * Cross-promotion interstitial; the promo library has nothing to show here.
     */
    public void showCrossAd(Activity activity) {
    }

    public synchronized void release() {
        interstitialLoaded = false;
        loading = false;
    }
}
