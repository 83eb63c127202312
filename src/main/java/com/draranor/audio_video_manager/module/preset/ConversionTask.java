package com.draranor.audio_video_manager.module.preset;

/**
 * What to do with one source track: include it, transcode it (to mediaTask's format) or copy it.
 */
public class ConversionTask {
    public int sourceTrackIndex;
    public boolean shouldInclude;
    public boolean shouldTranscode;
    public MediaTask mediaTask;

    public ConversionTask(int sourceTrackIndex, boolean shouldInclude, boolean shouldTranscode, MediaTask mediaTask) {
        this.sourceTrackIndex = sourceTrackIndex;
        this.shouldInclude = shouldInclude;
        this.shouldTranscode = shouldTranscode;
        this.mediaTask = mediaTask;
    }
}
