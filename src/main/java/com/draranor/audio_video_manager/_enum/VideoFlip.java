package com.draranor.audio_video_manager._enum;

/**
 * getFlipType() is the constant name (callers turn it back with valueOf); getCommand() is the
 * ffmpeg video filter that does the flip, empty for NO_FLIP.
 */
public enum VideoFlip {
    NO_FLIP(""), FLIP_HORIZONTAL("hflip"), FLIP_VERTICAL("vflip");

    private final String command;

    VideoFlip(String command) {
        this.command = command;
    }

    public String getFlipType() {
        return name();
    }

    public String getCommand() {
        return command;
    }
}
