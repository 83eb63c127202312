package com.draranor.audio_video_manager._enum;

/**
 * Known ffmpeg failures. getErrorMessage() is a lower-case piece of ffmpeg's console text that
 * callers look for in the lower-cased output; getErrorCode() tells the failures apart.
 */
public enum FfmpegErrors {
    UNKNOWN_ERROR(0, "unknown error"),
    CANCELED_BY_USER(1, "canceled by user"),
    LOW_SPACE_MSG(2, "no space left on device"),
    CORRUPTED_FILE_MSG(3, "moov atom not found"),
    DECODER_NOT_FOUND_MSG(4, "decoder (codec"),
    VIDEO_NONE(5, "video: none"),
    DURATION_NOT_FOUND(6, "duration: n/a"),
    STREAM_NOT_FOUND_MSG(7, "does not contain any stream"),
    FFMPEG_INVALID_FILE_MSG(8, "invalid data found when processing input"),
    FILE_NAME_TOO_LONG(9, "file name too long");

    private final int errorCode;
    private final String errorMessage;

    FfmpegErrors(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
