package com.draranor.audio_video_manager.module.preset;

/**
 * One track of a source file as the MediaApi converter sees it: its track index and mime type.
 */
public class MediaTask {
    public int source;
    public String mimeType;

    public MediaTask(int source, String mimeType) {
        this.source = source;
        this.mimeType = mimeType;
    }

    public MediaTask(MediaTask other) {
        this.source = other.source;
        this.mimeType = other.mimeType;
    }
}
