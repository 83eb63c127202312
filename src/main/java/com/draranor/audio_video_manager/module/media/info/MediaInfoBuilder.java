/*
 * Collects probed media properties through chained setters and assembles them into an AudioInfo in
 * build. Each setter stores one value and returns the same builder, so calls can come in any
 * order. Any field left unset keeps its Java default of 0 or null and is passed on that way. The
 * path is fixed at construction and becomes the path of the AudioInfo. build can be called
 * repeatedly, and each call creates a new AudioInfo from the current values.
 */
package com.draranor.audio_video_manager.module.media.info;

import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.module.media.model.StreamInfo;

import java.util.ArrayList;

public final class MediaInfoBuilder {
    /**
     * The parser's buildMediaInfo never calls setIndex or setLanguage, so on that path index
     * reaches the AudioInfo as 0 and language as null.
     */
    private int index;
    private int channels;
    private int bitrate;
    private int sampleRate;
    private FileFormat format;
    private int height;
    private int width;
    private int rotation;
    /**
     * The stream list setters keep the caller's list object itself rather than a copy, so
     * additions made to that list before build are still visible.
     */
    private ArrayList<StreamInfo> audioStreams;
    private ArrayList<StreamInfo> subtitleStreams;
    private ArrayList<StreamInfo> videoStreams;
    private String language;
    private String rawOutput;
    private long duration;
    private String path;

    public MediaInfoBuilder(String filePath) {
        this.path = filePath;
    }

    public MediaInfoBuilder setHeight(final int height) {
        this.height = height;
        return this;
    }

    public MediaInfoBuilder setAudioStreams(final ArrayList<StreamInfo> audioStreams) {
        this.audioStreams = audioStreams;
        return this;
    }

    public MediaInfoBuilder setIndex(final int index) {
        this.index = index;
        return this;
    }

    /**
     * Creates a fresh AudioInfo from the path and hands it every stored field, including the nulls
     * and zeros of anything never set. Later setter calls therefore change only AudioInfo objects
     * built after them.
     */
    public AudioInfo build() {
        AudioInfo audioInfo = new AudioInfo(path);
        audioInfo.setIndex(index);
        audioInfo.setChannels(channels);
        audioInfo.setBitrate(bitrate);
        audioInfo.setSampleRate(sampleRate);
        audioInfo.setFormat(format);
        audioInfo.setHeight(height);
        audioInfo.setWidth(width);
        audioInfo.setRotation(rotation);
        audioInfo.setAudioStreams(audioStreams);
        audioInfo.setSubtitleStreams(subtitleStreams);
        audioInfo.setVideoStreams(videoStreams);
        audioInfo.setLanguage(language);
        audioInfo.setDuration(duration);
        audioInfo.setRawOutput(rawOutput);
        return audioInfo;
    }

    public MediaInfoBuilder setDuration(final long duration) {
        this.duration = duration;
        return this;
    }

    public MediaInfoBuilder setFormat(final FileFormat format) {
        this.format = format;
        return this;
    }

    public MediaInfoBuilder setBitrate(final int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public MediaInfoBuilder setRawOutput(final String rawOutput) {
        this.rawOutput = rawOutput;
        return this;
    }

    public MediaInfoBuilder setLanguage(final String language) {
        this.language = language;
        return this;
    }

    public MediaInfoBuilder setWidth(final int width) {
        this.width = width;
        return this;
    }

    public MediaInfoBuilder setSubtitleStreams(final ArrayList<StreamInfo> subtitleStreams) {
        this.subtitleStreams = subtitleStreams;
        return this;
    }

    public MediaInfoBuilder setChannels(final int channels) {
        this.channels = channels;
        return this;
    }

    public MediaInfoBuilder setRotation(final int rotation) {
        this.rotation = rotation;
        return this;
    }

    public MediaInfoBuilder setVideoStreams(final ArrayList<StreamInfo> videoStreams) {
        this.videoStreams = videoStreams;
        return this;
    }

    public MediaInfoBuilder setSampleRate(final int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }
}
