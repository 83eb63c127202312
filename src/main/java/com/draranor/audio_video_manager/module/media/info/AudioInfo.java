/*
 * Holds the probed properties of one merge input together with the choices made for it, and works
 * out which of its audio streams the merge should use. The three stream lists are not null after
 * construction, and each setter replaces a null argument with a new empty list. getSelectedStreams
 * and getAudioCount are derived from audioStreams, audioMuted and disabled, so changing either
 * flag changes the count at once. clone gives a copy whose stream lists can be reordered or
 * shortened without touching the original, though both copies share the same StreamInfo elements.
 */
package com.draranor.audio_video_manager.module.media.info;

import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.module.media.model.StreamInfo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a probe found about one merge input, plus the user's choices for it (trim range in ms as int,
 * audio muted or disabled). Travels in bundles, so it is Serializable.
 */
public class AudioInfo implements Serializable, Cloneable {
    /**
     * getPath, getSourcePath and getFileName all read this one field, so setFilePath changes all
     * three.
     */
    private String path;
    /**
     * Set only through setUri; nothing here derives it from path.
     */
    private String uriString;
    private int index;
    private int channels;
    private int bitrate;
    private int sampleRate;
    private FileFormat format;
    private int height;
    private int width;
    private int rotation;
    private ArrayList<StreamInfo> audioStreams = new ArrayList<>();
    private ArrayList<StreamInfo> subtitleStreams = new ArrayList<>();
    private ArrayList<StreamInfo> videoStreams = new ArrayList<>();
    private String language;
    private long duration;
    private String rawOutput;
    /**
     * Trim start and end in milliseconds as int, which reaches at most 2,147,483,647 ms, about
     * 24.8 days, while duration is a long.
     */
    private int startTime;
    private int endTime;
    private boolean audioMuted;
    private boolean disabled;

    public AudioInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getSourcePath() {
        return path;
    }

    public void setFilePath(String path) {
        this.path = path;
    }

    public String getFileName() {
        // A null path gives an empty name instead of throwing; for example, /sdcard/a/clip.mp4
        // gives clip.mp4.
        return path == null ? "" : new File(path).getName();
    }

    public String getUriString() {
        return uriString;
    }

    public void setUri(String uriString) {
        this.uriString = uriString;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public FileFormat getFormat() {
        return format;
    }

    public void setFormat(FileFormat format) {
        this.format = format;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public ArrayList<StreamInfo> getAudioStreams() {
        return audioStreams;
    }

    /**
     * The audio streams, as the list of streams a row can switch on or off.
     */
    public ArrayList<StreamInfo> getStreams() {
        // Returns the live list, not a copy, so switching streams through it changes this object.
        return audioStreams;
    }

    public void setAudioStreams(ArrayList<StreamInfo> audioStreams) {
        this.audioStreams = audioStreams == null ? new ArrayList<>() : audioStreams;
    }

    public ArrayList<StreamInfo> getSubtitleStreams() {
        return subtitleStreams;
    }

    public void setSubtitleStreams(ArrayList<StreamInfo> subtitleStreams) {
        this.subtitleStreams = subtitleStreams == null ? new ArrayList<>() : subtitleStreams;
    }

    public ArrayList<StreamInfo> getVideoStreams() {
        return videoStreams;
    }

    public void setVideoStreams(ArrayList<StreamInfo> videoStreams) {
        this.videoStreams = videoStreams == null ? new ArrayList<>() : videoStreams;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getRawOutput() {
        return rawOutput;
    }

    public void setRawOutput(String rawOutput) {
        this.rawOutput = rawOutput;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Audio streams that go into the merge: none when muted or disabled.
     */
    public ArrayList<StreamInfo> getSelectedStreams() {
        // The muted or disabled case builds a new empty list on each call, while the other case
        // returns the live list itself. For example, with two audio streams the count is 0 when
        // muted and 2 when unmuted and enabled.
        return audioMuted || disabled ? new ArrayList<>() : audioStreams;
    }

    public int getAudioCount() {
        return getSelectedStreams().size();
    }

    @Override
    public AudioInfo clone() {
        try {
            // super.clone copies every field, including the list references, so the lists are
            // replaced with new ones next.
            AudioInfo copy = (AudioInfo) super.clone();
            copy.audioStreams = new ArrayList<>(audioStreams);
            copy.subtitleStreams = new ArrayList<>(subtitleStreams);
            copy.videoStreams = new ArrayList<>(videoStreams);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
