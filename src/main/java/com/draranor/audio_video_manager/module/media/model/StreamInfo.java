package com.draranor.audio_video_manager.module.media.model;

import java.io.Serializable;

/**
 * One stream of a probed file: ffmpeg's id ("0:1"), its type ("Audio", "Video", "Subtitle") and
 * codec; language is the parenthesised tag, e.g. "(eng)".
 */
public class StreamInfo implements Serializable {
    private final String id;
    private final String type;
    private final String codec;
    private String language;

    public StreamInfo(String id, String type, String codec) {
        this.id = id;
        this.type = type;
        this.codec = codec;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getCodec() {
        return codec;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
