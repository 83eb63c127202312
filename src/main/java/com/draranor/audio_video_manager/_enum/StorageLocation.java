package com.draranor.audio_video_manager._enum;

/**
 * Stored by name() in the preferences and read back with valueOf.
 */
public enum StorageLocation {
    DEFAULT_LOCATION, CUSTOM_LOCATION
}
