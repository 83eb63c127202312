/*
 * Passes a video track's source index, include and transcode flags and its VideoPreset unchanged
 * to ConversionTask.
 */
package com.draranor.audio_video_manager.module.preset;

public class VideoTask extends ConversionTask {

    public VideoTask(int sourceTrackIndex, boolean shouldInclude, boolean shouldTranscode, VideoPreset preset) {
        super(sourceTrackIndex, shouldInclude, shouldTranscode, preset);
    }
}
