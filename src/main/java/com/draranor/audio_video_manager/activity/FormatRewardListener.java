/*
 * Handles the purchase prompt's reward callbacks when a locked output format is picked. Watching
 * an ad registers a FormatRewardRunnable as the rewarded-ad manager's reward action and then shows
 * the ad. Cancelling leaves the format unchanged.
 */
package com.draranor.audio_video_manager.activity;

import app.ui.dialog.list.DialogResultEvent;
import app.listeners.RewardCallback;

class FormatRewardListener implements RewardCallback {
    final VideoMergeActivity activity;
    final DialogResultEvent event;
    final String format;
    FormatRewardListener(VideoMergeActivity activity, DialogResultEvent event, String format) {
        this.activity = activity;
        this.event = event;
        this.format = format;
    }
    @Override
    public void onCancel() {
    }

    @Override
    public void onWatchAd() {
        // The runnable keeps this listener, so it can reach the activity, the dialog event and the
        // chosen format.
        activity.rewardedAdManager.setRewardAction(new FormatRewardRunnable(this));
        activity.rewardedAdManager.showAd(activity);
    }
}
