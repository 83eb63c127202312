/*
 * Writes a merge task as Gson JSON to one fixed file, creating its parent folder first.
 */
package com.draranor.audio_video_manager.module.media.component;

import com.draranor.audio_video_manager.module.media.model.MergeTask;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import app.dialogutils.AppConstants;

/**
 * Saves the video merge task as JSON at AppConstants.mergeProcessJsonPath.
 */
public class MergerOutput {

    public void write(MergeTask task) throws IOException {
        File file = new File(AppConstants.mergeProcessJsonPath);
        File dir = file.getParentFile();
        // Missing parent folders are made first, because FileWriter cannot create them.
        if (dir != null && !dir.exists())
            dir.mkdirs();
        // Opening with append false truncates the file, so it holds only the latest task.
        try (Writer writer = new FileWriter(file, false)) {
            new Gson().toJson(task, writer);
        }
    }
}
