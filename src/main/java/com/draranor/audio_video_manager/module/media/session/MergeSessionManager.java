package com.draranor.audio_video_manager.module.media.session;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.dialogutils.AppConstants;

/**
 * The temporary files of a stepwise video merge in AppConstants.tempCacheDir: the converted
 * parts, the concat list merge.txt, the joined video and the audio track.
 */
public class MergeSessionManager {

    private MergeSessionManager() {
    }

    public static boolean deleteFile(String path) {
        if (path == null)
            return false;
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * Deletes every file of the merge session.
     */
    public static void clearSession() {
        File dir = new File(AppConstants.tempCacheDir);
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isFile())
                file.delete();
        }
    }

    /**
     * Adds a line ("file /path/temp_0.mkv\n") to the concat list; the first entry starts a new
     * list.
     */
    public static void writeConcatEntry(String line, boolean firstEntry) {
        File dir = new File(AppConstants.tempCacheDir);
        if (!dir.exists())
            dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "merge.txt"), !firstEntry)) {
            writer.write(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
