package com.draranor.audio_video_manager.feedback;

/**
 * Path segments of the Realtime Database: a root (production or debug) followed by the node of
 * one kind of record.
 */
public enum FirebaseDatabaseKey {
    PRODUCTION_ROOT("production/"),
    DEBUG_ROOT("debug/"),
    FEEDBACK("feedback"),
    REVIEW("review"),
    BUG_REPORT("bug_report"),
    MEDIA_API_REPORT("media_api_report"),
    FILE_EXTRACTION_TIMEOUT_REPORT("file_extraction_timeout_report"),
    FILE_EXTRACTION_NO_STREAM_REPORT("file_extraction_no_stream_report");

    private final String value;

    FirebaseDatabaseKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
