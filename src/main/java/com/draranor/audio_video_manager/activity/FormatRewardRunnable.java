/*
 * Reward action for a locked format. It marks the reward as granted, checks only the tapped row in
 * the activity's format list, and stores that format as the output.
 */
package com.draranor.audio_video_manager.activity;

class FormatRewardRunnable implements Runnable {
    final FormatRewardListener listener;

    FormatRewardRunnable(FormatRewardListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The flag is set before applying the format, so later format dialogs are opened as
        // unlocked.
        listener.activity.rewardGranted = true;
        listener.activity.selectOnly(listener.activity.formatItems, listener.event.getSelectedItem());
        listener.activity.setOutputFormat(listener.format);
    }
}
