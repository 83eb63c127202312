package com.draranor.audio_video_manager.adController;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

/**
 * Rewarded ad of a purchase prompt: the screen registers (initialize), sets the action to run
 * when the reward is earned (setRewardAction) and shows the ad (showAd). The ad network answers
 * no fill, so no ad is ever loaded or shown and the reward action is never run by an ad.
 */
public class RewardedAdManager {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private static RewardedAdManager instance;

        private Companion() {
        }

        public synchronized RewardedAdManager getInstance() {
            if (instance == null) instance = new RewardedAdManager();
            return instance;
        }
    }

    private Runnable rewardAction;
    private LifecycleOwner owner;
    private boolean adLoaded;

    public RewardedAdManager() {
    }

    /**
     * Binds the manager to the screen (a fragment, or null for an activity) and starts loading.
     */
    public void initialize(Context context, Fragment fragment, LifecycleOwner owner) {
        this.owner = owner;
        preload(context);
    }

    /**
     * Asks the network for a rewarded ad. No fill: none becomes available.
     */
    public void preload(Context context) {
        adLoaded = false;
    }

    public void setRewardAction(Runnable rewardAction) {
        this.rewardAction = rewardAction;
    }

    /**
     * Shows the loaded ad; the reward action runs only when a shown ad grants its reward. With no
     * ad loaded nothing is shown and a new load is asked for.
     */
    public void showAd(Context context) {
        if (!adLoaded) {
            preload(context);
        }
    }

    /**
     * Unbinds the screen that registered; its reward action is dropped.
     */
    public void release(LifecycleOwner owner) {
        if (this.owner == owner) {
            this.owner = null;
            rewardAction = null;
        }
    }
}
