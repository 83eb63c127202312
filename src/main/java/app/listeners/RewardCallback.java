package app.listeners;

/**
 * Answer of a purchase prompt that offers a rewarded ad: onWatchAd when the user picks the ad,
 * onCancel when the prompt is closed without it.
 */
public interface RewardCallback {
    void onWatchAd();

    void onCancel();
}
