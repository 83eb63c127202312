package com.draranor.audio_video_manager.module.videoMergerModule.processorFactory;

/**
 * Stage of a video merge. A stepwise merge goes CONVERTING_VIDEOS (once per input),
 * MERGING_VIDEOS, EXTRACTING_AUDIO, CONCATENATING_VIDEO, SUCCESS; a one-pass merge runs as
 * MERGING_VIDEOS. Stored by name in the saved task.
 */
public enum ProcessStatus {
    CONVERTING_VIDEOS("converting_videos"),
    MERGING_VIDEOS("merging_videos"),
    EXTRACTING_AUDIO("extracting_audio"),
    CONCATENATING_VIDEO("concatenating_video"),
    SUCCESS("success"),
    FAILED("failed");

    private final String statusValue;

    ProcessStatus(String statusValue) {
        this.statusValue = statusValue;
    }

    public String getStatusValue() {
        return statusValue;
    }
}
