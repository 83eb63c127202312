/*
 * Runs when a rewarded ad grants its reward for the custom-value button. It marks the option as
 * unlocked for this fragment. Unless the click lock is held, it also hides the pro label, opens
 * the custom-value dialog and notifies the CustomValueListener; with the lock held, only the
 * unlock flag is set.
 */
package app.about;

import android.view.View;

import app.listeners.OptionPickerListener;

class RewardGrantRunnable implements Runnable {
    final CustomValueAdCallback callback;

    RewardGrantRunnable(CustomValueAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.clickListener.dialog.rewardedForCustomOption = true;
        if (!callback.clickListener.dialog.clickLocked) {
            callback.clickListener.dialog.clickLocked = true;
            if (callback.clickListener.dialog.proTextView != null) {
                callback.clickListener.dialog.proTextView.setVisibility(View.GONE);
            }
            callback.clickListener.dialog.resetClickLock();
            callback.clickListener.dialog.showCustomValueDialog(callback.clickListener.isResolution);
            OptionPickerListener.CustomValueListener listener = callback.clickListener.dialog.customValueListener;
            if (listener != null) {
                listener.onCustomValueUnlocked();
            }
        }
    }
}
