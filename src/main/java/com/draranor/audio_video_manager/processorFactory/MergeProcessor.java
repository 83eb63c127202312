/*
 * Builds and runs two kinds of ffmpeg joins on a worker thread. start writes the input paths as a
 * concat list file in the temp directory and runs the concat demuxer with stream copy, joining
 * without re-encoding. startMerge, for AUDIO_MERGER only, gives every input its own -i and joins
 * them with the concat filter, re-encoding to two channels with audio options chosen by the output
 * file's extension, and stores the full command in ProcessingInfo.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;
import android.net.Uri;

import com.arthenica.ffmpegkit.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import app.config.AppConfig;
import app.dialogutils.AppConstants;
import app.dialogutils.SafUris;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MergeProcessor extends BaseProcessor implements Processor {

    public MergeProcessor(Context context, ExecuteBinaryResponseHandler handler) {
        super(context, handler);
    }

    private void addInputs(String[] command, ArrayList<String> inputFilePaths) {

        for (int i = 1; i <= inputFilePaths.size(); i++) {
            // Placeholders count from 1 while the list counts from 0, so INPUT_FILE_PATH_1 gets
            // the first path, which ffmpeg numbers as input 0.
            replaceArgument(command, String.format(Locale.US, "INPUT_FILE_PATH_%d", i), inputFilePaths.get(i - 1));
        }
    }

    private String[] buildMergeCommand(ArrayList<Uri> uris, String outputPath, Uri outputFileUri) {

        // Extension after the last dot, e.g. "song.mp3" gives "mp3", selects the audio options.
        String sourceOutputFormat = outputPath.substring(outputPath.lastIndexOf('.') + 1);
        String commandArguments = buildMergeArgs(uris.size(), sourceOutputFormat);

        String[] commandArr = commandArguments.split(" ");

        ArrayList<String> inputFilePaths = new ArrayList<>();
        for (Uri uri : uris) {
            inputFilePaths.add(SafUris.readSafParameter(context, uri));
        }

        String outputFilePath = outputFileUri != null ?
                SafUris.writeSafParameter(context, outputFileUri) : SafUris.getWritableSafPath(context, outputPath);

        addInputs(commandArr, inputFilePaths);
        String filter = buildFilterGraph(inputFilePaths);

        replaceArgument(commandArr, "INPUT_FILTER", filter);
        replaceArgument(commandArr, "OUTPUT_FILE_PATH", outputFilePath);

        logCommand("AUDIO_MERGE_COMMAND: ", commandArr);
        return commandArr;
    }

    private String buildMergeArgs(int size, String optionFormat) {

        StringBuilder commandArgs = new StringBuilder();
        int cpuCores = Runtime.getRuntime().availableProcessors();
        commandArgs.append("-y -hide_banner");
        commandArgs.append(String.format(Locale.US, " -threads %d", cpuCores));

        for (int i = 1; i <= size; i++) {
            commandArgs.append(String.format(Locale.US, " -i INPUT_FILE_PATH_%d", i));
        }

        // -vn drops any video and -ac 2 sets two output channels; INPUT_FILTER and
        // OUTPUT_FILE_PATH are filled in by buildMergeCommand.
        commandArgs.append(String.format(Locale.US, " -filter_complex INPUT_FILTER -map [out]" +
                " -vn %s-ac 2 -strict experimental OUTPUT_FILE_PATH", getAudioOptions(optionFormat)));

        return commandArgs.toString();
    }

    private String buildInputLabels(ArrayList<String> files) {

        StringBuilder inputs = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            inputs.append(inputLabel(i, 0));
        }
        return inputs.toString();
    }

    private String inputLabel(int index, int str) {

        return String.format(Locale.US, "[%d:a]", index);
    }

    private String buildFilterGraph(ArrayList<String> files) {

        // For three inputs this gives "[0:a][1:a][2:a]concat=n=3:v=0:a=1[out]", the [out] label
        // that -map selects.
        return String.format(Locale.US, "%sconcat=n=%d:v=0:a=1[out]", buildInputLabels(files), files.size());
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
                String[] commandList = buildConcatCommand(processingInfo);
                execute2(commandList);
            }
        });
    }

    public void writeConcatList(Context context, String fileName, String contents) {

        // The directory is created when absent; an IOException is only printed, so the concat
        // command still runs afterwards.
        File concatDir = new File(AppConstants.tempDir);
        if (!concatDir.exists())
            concatDir.mkdirs();

        File tempFile = new File(concatDir, fileName);

        try (FileWriter writer = new FileWriter(tempFile)) {
            writer.append(contents);
            writer.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String[] buildConcatCommand(ProcessingInfo processingInfo) {

        ArrayList<String> inputFilePathList = processingInfo.getInputFilePaths();
        String outputPath = processingInfo.getOutputFileUri() != null ?
                SafUris.writeSafParameter(context, processingInfo.getOutputFileUri()) : SafUris.getWritableSafPath(context, processingInfo.getOutputFilePath());

        String concatListContents = "";

        for (int i = 0; i < inputFilePathList.size(); i++) {
            // Each line reads file '<path>', so it's.mp3 becomes file 'it'\''s.mp3' in the form
            // the concat demuxer parses.
            concatListContents += "file '";
            // a quote inside the quoted path is written as '\''
            concatListContents += inputFilePathList.get(i).replace("'", "'\\''");
            concatListContents += "'\n";
        }

        writeConcatList(context, AppConfig.fileName, concatListContents);

        // -safe 0 lets the list hold absolute paths, and -c copy joins packets without
        // re-encoding, so the inputs need matching codecs.
        String command = "-y -hide_banner -f concat -safe 0 -i INPUT_FILE_PATH -c copy OUTPUT_FILE_PATH";
        String commands[] = command.split(" ");

        String inputFileDir = inputFilePathList.get(0).substring(0, inputFilePathList.get(0).lastIndexOf('/'));
        // The demuxer reads its list from AppConfig.filePath.
        replaceArgument(commands, "INPUT_FILE_PATH", AppConfig.filePath);

        replaceArgument(commands, "OUTPUT_FILE_PATH", outputPath);

        logCommand("", commands);
        return commands;
    }

    public void startMerge(ArrayList<Uri> uris, String outputPath, ProcessorsFactory.ProcessorType type, ProcessingInfo processingInfo) {

        startThread(new Runnable() {
            @Override
            public void run() {

                // Only AUDIO_MERGER has a case; any other type starts the thread and runs nothing.
                switch (type) {

                    case AUDIO_MERGER:

                        String[] commandList = buildMergeCommand(uris, outputPath, processingInfo.getOutputFileUri());

                        String workedCommand = "";

                        for (String s : commandList) {
                            workedCommand += s + " ";
                        }

                        // The space-joined command is stored in ProcessingInfo before execution
                        // starts.
                        processingInfo.setExtraString(workedCommand);
                        execute2(commandList);
                        break;
                }
            }
        });
    }
}
