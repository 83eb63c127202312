/*
 * Six job states; no data or transitions are attached to them.
 */
package com.draranor.audio_video_manager.processorFactory;

public enum ProcessingStatus {
    IDEAL, PROCESSING, SUCCESSFUL, FAILED, RETRYING, ERROR
}
