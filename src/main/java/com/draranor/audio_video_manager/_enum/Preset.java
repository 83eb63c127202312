package com.draranor.audio_video_manager._enum;

/**
 * x264/x265 speed preset; getPreset() is the value of ffmpeg's -preset.
 */
public enum Preset {
    VERYFAST("veryfast");

    private final String preset;

    Preset(String preset) {
        this.preset = preset;
    }

    public String getPreset() {
        return preset;
    }
}
