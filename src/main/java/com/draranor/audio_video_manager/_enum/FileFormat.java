package com.draranor.audio_video_manager._enum;

/**
 * Containers the app reads and writes. toString() is the constant name, which callers compare
 * with file extensions ignoring case.
 */
public enum FileFormat {
    AAC, AC3, AMR, AVI, DAT, DAV, F4V, FLAC, FLV, GP3, H264, LVF, M4A, M4B, M4V, MKV, MOD, MOV,
    MOVIE, MP3, MP4, MPEG, MPG, MTS, MXF, OGG, OPUS, PCM, TS, UNKNOWN, VOB, WAV, WEBM, WMV
}
