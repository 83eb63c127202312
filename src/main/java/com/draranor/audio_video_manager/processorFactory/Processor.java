/*
 * Contract shared by pipeline stages: start with a ProcessingInfo, stop, report output.
 */
package com.draranor.audio_video_manager.processorFactory;

import com.draranor.audio_video_manager.model.ProcessingInfo;

public interface Processor {
    String getOutputPath();
    void stop();
    void start(ProcessingInfo processingInfo);
}
