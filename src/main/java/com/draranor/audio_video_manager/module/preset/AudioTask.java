/*
 * A ConversionTask whose media description is an AudioPreset; every argument goes unchanged to the
 * parent.
 */
package com.draranor.audio_video_manager.module.preset;

public class AudioTask extends ConversionTask {

    public AudioTask(int sourceTrackIndex, boolean shouldInclude, boolean shouldTranscode, AudioPreset preset) {
        super(sourceTrackIndex, shouldInclude, shouldTranscode, preset);
    }
}
