package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;

/**
 * Gives the processors the one ffmpeg runner of the app (queued, one command at a time).
 */
public class FFmpegHolder {
    private static FFmpegHolder instance;

    private FFmpegHolder() {
    }

    public static synchronized FFmpegHolder getInstance(Context context) {
        if (instance == null)
            instance = new FFmpegHolder();
        return instance;
    }

    public FFmpegKitUseCase getFFmpeg() {
        return FFmpegKitUseCase.getInstance();
    }
}
