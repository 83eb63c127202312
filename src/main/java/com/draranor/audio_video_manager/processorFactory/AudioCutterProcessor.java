package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import java.util.ArrayList;
import java.util.Locale;

import app.dialogutils.SafUris;

/**
 * Cuts the range start..end (seconds, e.g. "12.5") out of an audio file into the output. The
 * trim export and the part files give the range as startTime/endTime; the save path gives none
 * (its two dialog values are the original and chosen bitrates) and writes the whole file. The
 * audio is encoded at the bitrate chosen when it differs from the original; else it is copied
 * when the output extension is the source codec's, and encoded otherwise.
 */
public class AudioCutterProcessor extends BaseProcessor implements Processor {

    public AudioCutterProcessor(Context context, ExecuteBinaryResponseHandler handler) {
        super(context, handler);
    }

    private static double toSeconds(String value) {
        return Double.parseDouble(value.trim());
    }

    public String[] buildCommand(ProcessingInfo info) {
        String start = info.getStartTime();
        String end = info.getEndTime();
        boolean whole = start == null || end == null;
        double startSec = whole ? 0 : toSeconds(start);
        double durationSec = whole ? 0 : Math.max(0, toSeconds(end) - startSec);

        String outputPath = info.getOutputFilePath();
        String outputExtension = outputPath.substring(outputPath.lastIndexOf('.') + 1);
        String sourceCodec = info.getInputFormat();

        ArrayList<String> args = new ArrayList<>();
        args.add("-y");
        args.add("-hide_banner");
        if (!whole) {
            args.add("-ss");
            args.add(String.format(Locale.US, "%.3f", startSec));
        }
        args.add("-i");
        args.add(info.getInputFileUri() != null ? SafUris.readSafParameter(context, info.getInputFileUri())
                : SafUris.readSafParameterFromString(context, info.getInputFilePath()));
        if (!whole) {
            args.add("-t");
            args.add(String.format(Locale.US, "%.3f", durationSec));
        }
        args.add("-vn");
        // Otherwise ffmpeg picks the output container's default audio encoder.
        String bitrate = info.getOutputAudioBitrate();
        if (bitrate != null && bitrate.matches("\\d+") && !bitrate.equals(info.getOriginalAudioBitrate())) {
            // the bitrate (kb/s) chosen in the save dialog
            args.add("-b:a");
            args.add(bitrate + "k");
        } else if (sourceCodec == null || sourceCodec.equalsIgnoreCase(outputExtension)) {
            args.add("-c:a");
            args.add("copy");
        }
        args.add(info.getOutputFileUri() != null ? SafUris.writeSafParameter(context, info.getOutputFileUri())
                : SafUris.getWritableSafPath(context, outputPath));
        String[] command = args.toArray(new String[0]);
        logCommand("AUDIO_CUTTER_COMMAND__", command);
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
