package com.draranor.audio_video_manager._enum;

/**
 * Merge output size by its shorter side; RES_ORIGINAL keeps the input size.
 */
public enum RatioBasedResolution {
    RES_ORIGINAL(0), RES_1080(1080), RES_720(720), RES_480(480);

    private final int value;

    RatioBasedResolution(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
