/*
 * Cuts an input into fixed-length pieces with ffmpeg's segment muxer and stream copy, run on a
 * worker thread by start. Video-converter jobs keep every stream and restart timestamps in each
 * piece; other jobs keep only audio streams and drop global metadata.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import app.dialogutils.SafUris;

public class SplitProcessor extends BaseProcessor implements Processor {

    public SplitProcessor(Context context, ExecuteBinaryResponseHandler handler) {
        super(context, handler);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void start(ProcessingInfo processingInfo) {

        startThread(new Runnable() {
            @Override
            public void run() {

                String[] commandList = buildSplitCommand(processingInfo);
                execute2(commandList);
            }
        });
    }

    public String[] buildSplitCommand(ProcessingInfo processingInfo) {

        String outputFileFormat = processingInfo.getInputFormat();
        String outputFilePath = processingInfo.getOutputFilePath();
        int splitDuration = processingInfo.getSplitDuration();
        // For output path "/out/" and format ".mp3", the segment muxer writes
        // /out/splitted000.mp3, /out/splitted001.mp3 and so on.
        String outputFileName = outputFilePath + "splitted%03d" + outputFileFormat;

        String command;
        if(processingInfo.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
            command = "-y -hide_banner -i INPUT_FILE_PATH -c copy -map 0 -segment_time SPLIT_TIME_IN_SECONDS -f segment -reset_timestamps 1 OUTPUT_FILE_PATH";

        }
        else {
            command = "-y -hide_banner -i INPUT_FILE_PATH -f segment -segment_time SPLIT_TIME_IN_SECONDS -map 0:a -c copy -map_metadata -1 OUTPUT_FILE_PATH";
        }

        String commandArray[] = command.split(" ");
        // The input always comes from the SAF URI, unlike the probe, which also accepts a plain
        // path.
        String inputFilePath =  SafUris.readSafParameter(context, processingInfo.getInputFileUri());
        replaceArgument(commandArray, "INPUT_FILE_PATH", inputFilePath);
        replaceArgument(commandArray, "SPLIT_TIME_IN_SECONDS", "" + splitDuration);
        replaceArgument(commandArray, "OUTPUT_FILE_PATH", outputFileName);

        logCommand("SPLIT COMMAND: ", commandArray);

        return commandArray;
    }
}
