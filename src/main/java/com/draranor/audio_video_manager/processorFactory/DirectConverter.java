package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.Metadata2;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;

import java.util.ArrayList;
import java.util.Locale;

import app.dialogutils.SafUris;

/**
 * Takes the audio out of a media file without converting it: the selected audio stream (or the
 * first) is copied into the output. When copying that codec has failed before, the audio is
 * encoded with the output extension's default codec instead. Volume is not applied here: a copy
 * can't filter, and the extracted temp file is converted again afterwards.
 */
public class DirectConverter extends BaseProcessor implements Processor {

    public DirectConverter(Context context, ExecuteBinaryResponseHandler handler) {
        super(context, handler);
    }

    public String[] buildCommand(ProcessingInfo info) {
        ArrayList<String> args = new ArrayList<>();
        args.add("-y");
        args.add("-hide_banner");
        args.add("-i");
        args.add(info.getInputFileUri() != null ? SafUris.readSafParameter(context, info.getInputFileUri())
                : SafUris.readSafParameterFromString(context, info.getInputFilePath()));
        args.add("-vn");
        StreamItem track = info.getSelectedAudioTrack();
        args.add("-map");
        args.add(track != null ? track.getName() : "0:a:0");
        if (!info.isFailedToCopyAudioCodec()) {
            args.add("-c:a");
            args.add("copy");
        }
        Metadata2 metadata = info.getMetadata();
        if (metadata != null) {
            for (String key : metadata.getKeys()) {
                if (metadata.getValue(key) == null || metadata.getValue(key).isEmpty())
                    continue;
                args.add("-metadata");
                args.add(key.toLowerCase(Locale.US) + "=" + metadata.getValue(key));
            }
        }
        args.add(info.getOutputFileUri() != null ? SafUris.writeSafParameter(context, info.getOutputFileUri())
                : SafUris.getWritableSafPath(context, info.getOutputFilePath()));
        String[] command = args.toArray(new String[0]);
        logCommand("DIRECT_CONVERSION_COMMAND__", command);
        return command;
    }

    @Override
    public void start(final ProcessingInfo processingInfo) {
        startThread(new Runnable() {
            @Override
            public void run() {
                execute2(buildCommand(processingInfo));
            }
        });
    }
}
