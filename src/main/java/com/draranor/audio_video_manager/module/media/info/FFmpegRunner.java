package com.draranor.audio_video_manager.module.media.info;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;

import app.dialogutils.SafUris;

/**
 * Probes one file with ffmpeg and hands the parsed AudioInfo to the callback on the main thread.
 * "-i" alone has no output file, so ffmpeg ends with an error and its console text (the file
 * description) arrives in onFailure. When that text holds no duration, the file is decoded once
 * more to a null output and the duration and bitrate are taken from the progress lines. A run
 * that yields no text gives a null result.
 */
public class FFmpegRunner {
    private final FFmpegKitUseCase ffmpegKit;
    private final Context context;
    private final RunnerCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String inputPath;

    public FFmpegRunner(FFmpegKitUseCase ffmpegKit, Context context, RunnerCallback callback) {
        this.ffmpegKit = ffmpegKit;
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public void execute() {
        final String path = inputPath;
        final String input = SafUris.readSafParameterFromString(context, path);
        ffmpegKit.execute(new String[]{"-hide_banner", "-i", input}, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String output) {
                onProbed(path, input, output);
            }

            @Override
            public void onFailure(String output) {
                onProbed(path, input, output);
            }
        });
    }

    private void onProbed(String path, String input, String output) {
        if (output == null || output.isEmpty()) {
            deliver(null);
            return;
        }
        final MediaInfoParser parser = new MediaInfoParser(output, path);
        try {
            parser.parseAll();
        } catch (Exception e) {
            deliver(null);
            return;
        }
        if (parser.getDuration() > 0) {
            deliver(parser.buildMediaInfo());
            return;
        }
        ffmpegKit.execute(new String[]{"-hide_banner", "-i", input, "-c", "copy", "-f", "null", "-"},
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onSuccess(String progressOutput) {
                        onDecoded(parser, progressOutput);
                    }

                    @Override
                    public void onFailure(String progressOutput) {
                        onDecoded(parser, progressOutput);
                    }
                });
    }

    private void onDecoded(MediaInfoParser parser, String progressOutput) {
        if (progressOutput != null) {
            parser.parseProgressDuration(progressOutput);
            parser.parseBitrateProgress(progressOutput);
        }
        deliver(parser.buildMediaInfo());
    }

    private void deliver(final AudioInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(info);
            }
        });
    }

    public interface RunnerCallback {
        void onResult(AudioInfo result);
    }
}
