package com.draranor.audio_video_manager._enum;

/**
 * Merge quality; getValue() is the constant name, shown in the list and read back with valueOf.
 */
public enum Quality {
    NORMAL, MEDIUM, BEST;

    public String getValue() {
        return name();
    }
}
