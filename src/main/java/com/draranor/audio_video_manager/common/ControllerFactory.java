package com.draranor.audio_video_manager.common;

import android.content.Context;

import com.draranor.audio_video_manager.single_processing.BatchProcessPresenter;

/**
 * Hands out the single-process controller. One presenter serves the whole process, so the screen
 * that starts a job and the progress screen share the same current process.
 */
public class ControllerFactory {

    private static BatchProcessPresenter processingController;

    private final Context context;

    public ControllerFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public BatchProcessPresenter getProcessingController() {
        synchronized (ControllerFactory.class) {
            if (processingController == null) {
                processingController = new BatchProcessPresenter();
            }
            return processingController;
        }
    }
}
