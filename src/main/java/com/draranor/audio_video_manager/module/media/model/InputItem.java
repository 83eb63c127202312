package com.draranor.audio_video_manager.module.media.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One input of a merge: its file path, its content uri, its length and the kept range start..end
 * (all in ms; the range starts as the whole file), whether its audio is used, the audio streams
 * chosen and its rotation.
 */
public class InputItem implements Serializable {
    private String path;
    private String uriString;
    private long length;
    private long startTime;
    private long endTime;
    private boolean hasAudio = true;
    private int rotation;
    private ArrayList<StreamInfo> selectedStreams = new ArrayList<>();

    public InputItem(String path, String uriString, long length) {
        this.path = path;
        this.uriString = uriString;
        this.length = length;
        this.endTime = length;
    }

    public InputItem(String path, String uriString, long length, boolean hasAudio) {
        this(path, uriString, length);
        this.hasAudio = hasAudio;
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public String getUri() {
        return uriString;
    }

    public long getLength() {
        return length;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    /**
     * An input without audio gets silence in the merge.
     */
    public boolean isMuted() {
        return !hasAudio;
    }

    public long getStart() {
        return startTime;
    }

    public long getEnd() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public ArrayList<StreamInfo> getSelectedStreams() {
        return selectedStreams;
    }

    public void setSelectedStreams(ArrayList<StreamInfo> selectedStreams) {
        this.selectedStreams = selectedStreams;
    }
}
