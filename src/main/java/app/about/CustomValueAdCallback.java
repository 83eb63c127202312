/*
 * Handles the purchase prompt's watch-ad choice for the custom-value button. It registers a
 * RewardGrantRunnable with the fragment's ad manager, then shows the ad only while the fragment is
 * added, not state-saved, not removing and not detached.
 */
package app.about;

import app.listeners.RewardCallback;

class CustomValueAdCallback implements RewardCallback {
    final CustomValueClickListener clickListener;

    CustomValueAdCallback(CustomValueClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onWatchAd() {
        // first, set a callback
        clickListener.dialog.rewardedAdManager.setRewardAction(new RewardGrantRunnable(CustomValueAdCallback.this));

        if (clickListener.dialog.isAdded() && !clickListener.dialog.isStateSaved() && !clickListener.dialog.isRemoving()
                && !clickListener.dialog.isDetached()) {
            clickListener.dialog.rewardedAdManager.showAd(clickListener.dialog.requireContext());
        }
    }

    @Override
    public void onCancel() {
        // Nothing to do here
    }
}
