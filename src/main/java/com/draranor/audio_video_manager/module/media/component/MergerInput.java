package com.draranor.audio_video_manager.module.media.component;

import com.draranor.audio_video_manager.module.media.model.MergeTask;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import app.dialogutils.AppConstants;

/**
 * Reads the saved video merge task (JSON at AppConstants.mergeProcessJsonPath).
 */
public class MergerInput {

    /**
     * Null when nothing is saved.
     */
    public MergeTask read() throws IOException {
        File file = new File(AppConstants.mergeProcessJsonPath);
        if (!file.exists())
            return null;
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, MergeTask.class);
        }
    }
}
