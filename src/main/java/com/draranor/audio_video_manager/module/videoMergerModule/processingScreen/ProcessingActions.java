package com.draranor.audio_video_manager.module.videoMergerModule.processingScreen;

/**
 * What the merge processing screen's buttons ask for; ProcessingView forwards each click to
 * every registered ProcessingActions.
 */
public interface ProcessingActions {
    void onPlayRequested();

    void onShareRequested();

    void onExit();

    void onErrorReported();

    void onPermissionRequested();

    void onFeedbackRequested();

    void onPremiumRequested();

    void onRemoveAdRequested();

    void onCancelRequested();
}
