/*
 * Merge layout choices for combining inputs; only the three constants are declared here.
 */
package com.draranor.audio_video_manager._enum;

public enum MergeType {
    SEQUENTIAL, SIDE_BY_SIDE, TOP_BOTTOM
}
