/*
 * Turns a ProcessingInfo into an ffmpeg argument array and runs it. buildCommandArguments picks
 * the SIMPLE, VBR or CBR builder from the encoding type. Each builder asks buildBaseCommand for a
 * template with placeholder tokens, splits it on spaces, then swaps the placeholders for the real
 * input path, output path, bitrate, quality and sample rate. Spaces in metadata values are masked
 * so the split keeps each value in one segment, and start unmasks them just before handing the
 * array to execute2.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.Metadata2;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StreamItem;

import java.util.Locale;

import app.dialogutils.SafUris;

public class FfmpegCommandProcessor extends BaseProcessor implements com.draranor.audio_video_manager.processorFactory.Processor {
    public FfmpegCommandProcessor(Context context, ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        super(context, executeBinaryResponseHandler);
    }

    /**
     * Null or "Original" in any case means the source rate is kept. The same check decides both
     * whether the template gets a SAMPLE_RATE token and whether that token is replaced, so the two
     * always agree.
     */
    private boolean hasSampleRate(ProcessingInfo info) {
        return info.getSampleRate() != null && !info.getSampleRate().equalsIgnoreCase("Original");
    }

    private String[] buildCbrCommand(ProcessingInfo info) {
        // The extension is everything after the last dot, so "/music/song.mp3" gives "mp3". With
        // no dot, lastIndexOf returns -1 and the whole path is used.
        String outputExtension = info.getOutputFilePath().substring(info.getOutputFilePath().lastIndexOf('.') + 1, info.getOutputFilePath().length());
        StreamItem streamItem = info.getSelectedAudioTrack();
        // CBR passes useCbr true, so the template carries "-b:a BIT_RATE" and no quality option.
        String command = buildBaseCommand(outputExtension, streamItem, false, true, hasSampleRate(info), info.getVolumePercentage(), info.getMetadata());
        String[] commandSegments = command.split(" ");

        String outputFilePath;
        // A Uri output takes precedence over the plain output path.
        if (info.getOutputFileUri() != null) {
            outputFilePath = SafUris.writeSafParameter(context, info.getOutputFileUri());
        } else {
            outputFilePath = SafUris.getWritableSafPath(context, info.getOutputFilePath());
        }
        // Paths are substituted after the split, so a path containing spaces stays a single
        // argument.
        replaceArgument(commandSegments, "INPUT_FILE_PATH", readInputParameter(info));
        replaceArgument(commandSegments, "OUTPUT_FILE_PATH", outputFilePath);
        // A bitrate of 128 becomes "128k".
        replaceArgument(commandSegments, "BIT_RATE", info.getBitrate() + "k");
        if (hasSampleRate(info)) {
            replaceArgument(commandSegments, "SAMPLE_RATE", info.getSampleRate());
        }
        logCommand("CBR_ENCODING_COMMAND__", commandSegments);
        return commandSegments;
    }

    private String[] buildVbrCommand(ProcessingInfo info) {
        String outputExtension = info.getOutputFilePath().substring(info.getOutputFilePath().lastIndexOf('.') + 1, info.getOutputFilePath().length());
        StreamItem streamItem = info.getSelectedAudioTrack();
        // VBR passes useVbr true, so the template carries "-q:a QUALITY" instead of a bitrate.
        String command = buildBaseCommand(outputExtension, streamItem, true, false, hasSampleRate(info), info.getVolumePercentage(), info.getMetadata());
        String[] commandSegments = command.split(" ");

        String outputFilePath;
        if (info.getOutputFileUri() != null) {
            outputFilePath = SafUris.writeSafParameter(context, info.getOutputFileUri());
        } else {
            outputFilePath = SafUris.getWritableSafPath(context, info.getOutputFilePath());
        }
        replaceArgument(commandSegments, "INPUT_FILE_PATH", readInputParameter(info));
        replaceArgument(commandSegments, "OUTPUT_FILE_PATH", outputFilePath );

        replaceArgument(commandSegments, "QUALITY", info.getQuality());
        if (hasSampleRate(info)) {
            replaceArgument(commandSegments, "SAMPLE_RATE", info.getSampleRate());
        }
        logCommand("VBR_ENCODING_COMMAND__", commandSegments);
        return commandSegments;
    }

    private String[] buildVideoCommand(ProcessingInfo info) {
        String outputExtension = info.getOutputFilePath().substring(info.getOutputFilePath().lastIndexOf('.') + 1, info.getOutputFilePath().length());
        StreamItem streamItem = info.getSelectedAudioTrack();
        // With both flags false, no bitrate or quality option is written, and only input, output
        // and the optional sample rate are filled in.
        String command = buildBaseCommand(outputExtension, streamItem, false, false, hasSampleRate(info), info.getVolumePercentage(), info.getMetadata());
        String[] commandSegments = command.split(" ");

        String outputFilePath;
        if (info.getOutputFileUri() != null) {
            outputFilePath = SafUris.writeSafParameter(context, info.getOutputFileUri());
        } else {
            outputFilePath = SafUris.getWritableSafPath(context, info.getOutputFilePath());
        }
        replaceArgument(commandSegments, "INPUT_FILE_PATH",
                readInputParameter(info));
        replaceArgument(commandSegments, "OUTPUT_FILE_PATH", outputFilePath);
        if (hasSampleRate(info)) {
            replaceArgument(commandSegments, "SAMPLE_RATE", info.getSampleRate());
        }
        logCommand("VIDEO_CONVERSION_COMMAND__", commandSegments);
        return commandSegments;
    }

    private String buildBaseCommand(String outputExtension, StreamItem streamItem,
                                    boolean useVbr, boolean useCbr, boolean samplingRate, String volume,
                                    Metadata2 metaData) {
        // -y overwrites an existing output file and -vn drops video, so only audio is written.
        String command = "-y -hide_banner -i INPUT_FILE_PATH -vn ";
        if (streamItem != null) {
            // With a selected track, -map restricts the output to that stream by its name.
            command = "-y -hide_banner -i INPUT_FILE_PATH -vn -map " + streamItem.getName() + " ";
        }
        switch (BaseProcessor.parseAudioFormat(outputExtension)) {
            case MP3:
                command += "-acodec libmp3lame ";
                break;
            case M4A:
            case AAC:
                command += "-c:a aac ";
                break;
            // WAV adds no codec option, so the codec follows from the output extension.
            case WAV:
                command += "";
                break;
            case OGG:
                command += "-acodec libvorbis ";
                break;
            case FLAC:
                command += "-acodec flac ";
                break;
            case AC3:
                command += "-acodec ac3 ";
                break;
            case OPUS:
                command += "-acodec opus -vn ";
                break;
            // Unlisted formats fall back to a 48000 Hz sample rate and an -ab value of 16.
            default:
                command += "-ar 48000 -ab 16 ";
                break;
        }
        // CBR wins if both flags are true. SIMPLE passes neither flag, so neither option appears.
        if (useCbr) {
            command += "-b:a BIT_RATE ";
        } else if (useVbr) {
            command += "-q:a QUALITY ";
        }

        if (samplingRate) {
            command += "-ar SAMPLE_RATE ";
        }
        // Volume is a percentage string: "150" yields "volume=1.50" and "50" yields "volume=0.50",
        // while exactly 100 adds no filter. A null or non-numeric value throws inside parseInt and
        // is swallowed, leaving no volume filter. Locale.US keeps the decimal separator a dot.
        try {
            int volInt = Integer.parseInt(volume);
            if (volInt != 100) {
                command += "-filter:a " + String.format(Locale.US, "volume=%.2f ", (volInt / 100f));
            }
        } catch (Exception e) { }
        if (metaData != null) {
            // Key "Title" with value "My Song" becomes the segment "title=My#_@#_Song" after the
            // split, and start turns it back into "title=My Song".
            for (String key : metaData.getKeys()) {
                // Spaces in values are masked so the command can be split on spaces
                command += "-metadata " + key.toLowerCase(Locale.US) + "=" + metaData.getValue(key).replaceAll(" ", "#_@#_") + " ";
            }
        }
        // The output placeholder comes last, so every option above precedes the output name.
        command += "OUTPUT_FILE_PATH";
        return command;
    }

    /**
     * The direct conversion passes the input as a Uri, the split segments as a file path.
     */
    private String readInputParameter(ProcessingInfo info) {
        return info.getInputFileUri() != null ? SafUris.readSafParameter(context, info.getInputFileUri())
                : SafUris.readSafParameterFromString(context, info.getInputFilePath());
    }

    @Override
    public void start(final ProcessingInfo info) {
        startThread(new Runnable() {
            @Override
            public void run() {
                String[] commandArguments = buildCommandArguments(info);
                for (int i = 0; i < commandArguments.length; i++) {
                    String arg = commandArguments[i];
                    // Restore the spaces masked in metadata values
                    commandArguments[i] = arg.replaceAll("#_@#_", " ");
                }
                execute2(commandArguments);
            }
        });
    }

    public String[] buildCommandArguments(ProcessingInfo info) {
        String[] command;
        // An encoding type other than SIMPLE, VBR or CBR yields an empty array.
        switch (info.getEncodingType()) {
            case SIMPLE:
                command = buildVideoCommand(info);
                break;
            case VBR:
                command = buildVbrCommand(info);
                break;
            case CBR:
                command = buildCbrCommand(info);
                break;
            default:
                command = new String[0];
                break;
        }
        return command;
    }
}
