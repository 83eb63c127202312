/*
 * Carries the audio-specific values of a track on top of the MediaTask base; the copy constructor
 * copies these four fields one by one after the base copy.
 */
package com.draranor.audio_video_manager.module.preset;

/**
 * An audio track: channels, sample rate, bit rate and duration.
 */
public class AudioPreset extends MediaTask {
    public int channelCount;
    public int sampleRate;
    public int bitRate;
    public long duration;

    public AudioPreset(int source, String mimeType) {
        super(source, mimeType);
    }

    public AudioPreset(AudioPreset other) {
        super(other);
        this.channelCount = other.channelCount;
        this.sampleRate = other.sampleRate;
        this.bitRate = other.bitRate;
        this.duration = other.duration;
    }
}
